/*
 * Lazily builds one shared java.util.logging logger and, on first use, attaches a file handler
 * writing to signer.log in a per-user application directory under APPDATA, or under the user home
 * when APPDATA is unset. The logger is cached before the handler is set up, so later calls return
 * it at once. If the directory cannot be created or the handler fails, the logger is still
 * returned without a file handler.
 */
package it.nrw.de.ovds.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class OVDSLogger {

    /**
     * Non-null means setup was already attempted, even if attaching the file handler failed.
     */
    private static Logger logger;
    private static FileHandler fileHandler;

    public static Logger getLogger() {
        if (logger != null)
            return logger;

        logger = Logger.getLogger(OVDSLogger.class.getName());
        // A null path means the directory could not be created, so the logger keeps only its
        // default parent handlers.
        Path logFilePath = getLogFilePath();
        if (logFilePath == null)
            return logger;
        try {
            // The single-argument FileHandler constructor does not append, so an existing
            // signer.log is replaced on the first call in each run.
            fileHandler = new FileHandler(logFilePath.toString());
            fileHandler.setFormatter(new SimpleFormatter() {
                private static final String format = "[%1$tF %1$tT] [%2$-7s] %3$s %n";
            });
            logger.addHandler(fileHandler);
        } catch (SecurityException | IOException e) {
            // Printed to stderr rather than logged, since the logger being set up cannot yet write
            // to its file.
            e.printStackTrace();
        }

        return logger;
    }

    /**
     * Erzeugt den Pfad für die Log-Datei sowie versucht ein Verzeichnis dafür anzulegen
     *
     * @return den Pfad für die Log-Datei oder null, wenn das Verzeichnis nicht angelegt werden konnte
     */
    private static Path getLogFilePath() {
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
            // mkdirs also creates missing parent directories and returns false on failure, which
            // the caller sees as a null path.
            if (!workingDirectory.mkdirs())
                return null;
        }

        Path path = Paths.get(workingDirectory.getPath(), "signer.log");
        return path;
    }
}
