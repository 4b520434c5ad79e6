package sbgc.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Application wide settings.
 */
public class Settings {

    public static final String LAST_USED_PROFILES_DIRECTORY = "last_used_profiles_directory";
    public static final String CONF_DIRECTORY = "conf";
    public static final String PROFILES_DIRECTORY = "profiles";

    public static final String PROPERTIES_FILE = "bgc.properties";
    public static final String LATEST_VERSION_AUTOCHECK = "latest.versions.autocheck";
    public static final String LAST_VERSION_CHECK_DATE = "last.version.check.date";
    public static final String LAST_USED_PORT = "last.used.port";
    public static final String LATEST_VERSION_GUI = "latest.version.gui";
    public static final String LATEST_VERSION_FIRMWARE = "latest.version.firmware";
    public static final String LATEST_SERIAL_BAUD = "latest.serial.baud";

    public static final String REGISTRATION_DATA_NAME = "registration.data.name";
    public static final String REGISTRATION_DATA_EMAIL = "registration.data.email";
    public static final String REGISTRATION_DATA_COUNTRY = "registration.data.country";

    private static final Log logger = new Log(Logger.getLogger(Settings.class.getName()));
    private static final Properties properties = new Properties();

    /**
     * Load properties.
     */
    public static void load() {
        logger.trace("Loading application settings...");
        String propertiesFileName = null;
        try {
            propertiesFileName = getPropertiesFileName();
            // Loaded keys overwrite ones already in memory and other keys are kept. On failure
            // only an error is logged, so get() falls back to its defaults.
            try (FileInputStream in = new FileInputStream(propertiesFileName)) {
                properties.load(in);
            }
            logger.debug("Settings were loaded.");
        } catch (IOException ex) {
            logger.error("Error loading properties file (" + propertiesFileName + "): " + ex.toString());
        }
    }

    /**
     * Saves properties.
     */
    public static void save() {
        // The class lock makes concurrent save calls run one after another.
        synchronized (Settings.class) {
            logger.trace("Saving application settings...");
            String propertiesFileName = null;
            try {
                propertiesFileName = getPropertiesFileName();
                // Writes every property currently held, with an empty header comment. A failure is
                // only logged and the in-memory values stay as they are.
                try (FileOutputStream out = new FileOutputStream(propertiesFileName)) {
                    properties.store(out, "");
                }
            } catch (IOException ex) {
                logger.error("Error saving properties file (" + propertiesFileName + "): " + ex.toString());
            }
        }
    }

    /**
     * Returns working directory path
     *
     * @throws IOException if an I/O error occurs
     */
    public static String getWorkingDirectory() throws IOException {
        // Resolved against the process working directory, so the conf directory depends on where
        // the application was started.
        return new File(".").getCanonicalPath();
    }

    /**
     * Returns properties file name, creating the conf directory if it is missing.
     *
     * @return path of the properties file
     * @throws IOException if the working directory cannot be resolved
     */
    protected static String getPropertiesFileName() throws IOException {
        String workingDirectoryPath = getWorkingDirectory();
        // For a working directory /home/u/app this gives /home/u/app/conf, and the file is
        // /home/u/app/conf/bgc.properties.
        File confDirectory = new File(workingDirectoryPath + File.separatorChar + CONF_DIRECTORY);
        if (!confDirectory.exists()) {
            logger.debug("Creating conf directory...");
            // If creation fails, opening the file later throws IOException, which load and save
            // log.
            confDirectory.mkdirs();
        }
        return confDirectory.getPath() + File.separatorChar + PROPERTIES_FILE;
    }

    /**
     * Return true if property with specified name is "on", i.e. value is equals
     * to: "1" or "true" (case insensitive).
     *
     * @param name property name
     * @return true if property is "on", otherwise - false.
     */
    public static boolean is(String name) {
        String value = get(name);
        // Only "1" or "true" (any case) count as on, so "0", "yes" or a missing key all give
        // false.
        return value == null ? false : ("1".equals(value) || "true".equalsIgnoreCase(value));
    }

    /**
     * Returns property by name. If property not found, returns null.
     *
     * @param name property name
     * @return property value or null if property with specified name not exists
     */
    public static String get(String name) {
        return get(name, null);
    }

    /**
     * Returns property by name. If property not found, returns specified
     * default value.
     *
     * @param name property name
     * @param defaultValue default value if property not found
     * @return property value or defaultValue if property with specified name
     * not exists
     */
    public static String get(String name, String defaultValue) {
        String value = properties.getProperty(name);
        if (value == null) {
            return defaultValue;
        } else {
            return value;
        }
    }

    /**
     * Sets property to new value. If propertyName is not exists, then new value
     * will be added to properties, otherwise - new value will override old
     * value.
     *
     * @param propertyName property name
     * @param propertyValue new property value
     */
    public static void set(String propertyName, String propertyValue) {
        // Changes stay in memory until save() is called. Properties rejects null names or values
        // with NullPointerException.
        properties.setProperty(propertyName, propertyValue);
    }

    /**
     * Returns Locale object based on stored settings
     * @return Locale object
     */
    public static Locale getLocale() {
        // If neither key is set, the locale is language "en" with country "EN".
        String language = Settings.get("locale.language", "en");
        String country = Settings.get("locale.country", "EN");
        return new Locale(language, country);
    }
}
