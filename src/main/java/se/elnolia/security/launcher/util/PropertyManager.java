package se.elnolia.security.launcher.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import se.elnolia.security.utils.EmLogger;

/**
 * Reads the launcher's settings from the file launcher.properties.
 */
public final class PropertyManager {
    private static final EmLogger LOG = EmLogger.LAUNCHER;

    /**
     * The name of the settings file, looked up through the class loader.
     */
    private static final String PROPERTIES_FILE = "launcher.properties";

    /**
     * Shared by all callers. The class loader of the first call decides which launcher.properties
     * is read, and the class loaders of later calls are ignored.
     */
    private static PropertyManager instance;

    private final Properties properties = new Properties();

    private PropertyManager(ClassLoader classLoader) {
        // getResourceAsStream gives null when the file is not found, and try-with-resources
        // accepts a null resource.
        try (InputStream in = classLoader.getResourceAsStream(PROPERTIES_FILE)) {
            if (in == null) {
                LOG.warning("Settings file " + PROPERTIES_FILE + " not found, using defaults");
            } else {
                properties.load(in);
            }
        } catch (IOException e) {
            // Reading goes on with whatever was loaded. Any setting that is absent falls back to
            // the default of its getter.
            LOG.warning("Failed to read settings file " + PROPERTIES_FILE, e);
        }
    }

    /**
     * Returns the settings, loading launcher.properties on the first call.
     * @param classLoader the class loader that finds launcher.properties
     * @return the settings
     */
    public static synchronized PropertyManager getInstance(ClassLoader classLoader) {
        if (instance == null) {
            instance = new PropertyManager(classLoader);
        }
        return instance;
    }

    /**
     * Returns a text setting.
     * @param key the name of the setting
     * @param systemOverride true if a Java system property of the same name wins over the file
     * @param defaultValue the value when neither has the setting
     * @return the value of the setting
     */
    public String getString(String key, boolean systemOverride, String defaultValue) {
        // System properties are read on every call, so setting one at run time takes effect at
        // once.
        String value = systemOverride ? System.getProperty(key) : null;
        if (value == null) {
            value = properties.getProperty(key);
        }
        // Only values found are trimmed; the default comes back unchanged. An empty value stays
        // empty and does not become the default.
        return value == null ? defaultValue : value.trim();
    }

    /**
     * Returns a number setting.
     * @param key the name of the setting
     * @param systemOverride true if a Java system property of the same name wins over the file
     * @param defaultValue the value when neither has the setting, or it is not a number
     * @return the value of the setting
     */
    public int getInt(String key, boolean systemOverride, int defaultValue) {
        String value = getString(key, systemOverride, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            // getString has already trimmed the value, so " 300 " parses as 300.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            LOG.warning("Setting " + key + " is not a number: " + value + ", using " + defaultValue);
            return defaultValue;
        }
    }
}
