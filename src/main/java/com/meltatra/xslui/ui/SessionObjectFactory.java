package com.meltatra.xslui.ui;

import com.meltatra.xslui.auth.UserSession;

import java.io.File;

/**
 *  Interface implemented by custom objects that create custom session
 *  objects
 *
 */
public interface SessionObjectFactory 
{
    /**
     * Initialize
     */
    boolean init(File configPath);

    /**
     *  Create a new session object to be added to a session
     */
    Object newSessionObject(UserSession user, String selectedRole);

    /**
     *  Return the PersonalStore file root name
     */
    String getDefaultPsRoot(UserSession user);
}
