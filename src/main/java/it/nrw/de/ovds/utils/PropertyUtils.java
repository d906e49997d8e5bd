/*
 * Reads settings from two sources: a config.properties resource on the classpath and a
 * user.properties file in the per-user application directory (under APPDATA, else the user home).
 * saveDefaultUserConfig seeds that file from the bundled user.properties resource.
 * getUserConfigProperty reads single keys from it, falling back to config.properties when the file
 * is absent or unreadable. setUserConfig rewrites it. I/O errors are logged through OVDSLogger
 * instead of being thrown, and absent keys come back as null.
 */
package it.nrw.de.ovds.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PropertyUtils {

    /**
     * Initialised when the class loads, which also triggers OVDSLogger's one-time file handler
     * setup.
     */
    private final static Logger LOGGER = OVDSLogger.getLogger();
    private final static String CONFIG_PROPERTIES = "config.properties";
    private final static String USER_PROPERTIES = "user.properties";

    /**
     * Keys looked up in user.properties through getUserConfigProperty and updated through
     * setUserConfig.
     */
    public static final String USER_PROPERTY_SHOW_WELCOME_PAGE = "show_welcome_page";

    public static final String USER_PROPERTY_USE_PROXY = "use_proxy";
    public static final String USER_PROPERTY_HTTP_PROXY_HOST = "http_proxyHost";
    public static final String USER_PROPERTY_HTTP_PROXY_PORT = "http_proxyPort";
    public static final String USER_PROPERTY_HTTPS_PROXY_HOST = "https_proxyHost";
    public static final String USER_PROPERTY_HTTPS_PROXY_PORT = "https_proxyPort";

    /**
     * Reads the classpath resource only, never the user file in the application directory.
     */
    public static String getConfigProperty(String key) {
        return getProperty(key, CONFIG_PROPERTIES);
    }

    /**
     * These are the bundled defaults from the classpath, not the file in the application
     * directory.
     */
    public static Properties getDefaultUserProperties() {
        return getAllProperties(USER_PROPERTIES);
    }

    /**
     * Schreibt/Überschreibt einen Konfigurationsparameter in {@link PropertyUtils#USER_PROPERTIES}
     */
    public static void setUserConfig(String key, String value) {
        String oldValue = null;
        try {
            Path path = getUserPropertiesPath();
            // Without a usable directory nothing is written and the call returns silently.
            if (path == null) {
                return;
            }
            File file = new File(path.toString());
            Properties properties = new Properties();
            // If the file does not exist yet, FileNotFoundException (an IOException) lands in the
            // catch below and nothing is written, so saveDefaultUserConfig must have created the
            // file first.
            try (InputStream inputStream = new FileInputStream(file)) {
                properties.load(inputStream);
            }
            // Only keys already present in the file are updated; an unknown key takes the else
            // branch, which rewrites the whole file from the defaults without the requested value.
            oldValue = (String) properties.get(key);

            // key soll überschrieb werden
            if (oldValue != null) {
                String content = "";
                // Rebuilds the file as plain key=value lines in the iteration order of the
                // Properties table, so the previous line order and any comments are lost. Example:
                // with {a=1, b=2} and setUserConfig("b", "3") the content becomes "a=1\nb=3\n",
                // with the two lines possibly in the other order.
                for (Map.Entry<Object, Object> e : properties.entrySet()) {
                    if (e.getKey().equals(key)) {
                        content = String.format("%s%s=%s", content, key, value);
                    } else {
                        content = String.format("%s%s=%s", content, e.getKey(), e.getValue());
                    }
                    content = String.format("%s\n", content);
                }

                byte[] bytes = content.getBytes();
                // Files.write with no options creates or truncates the file before writing the new
                // content.
                Files.write(path, bytes);
            }
            // sollte niemlas möglich sein
            else {
                writeDefaultUserConfig(path);
                LOGGER.log(Level.WARNING, String.format("Konfigurationen nicht vollständig. Default-Konfig wurde neu eingespielt."));
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "User Konfigurationen konnten nicht geschrieben werden", e);
        }
    }

    /**
     * Lädt die Default Benutzer Konfigurationen aus den Resources und Speichert diese in USER_PROPERTIES
     */
    public static void saveDefaultUserConfig() {
        // Writes only when the file is absent, so values the user has already changed survive
        // later calls.
        Path path = getUserPropertiesPath();
        if (path == null) {
            return;
        }
        File file = new File(path.toString());
        if (!file.exists()) {
            writeDefaultUserConfig(path);
        }
    }

    /**
     * Ließt den übergebenen key aus den Benutzereigenen Konfigurationen
     * Dazu gibt es die user.properties im Anwendungsdatenverzeichnis und exisiert diese nicht, wird die default Konfiguration
     * verwendet
     */
    public static String getUserConfigProperty(String key) {
        String value = null;

        // A null path (directory not creatable) leads to the default branch below, just like a
        // missing file.
        Path path = getUserPropertiesPath();
        File file = path != null ? new File(path.toString()) : null;
        if (file != null && file.exists()) {
            try (InputStream targetStream = new FileInputStream(file)) {
                Properties properties = new Properties();
                properties.load(targetStream);
                // When the file exists but lacks the key, null is returned without falling back to
                // config.properties.
                value = (String) properties.get(key);

            } catch (IOException e) {
                // On a read failure the classpath config.properties value is used instead.
                value = getConfigProperty(key);
                LOGGER.log(Level.SEVERE, String.format("%s konnte nicht gelesen werden", USER_PROPERTIES), e);
            }
        } else {
            LOGGER.log(Level.INFO, String.format("Es werden die Default Benutzer Konfiguration verwendet."));
            value = getConfigProperty(key);
        }
        return value;
    }

    /**
     * Copies every default entry as key=value lines and replaces the target file; used both for
     * first-time seeding and for the reset in setUserConfig.
     */
    private static void writeDefaultUserConfig(Path path) {
        Properties properties = getDefaultUserProperties();
        String content = "";
        try {
            for (Map.Entry<Object, Object> e : properties.entrySet()) {
                content = String.format("%s%s=%s", content, e.getKey(), e.getValue());
                content = String.format("%s\n", content);
            }
            byte[] bytes = content.getBytes();
            Files.write(path, bytes);
        } catch (IOException ioException) {
            LOGGER.log(Level.WARNING, "Default-Konfigurationen konnten nicht geschrieben werden.", ioException);
        }
    }

    /**
     * Erzeugt / lädt den Pfad für die Benutzerkonfigurationen sowie versuch ein Verzeichnis dafür anzulegen
     *
     * @return den Pfad für die Benutzerkonfigurationen
     */
    private static Path getUserPropertiesPath() {
        // Same directory rule as the log path in OVDSLogger, so user.properties sits next to
        // signer.log.
        String userHome = System.getProperty("user.home", ".");
        String applicationName = "OVDS Siegelkarten Signer";
        String applicationData = System.getenv("APPDATA");
        File workingDirectory;
        if (applicationData != null) {
            workingDirectory = new File(applicationData, applicationName + '/');
        } else {
            workingDirectory = new File(userHome, applicationName + '/');
        }

        if (!workingDirectory.exists()) {
            if (!workingDirectory.mkdirs()) {
                LOGGER.log(Level.WARNING, String.format("Verzeichnis zum Speichern der Benutzerkonfigurationen " +
                        "konnte nicht erstellt werden. Es wird die Default-Konfiguration verwendet"));
                // Null tells every caller to skip file access, which makes reads use the defaults
                // and writes do nothing.
                return null;
            }
        }

        Path path = Paths.get(workingDirectory.getPath(), USER_PROPERTIES);
        return path;
    }

    private static String getProperty(String key, String fileName) {
        String propertyValue = null;
        InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);

        Properties properties = new Properties();
        // Try-with-resources on an existing variable closes the stream once loading ends, on
        // success or failure.
        try (inputStream) {
            properties.load(inputStream);
            propertyValue = properties.getProperty(key);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, String.format("%s konnte nicht gelesen werden.", fileName), e);
            // wenn hier nullpointer auftritt, dann ist die config datei nicht lesbar
            // daher ist alles verloren. diesen Fehler abzufangen ist unnötig
            return propertyValue;
        }
        // An absent key is logged as severe but still returned as null to the caller.
        if (propertyValue == null) {
            LOGGER.log(Level.SEVERE, String.format("Property für key %s ist nicht vorhanden in %s.", key, fileName));
        }
        return propertyValue;
    }

    /**
     * Same classpath lookup as getProperty but returns the whole table; on an IOException the
     * Properties object, possibly partly filled, is returned instead of null.
     */
    private static Properties getAllProperties(String fileName) {
        InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
        Properties properties = new Properties();
        try (inputStream) {
            properties.load(inputStream);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, String.format("%s konnte nicht gelesen werden.", fileName), e);
            // wenn hier nullpointer auftritt, dann ist die config datei nicht lesbar
            // daher ist alles verloren. diesen Fehler abzufangen ist unnötig
        }
        return properties;
    }
}
