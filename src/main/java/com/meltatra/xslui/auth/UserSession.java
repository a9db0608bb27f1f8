package com.meltatra.xslui.auth;

/**
   This is an interface class that encapsulates information related to
   the current user thats logged into the system.
   It works under certain restrictions:
   1. uid + "@" + domain makes for a unique key.
   2. The user id, domain and language are available as the session
   attributes "uid", "domainname" and "userlang".
*/

public interface UserSession {
    /**
       Get the fully qualified ID. Need not be unique, but should be a ASCII string
       representation suitable as a key.
       @return fully qualified id of the user, null if no user
    */
    public String getUserId();
    
    /**
       Get the domain this user belongs to.
       @return Domain name of this user's organization.
    */
    public String getDomain();
    
    /**
       Get the prefered Locale, that should be used to format user messages.
    */
    public String getPreferredLanguage();
   /**
       Get the DN of this user
   */
   public String getDN();
    
    /**
       Accessor for the user Attrib/attrib. Use this function to retrieve any
       other user properties.
    */
   public String getUserAttrib(String attrib);
}
