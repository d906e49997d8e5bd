/*
 * Sends JSON requests through java.net.http to an API whose base URL comes from the configuration,
 * appending a method name to it for each call. Each public request method looks up the endpoint,
 * builds a fresh HttpClient with an optional custom TLS trust setup, and sends the request
 * synchronously. It returns the raw response, or null when the endpoint is missing or sending
 * fails. The login and refresh calls are fixed POSTs, while doRequest chooses GET, PUT or POST
 * from a string. initProxySettings only writes JVM-wide proxy properties, so a proxy affects
 * requests sent after it has run.
 */
package it.nrw.de.ovds.integration;

import it.nrw.de.ovds.utils.OVDSLogger;
import it.nrw.de.ovds.utils.PropertyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 *
 * Umsetzung der HTTP-Requests an die API.
 *
 */

public class RestClient {
	
    private final static Logger LOGGER = OVDSLogger.getLogger();
    /**
     * These method names are appended directly to the configured endpoint with nothing inserted
     * between them, so the endpoint value must already end with the path separator.
     */
    public final static String LOGIN_CHECK = "login_check";
    public final static String TOKEN_REFRESH = "token_refresh";

    
    /**
     * Durchführen eines HTTP-Request mit der Loginkontrolle.
     * 
     * @param jsonString	In dem JSON-String sind der Benutzername und das Passwort des OVDS-Systembenutzers enthalten.
     * @return				HTTP-Antwort mit dem Token und dem Refresh-Token, oder null bei einem Fehler.
     */
    public static HttpResponse<String> doRequestLoginCheck(String jsonString) {

        // A null endpoint means the configuration lacks the entry, and the method returns null
        // without sending anything, which callers must handle like a failed request.
        String endPoint = getEndpoint();

        if (endPoint == null) {
            return null;
        }

        HttpClient httpClient = getHttpClient();

        if (httpClient == null) {
            return null;
        }

        // No Authorization header is sent because this call is what obtains the first token. A
        // malformed endpoint makes URI.create throw IllegalArgumentException, which is not caught
        // here and reaches the caller.
        HttpRequest httpRequest = HttpRequest.newBuilder()
                .header("Content-Type", "application/json")
                .uri(URI.create(endPoint + LOGIN_CHECK))
                .POST(HttpRequest.BodyPublishers.ofString(jsonString))
                .build();

        HttpResponse<String> httpResponse = null;

        try {

            // send blocks until the whole body has been read as a string; any HTTP status, error
            // codes included, comes back as a response, and only transport failures or
            // interruption leave the result null.
            httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

        } catch (IOException | InterruptedException e) {
            LOGGER.log(Level.SEVERE, "Fehler beim Aufruf der API-Methode " + LOGIN_CHECK + ".", e);
        }

        return httpResponse;
    }
    
    
    /**
     * Durchführen eines HTTP-Request mit dem Aktualisieren des Tokens.
     * 
     * @param jsonString	In dem JSON-String ist der Refresh-Token enthalten.
     * @param jwtToken		Bestehender Token
     * @return				HTTP-Antwort mit dem aktualisierten Token, oder null bei einem Fehler.
     */
    public static HttpResponse<String> doRequestTokenRefresh(String jsonString, String jwtToken) {

        String endPoint = getEndpoint();

        if (endPoint == null) {
            return null;
        }

        HttpClient httpClient = getHttpClient();

        if (httpClient == null) {
            return null;
        }

        // The current token goes in as a Bearer header while the refresh token travels in the JSON
        // body, so both values are needed for this call.
        HttpRequest httpRequest = HttpRequest.newBuilder()
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + jwtToken)
                .uri(URI.create(endPoint + TOKEN_REFRESH))
                .POST(HttpRequest.BodyPublishers.ofString(jsonString))
                .build();

        HttpResponse<String> httpResponse = null;

        try {

            httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

        } catch (IOException | InterruptedException e) {
            LOGGER.log(Level.SEVERE, "Fehler beim Aufruf der API-Methode " + TOKEN_REFRESH + ".", e);
        }

        return httpResponse;
    }

    
    /**
     * Durchführen eines HTTP-Request 
     * 
     * @param apiMethod		Auszuführende API-Methode bzw. Endpunkt
     * @param reqestMethod	Art des Request (POST. GET oder PUT)
     * @param jsonString	In dem JSON-String können Value-Request-Parameter enthalten sein.
     * @param jwtToken		Bestehender Token
     * @return				HTTP-Antwort, oder null bei einem Fehler.
     */
    public static HttpResponse<String> doRequest(String apiMethod, String reqestMethod, String jsonString, String jwtToken) {

        String endPoint = getEndpoint();

        if (endPoint == null) {
            return null;
        }

        HttpClient httpClient = getHttpClient();

        if (httpClient == null) {
            return null;
        }
 
        HttpRequest.BodyPublisher postData = HttpRequest.BodyPublishers.ofString(jsonString);

        HttpRequest httpRequest;

        // Only the exact upper-case strings GET and PUT are recognised; anything else, including
        // null or lower-case values, falls through to POST. For GET the jsonString argument is not
        // sent at all.
        if ("GET".equals(reqestMethod)){
            httpRequest = HttpRequest.newBuilder()
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + jwtToken)
                .uri(URI.create(endPoint + apiMethod))
                .GET()
                .build();
        } else if ("PUT".equals(reqestMethod)){
            httpRequest = HttpRequest.newBuilder()
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + jwtToken)
                .uri(URI.create(endPoint + apiMethod))
                .PUT(HttpRequest.BodyPublishers.ofString(jsonString))
                .build();
        } else {
            httpRequest = HttpRequest.newBuilder()
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + jwtToken)
                .uri(URI.create(endPoint + apiMethod))
                .POST(postData)
                .build();
        } 

        HttpResponse<String> httpResponse = null;

        try {

            httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

        } catch (IOException | InterruptedException e) {
            LOGGER.log(Level.SEVERE, String.format("Fehler beim Aufruf der API-Methode %s%s.", endPoint, apiMethod), e);
        }

        return httpResponse;
    }

    /**
     * Aufbauen der HTTP-Client-Verbindung
     * 
     * @return				HTTP-Client 
     */
    private static HttpClient getHttpClient() {
        HttpClient httpClient = null;
        // A new client is built for every request. When getSSLContext returns null, because the
        // option is off or building the context failed, the client uses the JVM's default SSL
        // context.
        SSLContext sslContext = getSSLContext();
        if (sslContext != null) {
            httpClient = HttpClient.newBuilder()
                    .sslContext(sslContext)
                    .build();
        } else {
            httpClient = HttpClient.newBuilder()
                    .build();
        }
        return httpClient;
    }

    /**
     * Konfigurieren der Proxyeinstellungen
     * 
     * @return				Erfolgsmeldung 
     */
    public static boolean initProxySettings() {

        // Proxying is enabled only by the exact value 1; a missing entry or any other value counts
        // as not using a proxy and still reports success.
        String useProxy = PropertyUtils.getUserConfigProperty(PropertyUtils.USER_PROPERTY_USE_PROXY);

        if (useProxy != null && useProxy.equals("1")) {

            String http_proxyHost = PropertyUtils.getUserConfigProperty(PropertyUtils.USER_PROPERTY_HTTP_PROXY_HOST);
            String http_proxyPort = PropertyUtils.getUserConfigProperty(PropertyUtils.USER_PROPERTY_HTTP_PROXY_PORT);
            String https_proxyHost = PropertyUtils.getUserConfigProperty(PropertyUtils.USER_PROPERTY_HTTPS_PROXY_HOST);
            String https_proxyPort = PropertyUtils.getUserConfigProperty(PropertyUtils.USER_PROPERTY_HTTPS_PROXY_PORT);

            // All four values must be present; if even one is missing, none of the properties is
            // set and the method falls through to return false, so false means a proxy was
            // requested but is incompletely configured.
            if (http_proxyHost != null && http_proxyPort != null && https_proxyHost != null && https_proxyPort != null) {
                
                // These standard JVM properties are read by the default proxy selector, which
                // HttpClient uses when no proxy is set on its builder, and they apply to the whole
                // process.
                System.setProperty("http.proxyHost", http_proxyHost);
                System.setProperty("http.proxyPort", http_proxyPort);
                System.setProperty("https.proxyHost", https_proxyHost);
                System.setProperty("https.proxyPort", https_proxyPort);

                LOGGER.log(Level.INFO, "Proxy wurde konfiguriert.");
                return true;

            } else {
                LOGGER.log(Level.SEVERE, "Proxy konnte nicht konfiguriert werden.");
            }
        } else {
            LOGGER.log(Level.INFO, "Proxy wird nicht verwendet.");
            return true;
        }
        return false;
    }

    /**
     * Erstellt einen SSL-Kontext, der dem mitgelieferten Zertifikat
     * "MobileAppsDevCA.crt" vertraut, sofern "use_ssl_context" aktiviert ist.
     * 
     * @return	SSL Kontext, oder null wenn nicht aktiviert bzw. nicht erstellbar
     */
    private static SSLContext getSSLContext() {
        SSLContext sslContext = null;
        // This option is read with getConfigProperty, not from the user configuration used for the
        // proxy, and again only the value 1 switches the custom trust setup on.
        String useSSLContext = PropertyUtils.getConfigProperty("use_ssl_context");
        if (useSSLContext != null && useSSLContext.equals("1")) {
            InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("MobileAppsDevCA.crt");
            try {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                Certificate certificate = certificateFactory.generateCertificate(inputStream);
                // The trust store is created empty in memory by loading it with null arguments and
                // then holds just this one certificate, so the resulting context trusts only
                // servers whose certificate chain leads to it, not the JVM's default authorities.
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                trustStore.setCertificateEntry("server", certificate);
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(trustStore);
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            } catch (CertificateException | KeyStoreException | NoSuchAlgorithmException | IOException | KeyManagementException ex) {
                // Any failure leaves sslContext null, so requests fall back to the default trust
                // setup rather than failing.
                LOGGER.log(Level.SEVERE, "SSL Context konnte nicht erstellt werden", ex);
            }
        }
        return sslContext;
    }

    /**
     * Lese die URL der API aus der OVDS-Konfiguration aus.
     * 
     * @return	URL der API-Methoden
     */
    private static String getEndpoint() {
        // Returns null when the entry is absent, which each public request method checks before
        // building a URI.
        String endpoint = PropertyUtils.getConfigProperty("endpoint");
        return endpoint;
    }
}
