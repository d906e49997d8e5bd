/*
 * Tests MainController's login, queue loading and seal upload against one ApiServer, which is
 * started once for the whole class from ApiServer.DATA, and also checks the row height of the
 * table in SealPanel. Each test calls login() first, because queue and upload requests need a
 * token. login() is static so that SealJobTest can reuse it. The expectations depend on the data
 * files: four waiting entries, with UUID in the second row.
 */
package it.nrw.de.ovds.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import it.nrw.de.ovds.controller.MainController.InitSealDataStatus;
import it.nrw.de.ovds.controller.MainController.LoginStatus;
import it.nrw.de.ovds.controller.MainController.SealStatus;
import it.nrw.de.ovds.integration.SessionManager;
import it.nrw.de.ovds.model.SealData;
import it.nrw.de.ovds.model.SealDataParser;
import it.nrw.de.ovds.view.SealPanel;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.json.JSONArray;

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
		// ApiServer.stop shuts the HTTPS server down with no delay, so the same credentials now
		// give CONNECTION_ERROR. start builds a new server on the same endpoint, and the finally
		// block runs it so that later tests find the server running.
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

		// The server issued neither value. It answers 401 to the unknown token, and a refresh with
		// this refresh token also fails, because tokenRefresh accepts only refresh tokens it
		// holds. So loading is expected to end in ERROR.
		SessionManager.getInstance().updateToken("abgelaufen", "abgelaufen");
		assertEquals(InitSealDataStatus.ERROR, MainController.initSealData());

		// ein Eintrag ohne readable wird übersprungen, die folgenden bleiben
		JSONArray queue = new JSONArray("[{\"uuid\": \"a\"}, {\"uuid\": \"b\", \"readable\": \"{}\"}]");
		assertEquals(1, SealDataParser.parseSealData(queue).size());
	}

	@Test
	void tableRowKeepsTheHeightOfItsTallestCell() {
		login();
		SealPanel panel = new SealPanel();
		JTable table = null;
		for (Component component : panel.getComponents()) {
			if (component instanceof JScrollPane) {
				table = (JTable) ((JScrollPane) component).getViewport().getView();
			} else if (component instanceof JButton && "Datensätze abrufen".equals(((JButton) component).getText())) {
				((JButton) component).doClick();
			}
		}
		// ID in einer Zeile, Daten über mehrere Zeilen
		table.getColumnModel().getColumn(0).setWidth(400);
		// Column 3 is narrowed so that its data cell wraps and becomes the tallest cell in row 1.
		// Preparing the renderer of the one-line ID cell afterwards must not shrink the row back.
		table.getColumnModel().getColumn(3).setWidth(60);
		for (int column = 0; column < 5; column++) {
			table.prepareRenderer(table.getCellRenderer(1, column), 1, column);
		}
		int height = table.getRowHeight(1);
		table.prepareRenderer(table.getCellRenderer(1, 0), 1, 0);
		assertEquals(height, table.getRowHeight(1));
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
