package it.nrw.de.ovds.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import it.nrw.de.ovds.controller.MainController.InitSealDataStatus;
import it.nrw.de.ovds.controller.MainController.LoginStatus;
import it.nrw.de.ovds.controller.MainController.SealStatus;
import it.nrw.de.ovds.integration.SessionManager;
import it.nrw.de.ovds.model.SealData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.api.ApiServer;

class ApiJobsTest {

	static final String UUID = "8a04d6b3-2f19-4c5e-b7a1-93e6d0c4f825";
	static ApiServer api;

	@BeforeAll
	static void startApi() throws Exception {
		api = new ApiServer(ApiServer.DATA);
		api.start();
	}

	@AfterAll
	static void stopApi() {
		api.stop();
	}

	static void login() {
		assertEquals(LoginStatus.SUCCESS, MainController.handleLogin("pruefer", "Siegel2026!".toCharArray()));
	}

	@Test
	void loginChecksCredentialsAndConnection() throws Exception {
		assertEquals(LoginStatus.INCORRECT_LOGIN_DATA, MainController.handleLogin("pruefer", "falsch".toCharArray()));
		login();
		api.stop();
		try {
			assertEquals(LoginStatus.CONNECTION_ERROR, MainController.handleLogin("pruefer", "Siegel2026!".toCharArray()));
		} finally {
			api.start();
		}
	}

	@Test
	void fetchedRecordsFillTheTableRows() {
		login();
		assertEquals(InitSealDataStatus.SUCCESS, MainController.initSealData());
		Object[][] rows = MainController.getSealDataArray();
		assertEquals(4, rows.length);
		assertArrayEquals(new Object[] { UUID, "2026-12-02 14:40:12", "Gewerbeanmeldung",
				"Firma: Schmidt & Partner, Ort: Düsseldorf", "nein" }, rows[1]);

		SessionManager.getInstance().updateToken("abgelaufen", "abgelaufen");
		assertEquals(InitSealDataStatus.ERROR, MainController.initSealData());
	}

	@Test
	void refusedSealsMapToTheirStatus() {
		login();
		MainController.initSealData();
		MainController.setSelectedData(UUID);
		SealData sealData = MainController.getSelectedSealData();
		sealData.setCertref("DEOVDS001");
		sealData.setSignature("00".repeat(96));
		// Header noch mit Markern: 400
		sealData.setHex(sealData.getHdrAmsg());
		assertEquals(SealStatus.INVALID_INPUT, MainController.transmitSealData(sealData));
		assertNull(api.getSignature(UUID));
		// unbekannter Eintrag: 404
		sealData.setUuid("unbekannt");
		assertEquals(SealStatus.TRANSMISSION_ERROR, MainController.transmitSealData(sealData));
	}
}
