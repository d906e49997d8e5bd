package it.nrw.de.ovds.controller;

import it.nrw.de.ovds.integration.C40;
import it.nrw.de.ovds.integration.RestClient;
import it.nrw.de.ovds.integration.ResponseParameter;
import it.nrw.de.ovds.integration.SessionManager;
import it.nrw.de.ovds.model.SealData;
import it.nrw.de.ovds.smartcard.Smartcard;
import it.nrw.de.ovds.smartcard.SmartcardFactory;
import it.nrw.de.ovds.smartcard.SmartcardUtils;
import it.nrw.de.ovds.utils.OVDSLogger;

import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.json.JSONObject;

/**
 * Enthält die Businesslogik, wird verwendet von {@link WindowController}. Bietet Methoden für UI Interaktionen als statische Methoden an. Geht weiter an die Smartcard 
 */
public class SmartcardController {
	/**
	 * Status, welcher angibt ob eine Smartcard akzeptiert wird.
	 */
	public static enum SmartCardStatus {
		SUCCESS, ///< Smartcard wird akzeptiert
		ERROR, ///< Fehler bei der getSmartCard-Methode
		TERMINAL_NOT_FOUND, ///< Terminal wurde nicht gefunden
		UNSUPPORTED_SMARTCARD, ///< karte wird nicht unterstützt
		NO_SMARTCARD_INSERTED ///< Keine Karte eingesteckt
	}
	
	/**
	 * Status, welcher angibt ob ein Zertifikat akzeptiert wird
	 */
	public static enum CertificateStatus {
		SUCCESS, ///< Erfolg der get_cert API
		ERROR, ///< Fehler bei der get_cert API
		TERMINAL_NOT_FOUND, ///< Terminal wurde nicht gefunden
		UNSUPPORTED_SMARTCARD, ///< karte wird nicht unterstützt
		NO_SMARTCARD_INSERTED, ///< Keine Karte eingesteckt
		UNKNOWN_CERTIFICATE ///< Zertifikat der Karte ist nicht bekannt
	}

	/**
	 * Logger
	 */
	private static final Logger LOGGER = OVDSLogger.getLogger();
	
	/**
	 * Der Name des unterstützten Terminals.
	 */
	public static final String SUPPORTED_TERMINAL_NAME = "REINER SCT";

	/**
	 * Referenz auf das initial gesetzte Zertifikat.
	 */
	private static String certRef;
	
	/**
	 * Fordert ein Zertifikat an mittels REST-Calls und setzt die Referenz.
	 * 
	 * @return Status für erfolgreiche Anforderung des Zerifikats
	 */
	public static CertificateStatus initCertificate() {
		// Any card problem, including no terminal or no card, gives ERROR here; the terminal and
		// card statuses of the enum are not returned by this method.
		Smartcard smartcard = getSmartcard();
		if (smartcard == null) {
			return CertificateStatus.ERROR;
		}

		String certificate = smartcard.getCertificate();
		if (certificate == null) {
			return CertificateStatus.ERROR;
		}

		// valueToString on a String gives a quoted JSON string literal, which becomes the request
		// body.
		String certJson = JSONObject.valueToString(certificate);
		
		try {
			//Token
			String token = SessionManager.getInstance().getToken();
			// A null response or a non-JSON body throws inside this try and ends as ERROR.
			HttpResponse<String> response = RestClient.doRequest("get_cert", "POST", certJson, token);
			int statusCode = response.statusCode();
			JSONObject responseJson = new JSONObject(response.body());
			
			// Any non-200 status counts as an unknown certificate, but only if the body has a
			// message field; otherwise the catch returns ERROR.
			if (statusCode != 200) {
				String message = (String) responseJson.get(ResponseParameter.MESSAGE);			
				LOGGER.log(Level.SEVERE, String.format("API  Aufruf get_cert fehlgeschlagen. Code: %s. Message: %s",statusCode, message));
				return CertificateStatus.UNKNOWN_CERTIFICATE;
			}
			
			// certref steht an letzter Stelle in der Liste
			String lastEntry = String.valueOf(responseJson.length());
			// get_cert-Antwort: an letzter Stelle ist das Zertifikat
			String certResponse = responseJson.get(lastEntry).toString();
			// The entry is parsed as JSON and must hold ref, e.g. with three keys the entry under
			// key "3" is used.
			JSONObject certResponseJson = new JSONObject(certResponse);
			String ref = certResponseJson.get(ResponseParameter.REF).toString();
			// A blank ref keeps any earlier certRef.
			if (ref != null && !ref.isBlank()) {
				certRef = ref;
				return CertificateStatus.SUCCESS;
			} else {
				LOGGER.log(Level.SEVERE, String.format("Initialisierung des Zertifikats ist fehlgeschlagen."));
				return CertificateStatus.ERROR;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, String.format("Initialisierung des Zertifikats ist fehlgeschlagen."), e);
			return CertificateStatus.ERROR;
		}
	}	

	/**
	 * Gibt ein Smartcard-Objekt zurück oder null.
	 * 
	 * @return smartcard
	 */
	public static Smartcard getSmartcard(){
		// Returns null for no terminal, no card, a connection failure or an unsupported card;
		// getSmartcardStatus tells these apart.
		Smartcard smartcard = null;
		CardTerminal cardTerminal = getTerminal(SUPPORTED_TERMINAL_NAME);
		if (cardTerminal == null) {
			return smartcard;
		}
		try {
			if (!cardTerminal.isCardPresent()) {
				LOGGER.log(Level.SEVERE, String.format("Siegelkarte nicht vorhanden."));
				return smartcard;
			}
			// Only protocol T=1 is requested; a card that cannot use it raises CardException.
			Card insertedCard = cardTerminal.connect("T=1");
			smartcard = SmartcardFactory.getSmartcard(insertedCard);
			
		} catch (CardException e) {
			LOGGER.log(Level.SEVERE, "CardException", e);
			return smartcard;
		}
		if (smartcard == null) {
			LOGGER.log(Level.SEVERE, String.format("Siegelkarte wird nicht unterstützt."));
			return smartcard;
		}

		return smartcard;
	}

	/**
	 * Prüft, ob ein Terminal existiert und eine Smartcard eingelegt wurde.
	 * 
	 * @return Status der Smartcard
	 */
	public static SmartCardStatus getSmartcardStatus() {
		// Checks only terminal and card presence, not whether the card type is supported.
		CardTerminal cardTerminal = getTerminal(SUPPORTED_TERMINAL_NAME);
		if (cardTerminal == null) {
			return SmartCardStatus.TERMINAL_NOT_FOUND;
		}
        
		try {
			if (!cardTerminal.isCardPresent()) {
				LOGGER.log(Level.SEVERE, String.format("Siegelkarte nicht vorhanden."));
				return SmartCardStatus.NO_SMARTCARD_INSERTED;
			}
		} catch (CardException e) {
			LOGGER.log(Level.SEVERE, "CardException", e);
			return SmartCardStatus.ERROR;
		}
		return SmartCardStatus.SUCCESS;
	}

	/**
	 * Gibt ein CardTerminal zurück, entweder mit dem gesuchtem Namen oder
	 * null, wenn kein Terminal mit diesem Namen gefunden wurde.
	 * 
	 * @param terminalName Name des gesuchten Terminals.
	 * @return cardTerminal
	 */
	private static CardTerminal getTerminal(final String terminalName) {
		CardTerminal cardTerminal = null;
		List<CardTerminal> terminals;
		TerminalFactory factory = TerminalFactory.getDefault();
		try {
			terminals = factory.terminals().list();
		} catch (CardException e) {
			LOGGER.log(Level.SEVERE, "CardException", e);
			return cardTerminal;
		}
		if (terminals == null || terminals.isEmpty()) {
			LOGGER.log(Level.SEVERE, String.format("Terminal wurde nicht gefunden."));
			return cardTerminal;
		}
		// Matches on a substring of the reader name; when several match, the last one in the list
		// is used.
		for (CardTerminal terminal : terminals) { 
			if (terminal.getName().contains(terminalName)) {
				cardTerminal = terminal;
			}
		}
		if (cardTerminal == null) {
			LOGGER.log(Level.SEVERE, String.format("Terminal %s wurde nicht gefunden.", terminalName));
		}
		return cardTerminal;
	}

	/**
	 * Verifiziere PIN anhand mitgegebener PIN.
	 * 
	 * @param pin Die PIN des Users als Character-Array zur Verifizierung.
	 * @return true, wenn PIN verifiziert ist, sonst false.
	 */
	public static boolean verifyPin(char[] pin) {
		String pinString = String.valueOf(pin);
		Smartcard smartcard = getSmartcard();
		if (smartcard == null) {
			return false;
		}
		boolean verified = smartcard.verifyPin(pinString);
		return verified;
	}

	/**
	 * Erzeuge ein Siegel.
	 * 
	 * Voraussetzungen
	 * - Zertifikatsreferenz ist initialisiert.
	 * 
	 * @param sealData Das zu signierende Siegel.
	 * @return Siegel als HEX-String, ansonsten null.
	 */
	public static String createSeal(SealData sealData){
		String seal = null;
		Smartcard smartcard = getSmartcard();
		if (smartcard == null) {
			return seal;
		}

		// certRef is set only by a successful initCertificate, which must run first.
		if(certRef == null){
			return seal;
		}

		if(sealData == null){
			return seal;
		}

		// Codiere certRef in C40
		String certRefC40 = null;
		try {
			// The upper-cased C40 form replaces the DUMMYC40 marker below.
			certRefC40 = C40.encodeC40Visa(certRef).toUpperCase(); 
		} catch (Exception e) { 
			LOGGER.log(Level.SEVERE, "Exception bei C40-Codierung der Zertifikatsreferenz.", e);
			return seal;
		}

		// Dummy-Marker ersetzen
		String dummyHex = sealData.getHdrAmsg();
		if(dummyHex == null){
			LOGGER.log(Level.SEVERE, "Dummy-Hex fehlt. Abbruch Siegelgenerierung.");
			return seal;
		}

		// The digits are month, day and four-digit year, read as one decimal number and written as
		// three bytes, always six hex digits.
		Date date = new Date();
		String dateFormat = new SimpleDateFormat("yyyy-MM-dd").format(date);

        String[] parts = dateFormat.split("-");
        int month = Integer.parseInt(parts[1]);
        int day = Integer.parseInt(parts[2]);
        int year = Integer.parseInt(parts[0]);

		String monthString = SmartcardUtils.formatTo2Digit(month);
		String dayString = SmartcardUtils.formatTo2Digit(day);
		String yearString = Integer.toString(year);

		String dateString = String.format("%s%s%s",monthString,dayString,yearString);
		String dateHex = null;
		try {
			int dateInt = Integer.parseInt(dateString);
			dateHex = String.format("%06X", dateInt);
		} catch (Exception e) { 
			LOGGER.log(Level.SEVERE, "Exception. Datum für Siegel konnte nicht erzeugt werden. Abbruch Siegelgenerierung.", e);
			return seal;
		}

		// Every occurrence of each marker is replaced; the result is the hex the card signs and
		// that is later sent as hdrAmsg.
		String hex = dummyHex.replaceAll("DUMMYTIME", dateHex).replaceAll("DUMMYC40", certRefC40);
		seal = smartcard.createSeal(hex);
		// SealData changes only when the card returned a signature; on null it stays untouched.
		if (seal != null) {
			sealData.setCertref(certRef);
			sealData.setSignature(seal);
			sealData.setSealCreated("ja");
			sealData.setHex(hex);
			// mtime uses unpadded numbers, unlike the two-digit month and day in the signed date.
			sealData.setMtime(String.format("%s-%s-%s",year,month,day));
		}
		return seal;
	}

	/**
	 * Ermittlung des aktuellen Status des PIN. Abhängig von der Anzahl der verbleibenden Versuche gibt es entsprechende Meldungen.
	 * 
	 * @return Meldungen für den PIN-Status
	 */
	public static String getPinStatus() {
		Smartcard smartcard = getSmartcard();
		if (smartcard == null) {
			return "Es ist ein Fehler aufgetreten.";
		}
		int status = smartcard.getPinStatus();
		String statusMsg = null;
		// Values 1 to 3 are remaining attempts, 9 and 99 are special card states, and any other
		// value is shown as an error.
		switch (status) {
			case 0:
				statusMsg = "verifiziert";
				break;
			case 1:
				statusMsg = "nicht verifiziert (1 weiterer Versuch)";
				break;
			case 2:
				statusMsg = "nicht verifiziert (2 weiterere Versuche)";
				break;
			case 3:
				statusMsg = "nicht verifiziert (3 weiterere Versuche)";
				break;
			case 9:
				statusMsg = "PIN ist gesperrt.";
				break;
			case 99:
				statusMsg = "PIN Transportsicherung ist noch aktiv.";
				break;
			default:
				statusMsg = "Es ist ein Fehler aufgetreten.";
				break;
		}
		LOGGER.log(Level.INFO, String.format("Pin-Status: %s", statusMsg));
		return statusMsg;
	}

	public static String getCertRef() {
		return certRef;
	}
}
