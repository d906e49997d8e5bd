/*
 * Tests the seal path end to end against ApiServer and the CardProvider card: login, queue
 * loading, card and certificate status, PIN checks, creating and sending a seal, and finally
 * locking the PIN. A second test serves an empty certificate list, so the server does not know the
 * card's certificate and must refuse it. CardProvider keeps the PIN counter and the verified flag
 * in static fields, so they carry over between tests in one JVM.
 */
package it.nrw.de.ovds.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.nrw.de.ovds.controller.MainController.InitSealDataStatus;
import it.nrw.de.ovds.controller.MainController.SealStatus;
import it.nrw.de.ovds.controller.SmartcardController.CertificateStatus;
import it.nrw.de.ovds.controller.SmartcardController.SmartCardStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.api.ApiServer;
import stubs.card.CardProvider;

class SealJobTest {

	static final String UUID = "c5e9b172-7a3d-48f0-a6c4-1d2b8e9f3a60";
	static ApiServer api;

	@BeforeAll
	static void startStandIns() throws Exception {
		// javax.smartcardio reads this property once, when TerminalFactory is first loaded, so it
		// must be set before any card access. The provider registered on the next line supplies
		// the factory of that type.
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", CardProvider.TYPE);
		Security.addProvider(new CardProvider());
		api = new ApiServer(ApiServer.DATA);
		api.start();
	}

	@AfterAll
	static void stopApi() {
		api.stop();
	}

	@Test
	void sealIsCreatedOnTheCardAndTransmitted() {
		ApiJobsTest.login();
		assertEquals(InitSealDataStatus.SUCCESS, MainController.initSealData());
		assertEquals(SmartCardStatus.SUCCESS, MainController.getSmartcardStatus());
		assertEquals(CertificateStatus.SUCCESS, MainController.initCertificate());
		assertEquals("DEOVDS001", MainController.getCertRef());

		assertEquals("nicht verifiziert (3 weiterere Versuche)", MainController.getPinStatus());
		assertFalse(MainController.verifyPin("654321".toCharArray()));
		assertEquals("nicht verifiziert (2 weiterere Versuche)", MainController.getPinStatus());
		// The correct PIN resets the card's counter to three, which is why the loop below needs
		// three wrong entries to lock it.
		assertTrue(MainController.verifyPin("123456".toCharArray()));
		assertEquals("verifiziert", MainController.getPinStatus());

		MainController.setSelectedData(UUID);
		assertEquals(SealStatus.SUCCESS, MainController.createAndTransmitSeal());
		assertNotNull(api.getSignature(UUID));
		assertTrue(Arrays.stream(MainController.getSealDataArray()).anyMatch(row -> row[0].equals(UUID) && row[4].equals("ja")));
		// Datum MMDDYYYY als drei Bytes, Zertifikatsreferenz DEOVDS001 in C40
		int date = Integer.parseInt(LocalDate.now().format(DateTimeFormatter.ofPattern("MMddyyyy")));
		// In the fixed prefix, 6D2DDD8919A6 is DEOVDS001 in C40, for example DEO gives 1600*17 +
		// 40*18 + 28 + 1 = 27949 = 0x6D2D. The date follows twice as six hex digits.
		String dateHex = String.format("%06X", date);
		assertTrue(MainController.getSelectedSealData().getHex().startsWith("DC026ABC6D2DDD8919A6" + dateHex + dateHex));

		// dreimal falsch: gesperrt
		for (int i = 0; i < 3; i++) {
			assertFalse(MainController.verifyPin("654321".toCharArray()));
		}
		assertEquals("PIN ist gesperrt.", MainController.getPinStatus());
	}

	@Test
	void certificateUnknownToTheApiIsRefused(@TempDir Path data) throws Exception {
		for (String file : List.of("users.json", "seal_queue.json", "api-tls.p12")) {
			Files.copy(ApiServer.DATA.resolve(file), data.resolve(file));
		}
		Files.writeString(data.resolve("certificates.json"), "{}");
		// Both servers bind the port from config.properties, so the shared server is stopped first
		// and is restarted in finally.
		api.stop();
		ApiServer withoutCard = new ApiServer(data);
		withoutCard.start();
		try {
			ApiJobsTest.login();
			assertEquals(CertificateStatus.UNKNOWN_CERTIFICATE, MainController.initCertificate());
		} finally {
			withoutCard.stop();
			api.start();
		}
	}
}
