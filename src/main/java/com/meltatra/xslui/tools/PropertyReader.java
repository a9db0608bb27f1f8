package com.meltatra.xslui.tools;

import com.meltatra.xslui.ui.XSLServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads one properties file and gives typed access to its values.
 */
public class PropertyReader {

    /**
     * Reads the given properties file.
     * @param file the properties file
     * @exception IOException if the file can't be read
     */
    public PropertyReader(File file) throws IOException {
        // The stream is closed in finally even when load fails.
        _configFile = file;
        _properties = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            _properties.load(in);
        } finally {
            in.close();
        }
    }

    /**
     * Reads the properties file name in the folder dir.
     */
    public PropertyReader(File dir, String name) throws IOException {
        this(new File(dir, name));
    }

    /**
     * @return the properties file
     */
    public File getConfigFile() {
        return _configFile;
    }

    /**
     * @return the folder of the properties file
     */
    public File getConfigPath() {
        // getAbsoluteFile comes first, so a bare name such as "app.properties" still has a parent
        // folder instead of null.
        return _configFile.getAbsoluteFile().getParentFile();
    }

    public Properties getProperties() {
        return _properties;
    }

    /**
     * @return the trimmed value of key, or def when the key is absent
     */
    public String getStringProperty(String key, String def) {
        String value = _properties.getProperty(key);
        if (value == null) {
            // The default comes back untrimmed; only values read from the file are trimmed.
            return def;
        }
        return value.trim();
    }

    /**
     * @return the value of key as an int, or def when it is absent or no number
     */
    public int getIntProperty(String key, int def) {
        // The value is trimmed first, so " 42 " gives 42; "4x", an empty value or one beyond int
        // range such as "3000000000" gives def.
        String value = getStringProperty(key, null);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            return def;
        }
    }

    /**
     * @return true when the value of key (or def) is "true", ignoring case
     */
    public boolean getBooleanProperty(String key, String def) {
        // A null or absent value reads as false, as do "yes" and "1".
        return Boolean.valueOf(getStringProperty(key, def)).booleanValue();
    }

    /**
     * @return the comma-separated values of key (or def), trimmed;
     *         null when both are null
     */
    public String[] getStringArrayProperty(String key, String def) {
        String value = getStringProperty(key, def);
        if (value == null) {
            return null;
        }
        // StringTokenizer drops empty fields: "a, b,,c" gives {"a", "b", "c"}; an empty value
        // gives a zero-length array.
        StringTokenizer tokens = new StringTokenizer(value, ",");
        String[] values = new String[tokens.countTokens()];
        for (int i = 0; i < values.length; i++) {
            values[i] = tokens.nextToken().trim();
        }
        return values;
    }

    /**
     * @return the file named by key (or def), relative to the folder of the
     *         properties file; null when the value is empty
     */
    public File getFileProperty(String key, String def) {
        String value = getStringProperty(key, def);
        if (value == null || value.length() == 0) {
            return null;
        }
        // Absolute values are kept; relative ones such as "data/x.xml" resolve against the
        // properties file's folder, not the working directory.
        File file = new File(value);
        if (!file.isAbsolute()) {
            file = new File(getConfigPath(), value);
        }
        return file;
    }

    /**
     * Lists the middle parts of the keys that start with prefix and end
     * with suffix: for the prefix "xmlhandler." and the suffix ".class",
     * the key "xmlhandler.xslui.class" gives "xslui".
     */
    public Enumeration getKeyProperty(String prefix, String suffix) {
        Vector keys = new Vector();
        Enumeration names = _properties.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            // The strict length check demands a non-empty middle, so "xmlhandler..class" is
            // skipped and prefix and suffix can't overlap.
            if (name.length() > prefix.length() + suffix.length()
                && name.startsWith(prefix) && name.endsWith(suffix)) {
                keys.add(name.substring(prefix.length(),
                                        name.length() - suffix.length()));
            }
        }
        return keys.elements();
    }

    /**
     * Creates an instance of the class named by prefix + ".class".
     * With init, its boolean init(File) method is called with the file
     * named by prefix + ".configpath", or the configuration folder.
     * @return the object, or null when no class is named or init fails
     */
    public Object getObjectProperty(String prefix, boolean init) throws Exception {
        String className = getStringProperty(prefix + ".class", null);
        if (className == null || className.length() == 0) {
            return null;
        }
        // The class needs a public no-argument constructor; a missing class or constructor escapes
        // as an exception, not as null.
        Object object = Class.forName(className).newInstance();
        if (init) {
            File configPath = getFileProperty(
                prefix + XSLServlet.CONFIG_CONFIGPATH_SUFFIX, null);
            if (configPath == null) {
                configPath = getConfigPath();
            }
            // The init method is looked up by reflection, so any class with a public init(File)
            // returning boolean qualifies without a shared type.
            Boolean initialized = (Boolean) object.getClass()
                .getMethod("init", new Class[] { File.class })
                .invoke(object, new Object[] { configPath });
            // A false from init discards the object, and callers see the same null as for an
            // unnamed class.
            if (!initialized.booleanValue()) {
                return null;
            }
        }
        return object;
    }

    private File _configFile = null;
    private Properties _properties = null;
}
