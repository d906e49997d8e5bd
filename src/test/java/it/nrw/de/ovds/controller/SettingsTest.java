/*
 * Checks that MainController stores the welcome-page and proxy settings in user.properties under
 * the user's home folder and applies the proxy as JVM system properties. Also checks that
 * OVDSLogger.getLogger does not throw when the application folder cannot be created. Both tests
 * act on the real user.home of the running JVM.
 */
package it.nrw.de.ovds.controller;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.nrw.de.ovds.utils.OVDSLogger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SettingsTest {

	@Test
	void welcomePageAndProxySettingsAreSavedAndApplied() throws IOException {
		Path userProperties = Path.of(System.getProperty("user.home"), "OVDS Siegelkarten Signer", "user.properties");
		// With the file deleted, initApp is expected to write a new default one, with the welcome
		// page shown and no proxy.
		Files.deleteIfExists(userProperties);
		MainController.initApp();
		assertTrue(Files.exists(userProperties));
		assertTrue(MainController.getShowWelcomePage());
		assertFalse(MainController.useProxy());

		MainController.setShowWelcomePage(false);
		MainController.saveUserProxySettings(true, "proxy.example", "3128");
		assertFalse(MainController.getShowWelcomePage());
		assertTrue(MainController.useProxy());
		assertEquals("proxy.example", MainController.getProxyHost());
		assertEquals("3128", MainController.getProxyPort());
		assertEquals("proxy.example", System.getProperty("https.proxyHost"));
		assertEquals("3128", System.getProperty("http.proxyPort"));
		assertTrue(Files.readString(userProperties).contains("show_welcome_page=0"));

		// ohne Proxy bleiben Host und Port in der Datei, werden aber nicht geliefert
		MainController.saveUserProxySettings(false, "proxy.example", "3128");
		assertFalse(MainController.useProxy());
		assertEquals("", MainController.getProxyHost());
		// eine vorhandene Datei wird beim Start nicht überschrieben
		MainController.initApp();
		assertFalse(MainController.getShowWelcomePage());
	}

	@Test
	void loggerWorksWithoutApplicationFolder() throws Exception {
		// das Anwendungsverzeichnis kann unter einer Datei nicht angelegt werden
		Path file = Files.writeString(Path.of(System.getProperty("user.home"), "keinVerzeichnis"), "");
		String userHome = System.getProperty("user.home");
		Field logger = OVDSLogger.class.getDeclaredField("logger");
		logger.setAccessible(true);
		Object sharedLogger = logger.get(null);
		// With user.home pointing at a regular file, no folder can be created below it. The cached
		// logger field is cleared so that getLogger has to build a new logger, and finally
		// restores both for the other tests.
		System.setProperty("user.home", file.toString());
		logger.set(null, null);
		try {
			assertDoesNotThrow(() -> OVDSLogger.getLogger());
		} finally {
			System.setProperty("user.home", userHome);
			logger.set(null, sharedLogger);
		}
	}
}
