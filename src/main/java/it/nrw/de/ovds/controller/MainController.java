/*
 * Business logic behind the UI, kept as static methods and static state shared across calls.
 * handleLogin posts the credentials and, on success, stores the token pair in the SessionManager,
 * which initSealData and transmitSealData later read. initSealData loads the seal queue into
 * sealDataList and rebuilds the table array data from it. setSelectedData then picks an entry by
 * uuid, and createAndTransmitSeal signs that entry through SmartcardController before sending it
 * back with a PUT. Calls therefore need the order login, initSealData, select, create; the proxy
 * and welcome-page settings are stored separately as "1"/"0" user properties.
 */
package it.nrw.de.ovds.controller;

import it.nrw.de.ovds.integration.RequestParameter;
import it.nrw.de.ovds.integration.ResponseParameter;
import it.nrw.de.ovds.integration.RestClient;
import it.nrw.de.ovds.integration.SessionManager;
import it.nrw.de.ovds.model.SealData;
import it.nrw.de.ovds.model.SealDataParser;
import it.nrw.de.ovds.utils.OVDSLogger;
import it.nrw.de.ovds.utils.PropertyUtils;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Enthält die Businesslogik, wird verwendet von {@link WindowController}.
 * Bietet Methoden für UI Interaktionen als statische Methoden an.
 * Geht weiter an unteren Layer {@link SmartcardController} und {@link RestClient} 
 */
public class MainController {
	/**
	 * Signalisiert, ob für ein Siegel die Erstellung bzw. Übertragung erfolgreich
	 * war.
	 */
	public static enum SealStatus {
		/**
		 * Erstellung und Übertragung erfolgreich.
		 */
		SUCCESS,
		/**
		 * Fehler bei der Erstellung bzw. Übertragung.
		 */
		ERROR,
		/**
		 * TRANSMISSION_ERROR covers a missing PUT response and every non-200 status except 400;
		 * CREATION_ERROR means no selection or no seal from the smartcard; INVALID_INPUT is
		 * returned for status 400.
		 */
		TRANSMISSION_ERROR,
		CREATION_ERROR,
		INVALID_INPUT
	}

	/**
	 * Signalisiert, ob der Login erfolgreich war oder warum er fehlschlug.
	 */
	public static enum LoginStatus {
		/**
		 * Login erfolgreich.
		 */
		SUCCESS,
		/**
		 * Allgemeiner Fehler beim Verbindungsaufbau bzw. Login.
		 */
		ERROR,
		/**
		 * Fehlerhafte Logindaten
		 */
		INCORRECT_LOGIN_DATA,
		/**
		 * Fehler beim Verbindungsaufbau
		 */
		CONNECTION_ERROR
	}

	/**
	 * CONNECTION_ERROR is returned when RestClient gives no response; ERROR covers a missing
	 * token, an unparsable body, a non-200 status and a missing member list.
	 */
	public static enum InitSealDataStatus {
		SUCCESS,
		ERROR,
		CONNECTION_ERROR,
		NO_SEAL_DATA
	}

	/**
	 * Logger
	 */
	private static final Logger LOGGER = OVDSLogger.getLogger();
	/**
	 * Enthält alle Siegel-Daten.
	 */
	static List<SealData> sealDataList;
	/**
	 * Angeklickte bzw. ausgewählte Daten zur Siegelung.
	 */
	static SealData selectedSealData;

	/**
	 * Table rows for the UI, one per seal entry, in the order id, createDate, profile, data,
	 * sealCreated. It starts as an empty array, so readers before initSealData see zero rows.
	 */
	static Object[][] data = new Object[0][];

	/**
	 * Verarbeite Logindaten.
	 * <ul>
	 * <li>Logik für das Authentifzieren.</li>
	 * <li>Aufruf an unteren Layer.</li>
	 * </ul>
	 * <p>
	 * Eingehende Logindaten:
	 * <ul>
	 * <li>&nbsp;Passwort: Array.</li>
	 * <li>&nbsp;Username: String.</li>
	 * </ul>
	 * 
	 * @param username Username für den Login.
	 * @param password Passwort für den Login.
	 * @return {@link LoginStatus}
	 */
	public static LoginStatus handleLogin(String username, char[] password) {
		// The char array password is turned into a String here because the JSON body needs a
		// string value.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(RequestParameter.LOGIN_CHECK_USERNAME, username);
		jsonObject.put(RequestParameter.LOGIN_CHECK_PASSWORD, String.valueOf(password));
		String jsonString = JSONObject.valueToString(jsonObject);
		// A null response is treated as a connection failure rather than a rejected login.
		HttpResponse<String> response = RestClient.doRequestLoginCheck(jsonString);
		if (response == null) {
			return LoginStatus.CONNECTION_ERROR;
		}
		JSONObject responseJson = null;
		// The body is parsed before the status is checked, so a 401 whose body is not JSON ends as
		// ERROR, not INCORRECT_LOGIN_DATA.
		try {
			responseJson = new JSONObject(response.body());
		} catch (Exception e) {
			return LoginStatus.ERROR;
		}
		switch (response.statusCode()) {
			// 200 OK: Token wird verwendet
			case (200): {
				// optString with a null default makes a missing key come back as null, which the
				// check below then rejects.
				String token = responseJson.optString(ResponseParameter.TOKEN, null);
				String refreshToken = responseJson.optString(ResponseParameter.REFRESH_TOKEN, null);
				if (token == null || refreshToken == null) {
					LOGGER.log(Level.SEVERE, String.format("Login fehlgeschlagen. Token oder Refresh-Token nicht vorhanden."));
					return LoginStatus.ERROR;	
				}			
				SessionManager sessionManager = SessionManager.getInstance();
				// The session is started only when both tokens are present; later requests take
				// their token from this session.
				sessionManager.startSession(token, refreshToken);
				LOGGER.log(Level.INFO, String.format("Login erfolgreich."));
				return LoginStatus.SUCCESS;
			}
			// 401: Unauthorized. Wenn keine oder falsche Authentifizierungsdaten erhalten werden
			case (401): {
				return LoginStatus.INCORRECT_LOGIN_DATA;
			}
		}
		// Any status other than 200 and 401 is reported as a general error.
		return LoginStatus.ERROR;
	}

	/**
	 * Verarbeite Siegel-Daten.
	 * <ul>
	 * <li>Logik für Siegel-Darstellung.</li>
	 * <li>Aufruf erfolgt durch die UI nach erfolgreichem Login.</li>
	 * <li>Speichern von Siegel-Daten.</li>
	 * </ul>
	 * 
	 * @return {@link InitSealDataStatus}
	 */
	public static InitSealDataStatus initSealData() {
		// Get parameter
		String page = "1";
		// Only the first page with ten entries is requested; the path becomes
		// "seal_queues?page=1&filter_number=10".
		String numberOfEntrys = "10";
		String urlParameter = String.format("?page=%s&filter_number=%s",page,numberOfEntrys);
		String path = String.format("seal_queues%s",urlParameter);

		// Token
		SessionManager sessionManager = SessionManager.getInstance();
		String token = sessionManager.getToken();
		// The token is null when no login has succeeded yet.
		if(token == null){
			LOGGER.log(Level.SEVERE, String.format("Request seal_queues fehlgeschlagen. Token nicht vorhanden."));
			return InitSealDataStatus.ERROR;
		}
				
		// The GET request still carries a body, an empty JSON object.
		JSONObject jsonObject = new JSONObject();
		String jsonString = JSONObject.valueToString(jsonObject);
		HttpResponse<String> response = RestClient.doRequest(path, "GET", jsonString, token);
		if (response == null) {
			return InitSealDataStatus.CONNECTION_ERROR;
		}
		JSONObject responseJson = null;
		try {
			responseJson = new JSONObject(response.body());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "JSONException.", e);
			return InitSealDataStatus.ERROR;
		}

		int statusCode = response.statusCode();
		if (statusCode != 200) {
			LOGGER.log(Level.SEVERE, String.format("Request seal_queues (GET) fehlgeschlagen. Status Code: %s", statusCode));
			return InitSealDataStatus.ERROR;
		}

		// isNull is true both for a missing key and for an explicit JSON null.
		if(responseJson.isNull(ResponseParameter.HYDRA_MEMBER)) {
			return InitSealDataStatus.ERROR;
		}
		JSONArray hydra_member = (JSONArray)responseJson.get(ResponseParameter.HYDRA_MEMBER);
		// The whole list is replaced, not merged with earlier data.
		sealDataList = SealDataParser.parseSealData(hydra_member);
		// The table array is rebuilt at once so that it matches the new list.
		data = getSealDataArray();
		LOGGER.log(Level.INFO, "Siegel-Daten erfolgreich abgerufen.");
		return InitSealDataStatus.SUCCESS;	
	}

	/**
	 * Übertrage die erzeugten Siegel-Daten an den Server.
	 * 
	 * @param sealData Die zu übertragenden Siegeldaten.
	 * @return {@link SealStatus}
	 */
	public static SealStatus transmitSealData(SealData sealData) {	
		if (sealData == null) {
			return SealStatus.ERROR;
		}
		String uuid = sealData.getUuid();
		String pwd = sealData.getPwd();
		String certRef = sealData.getCertref();
		// All three values go into the URL, so the request cannot be built without them.
		if (uuid == null || pwd == null || certRef == null) {
			LOGGER.log(Level.SEVERE, "Request seal_queues (PUT) kann nicht erstellt werden, da Parameter fehlen.");
			return SealStatus.ERROR;
		}
		// For uuid "abc", pwd "x" and certRef "r", the path becomes
		// "seal_queues/abc?pwdtoSet=x&certref=r".
		String urlParameter = String.format("%s?pwdtoSet=%s&certref=%s",uuid,pwd,certRef);
		String path = String.format("seal_queues/%s",urlParameter);

		SessionManager sessionManager = SessionManager.getInstance();
		String token = sessionManager.getToken();
		if(token == null){
			LOGGER.log(Level.SEVERE, String.format("Request seal_queues (PUT) fehlgeschlagen. Token nicht vorhanden."));
			return SealStatus.ERROR;
		}
		String signature = sealData.getSignature();
		if (signature == null) {
			return SealStatus.ERROR;
		}
		// The signature is a hex string with two digits per byte, so halving gives the byte count;
		// 128 characters give 64 bytes and lenHex "40".
		int length = signature.length()/2;
		String lenHex = Integer.toHexString(length);
		JSONObject jsonSig = new JSONObject();
		jsonSig.put(RequestParameter.SEAL_QUEUE_LENHEX, lenHex);
		jsonSig.put(RequestParameter.SEAL_QUEUE_SIG, signature);
		jsonSig.put(RequestParameter.SEAL_QUEUE_CERTREF, certRef);
		jsonSig.put(RequestParameter.SEAL_QUEUE_TYPE, "EC");
		jsonSig.put(RequestParameter.SEAL_QUEUE_DATE, sealData.getMtime());

		JSONObject data = new JSONObject();
		// The signature object is serialized and stored as a string value, not as a nested JSON
		// object.
		data.put(RequestParameter.SEAL_QUEUE_SIGNATURE, JSONObject.valueToString(jsonSig));
		data.put(RequestParameter.SEAL_QUEUE_CERTREF, certRef);
		data.put(RequestParameter.SEAL_QUEUE_TYPE, "EC");
		data.put(RequestParameter.SEAL_QUEUE_HDRAMSG, sealData.getHex());		
		String jsonData = JSONObject.valueToString(data);
		
		HttpResponse<String> response = RestClient.doRequest(path, "PUT", jsonData, token);
		if (response == null) {
			return SealStatus.TRANSMISSION_ERROR;
		}
		int statusCode = response.statusCode();
		// Only 200 counts as success; 400 maps to INVALID_INPUT and every other status to
		// TRANSMISSION_ERROR.
		switch (statusCode) {
			case 200:
				LOGGER.log(Level.INFO, String.format("Request seal_queues erfolgreich. Status Code: %s", statusCode));
				return SealStatus.SUCCESS;	
			case 404:
				LOGGER.log(Level.SEVERE, String.format("Request seal_queues fehlgeschlagen. Status Code: %s", statusCode));
				return SealStatus.TRANSMISSION_ERROR;	
			case 400:
				LOGGER.log(Level.SEVERE, String.format("Request seal_queues fehlgeschlagen. Status Code: %s", statusCode));
				return SealStatus.INVALID_INPUT;
			case 422:
				LOGGER.log(Level.SEVERE, String.format("Request seal_queues fehlgeschlagen. Status Code: %s", statusCode));
				return SealStatus.TRANSMISSION_ERROR;
			default:
				LOGGER.log(Level.SEVERE, String.format("Request seal_queues fehlgeschlagen. Status Code: %s", statusCode));
				return SealStatus.TRANSMISSION_ERROR;
		}
		
	}

	/**
	 * Initialisiere die Basis-Anwendung:
	 * <ul>
	 * <li>Speichere die initiale Nutzerkonfiguration.</li>
	 * </ul>
	 */
	public static void initApp() {
		// Writes the default user configuration through PropertyUtils.
		PropertyUtils.saveDefaultUserConfig();
	}

	/**
	 * Speichere Nutzereinstellungen für Anpassungen für Proxy in Konfigurationsdatei. 
	 * Nimmt Eingaben des Users entgegen und speichert sie:
	 * <ul>
	 * <li>Nutzt Proxy oder nicht (1,0).</li>
	 * <li>Proxy-Host und Proxy-Port.</li>
	 * </ul>
	 */
	public static void saveUserProxySettings(boolean useProxy, String proxyHost, String proxyPort) {
		// Host and port are written for both HTTP and HTTPS. When the proxy is switched off, only
		// the flag changes and the stored host and port stay as they were.
		if (useProxy) {
			PropertyUtils.setUserConfig(PropertyUtils.USER_PROPERTY_USE_PROXY, "1");
			PropertyUtils.setUserConfig(PropertyUtils.USER_PROPERTY_HTTP_PROXY_HOST, proxyHost);
			PropertyUtils.setUserConfig(PropertyUtils.USER_PROPERTY_HTTP_PROXY_PORT, proxyPort);
			PropertyUtils.setUserConfig(PropertyUtils.USER_PROPERTY_HTTPS_PROXY_HOST, proxyHost);
			PropertyUtils.setUserConfig(PropertyUtils.USER_PROPERTY_HTTPS_PROXY_PORT, proxyPort);
		} else {
			PropertyUtils.setUserConfig(PropertyUtils.USER_PROPERTY_USE_PROXY, "0");
		}
		// RestClient reloads its proxy settings so the new values take effect right after saving.
		RestClient.initProxySettings();
	}

	public static boolean useProxy(){
		String useProxy = PropertyUtils.getUserConfigProperty(PropertyUtils.USER_PROPERTY_USE_PROXY);
		// Only the exact value "1" enables the proxy; a missing property means no proxy.
		if (useProxy != null && useProxy.equals("1")) {
			return true;
		}
		return false; 
	}

	public static String getProxyHost(){
		if (useProxy()) { 
			// The HTTPS host is read; saveUserProxySettings always writes the same host for HTTP
			// and HTTPS.
			return PropertyUtils.getUserConfigProperty(PropertyUtils.USER_PROPERTY_HTTPS_PROXY_HOST);  
		}
		return "";
	}

	public static String getProxyPort(){
		if (useProxy()) { 
			return PropertyUtils.getUserConfigProperty(PropertyUtils.USER_PROPERTY_HTTPS_PROXY_PORT);
		}
		return "";
	}

	public static void setShowWelcomePage(boolean showWelcomePage) {
		String showWelcomePageString;
		// In der Konfigurationsdatei werden 1-bzw. 0-Werte verwendet
		if (showWelcomePage) {
			showWelcomePageString = "1";
		} else {
			showWelcomePageString = "0";
		}
		// Speichere eine 1 für Welcome-Page anzeigen oder eine 0 für Welcome-Page nicht anzeigen
		PropertyUtils.setUserConfig(PropertyUtils.USER_PROPERTY_SHOW_WELCOME_PAGE, showWelcomePageString);
	}

	public static boolean getShowWelcomePage() {
		String showWelcomePageString = PropertyUtils.getUserConfigProperty(PropertyUtils.USER_PROPERTY_SHOW_WELCOME_PAGE);
		// Any value other than "0", including a missing property, shows the welcome page, so it is
		// shown by default.
		if ("0".equals(showWelcomePageString)) {
			return false;
		} else {
			return true;
		}
	}

	public static void setSelectedData(String uuid) {
		// Before any data has been loaded this does nothing and keeps the previous selection.
		if (sealDataList == null) {
			return;
		}
		if(uuid == null){
			selectedSealData = null;
			return;
		}
		// The first entry with a matching uuid is taken. When none matches, the earlier selection
		// stays in place.
		for (SealData sealData : sealDataList) {
			if (uuid.equals(sealData.getUuid())){
				selectedSealData = sealData;
				break;
			}
		}
	}

	public static void updateSealDataList(SealData updatedSealData) {
		if (updatedSealData == null) {
			return;
		}
		for (SealData sealData : sealDataList) {
			// Objects.equals also matches entries whose uuid is null on both sides. Every matching
			// entry is updated, not only the first.
			if(Objects.equals(sealData.getUuid(), updatedSealData.getUuid())){
				sealData.setCertref(updatedSealData.getCertref());
				sealData.setSignature(updatedSealData.getSignature());
				sealData.setSealCreated(updatedSealData.getSealCreated());
			}
		}
	}

	public static SealData getSelectedSealData() {
		return selectedSealData;
	}

	public static Object[][] getSealDataArray() {
		List<Object[]> list = new ArrayList<>();
        // This needs sealDataList to be set; initSealData calls it only after assigning the list.
        for (SealData sealData : sealDataList) {
        	Object[] tableEntry = {
        		sealData.getId(),
        		sealData.getCreateDate(), 
        		sealData.getProfile(), 
        		sealData.getData(), 
        		sealData.getSealCreated()
        		};
        	list.add(tableEntry);
        }
		return list.toArray(new Object[list.size()][]);
	}

	public static SealStatus createAndTransmitSeal() {
		if (selectedSealData == null) {
			return SealStatus.CREATION_ERROR;
		}
		// On success, createSeal stores the signature, hex, certref, mtime and created flag on the
		// selected object itself.
		String seal = SmartcardController.createSeal(selectedSealData);
		if (seal == null) {
			return SealStatus.CREATION_ERROR;
		}		
		// Entries in the list with the same uuid get the new signature, certref and created flag
		// before the transmission.
		updateSealDataList(selectedSealData);
		SealStatus sealStatus = transmitSealData(selectedSealData);
		return sealStatus;
	}

	/**
	 * Passes the check to the smartcard; the result is false when no supported card is found.
	 */
	public static boolean verifyPin(char[] pin) {
		return SmartcardController.verifyPin(pin);
	}

	/**
	 * Returns a readable message built from the remaining PIN attempts reported by the card.
	 */
	public static String getPinStatus() {
		return SmartcardController.getPinStatus();
	}

	/**
	 * This must succeed before createAndTransmitSeal, because createSeal returns null while no
	 * certificate reference is set.
	 */
	public static SmartcardController.CertificateStatus initCertificate() {
		return SmartcardController.initCertificate();
	}

	/**
	 * Stays null until initCertificate has succeeded.
	 */
	public static String getCertRef() {
		return SmartcardController.getCertRef();
	}

	/**
	 * Checks only for the terminal and an inserted card; it does not check whether the card is
	 * supported.
	 */
	public static SmartcardController.SmartCardStatus getSmartcardStatus() {
		return SmartcardController.getSmartcardStatus();
	}

}
