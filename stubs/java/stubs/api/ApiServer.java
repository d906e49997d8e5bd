/*
 * Stand-in für den API-Server, den der OVDS Siegelkarten Signer über REST anspricht
 * (login_check, token_refresh, seal_queues, get_cert). Kein Teil des Programms: ein kleiner
 * Server auf localhost, der seine Benutzer, Warteschlange und bekannten Kartenzertifikate aus
 * stubs/data liest und seinen Zustand (Tokens, Siegel) im Speicher hält.
 */
package stubs.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ApiServer {

    /** Passwort der Stand-in-Schlüsseldateien in stubs/data (kein Geheimnis). */
    public static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    public static final Path DATA = Path.of("stubs", "data");

    private record Reply(int status, JSONObject body) {
    }

    private final Path dataDir;
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, X509Certificate> certificates = new HashMap<>();
    private final Map<String, JSONObject> queue = new LinkedHashMap<>();
    /** Token -> Refresh-Token des gültigen Paares */
    private final Map<String, String> tokens = new HashMap<>();
    private String basePath;
    private HttpsServer server;

    public ApiServer(Path dataDir) throws IOException, GeneralSecurityException {
        this.dataDir = dataDir;
        JSONArray userArray = new JSONArray(Files.readString(dataDir.resolve("users.json")));
        for (int i = 0; i < userArray.length(); i++) {
            JSONObject user = userArray.getJSONObject(i);
            users.put(user.getString("username"), user.getString("password"));
        }
        JSONArray entries = new JSONArray(Files.readString(dataDir.resolve("seal_queue.json")));
        for (int i = 0; i < entries.length(); i++) {
            queue.put(entries.getJSONObject(i).getString("uuid"), entries.getJSONObject(i));
        }
        JSONObject certs = new JSONObject(Files.readString(dataDir.resolve("certificates.json")));
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (String ref : certs.keySet()) {
            try (InputStream in = Files.newInputStream(dataDir.resolve(certs.getString(ref)))) {
                certificates.put(ref, (X509Certificate) factory.generateCertificate(in));
            }
        }
    }

    /** Startet den Server unter dem Endpunkt aus config.properties des Programms. */
    public void start() throws IOException, GeneralSecurityException {
        Properties config = new Properties();
        try (InputStream in = ApiServer.class.getResourceAsStream("/config.properties")) {
            config.load(in);
        }
        URI endpoint = URI.create(config.getProperty("endpoint"));
        basePath = endpoint.getPath();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dataDir.resolve("api-tls.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), endpoint.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext(basePath, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Das übermittelte Siegel (signature) eines Eintrags, oder null solange keines vorliegt. */
    public synchronized String getSignature(String uuid) {
        JSONObject entry = queue.get(uuid);
        return entry == null || entry.isNull("signature") ? null : entry.getString("signature");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(basePath.length());
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        Reply reply;
        try {
            if ("POST".equals(method) && "login_check".equals(path)) {
                reply = loginCheck(new JSONObject(body));
            } else if ("POST".equals(method) && "token_refresh".equals(path)) {
                reply = tokenRefresh(new JSONObject(body));
            } else if (!tokens.containsKey(token)) {
                reply = error(401, "Invalid JWT Token");
            } else if ("GET".equals(method) && "seal_queues".equals(path)) {
                reply = sealQueues(query(exchange.getRequestURI().getRawQuery()));
            } else if ("POST".equals(method) && "get_cert".equals(path)) {
                reply = getCert(new JSONTokener(body).nextValue());
            } else if ("PUT".equals(method) && path.startsWith("seal_queues/")) {
                reply = seal(path.substring("seal_queues/".length()), new JSONObject(body));
            } else {
                reply = error(404, "Not Found");
            }
        } catch (JSONException | IllegalArgumentException e) {
            reply = error(400, "Ungültige Anfrage: " + e.getMessage());
        }
        byte[] bytes = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Reply loginCheck(JSONObject request) {
        String password = users.get(request.optString("username"));
        if (password == null || !password.equals(request.optString("password"))) {
            return error(401, "Invalid credentials.");
        }
        return newTokenPair();
    }

    private Reply tokenRefresh(JSONObject request) {
        String refreshToken = request.optString("refresh_token");
        if (!tokens.containsValue(refreshToken)) {
            return error(401, "Invalid refresh token.");
        }
        tokens.values().remove(refreshToken);
        return newTokenPair();
    }

    private Reply newTokenPair() {
        String token = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        tokens.put(token, refreshToken);
        return new Reply(200, new JSONObject().put("token", token).put("refresh_token", refreshToken));
    }

    private Reply sealQueues(Map<String, String> query) {
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int size = Integer.parseInt(query.getOrDefault("filter_number", "10"));
        List<JSONObject> waiting = queue.values().stream().filter(e -> e.isNull("signature")).collect(Collectors.toList());
        int from = Math.min((page - 1) * size, waiting.size());
        int to = Math.min(from + size, waiting.size());
        return new Reply(200, new JSONObject()
                .put("hydra:member", new JSONArray(waiting.subList(from, to)))
                .put("hydra:totalItems", waiting.size()));
    }

    private Reply getCert(Object certificateBase64) {
        try {
            byte[] der = Base64.getDecoder().decode((String) certificateBase64);
            Object certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            for (Map.Entry<String, X509Certificate> known : certificates.entrySet()) {
                if (known.getValue().equals(certificate)) {
                    return new Reply(200, new JSONObject()
                            .put("1", new JSONObject().put("subject", known.getValue().getSubjectX500Principal().getName()))
                            .put("2", new JSONObject().put("ref", known.getKey())));
                }
            }
        } catch (ClassCastException | IllegalArgumentException | GeneralSecurityException e) {
            // unlesbares Zertifikat: wie ein unbekanntes
        }
        return error(404, "Zertifikat nicht gefunden.");
    }

    private Reply seal(String uuid, JSONObject request) {
        JSONObject entry = queue.get(uuid);
        if (entry == null || !entry.isNull("signature")) {
            return error(404, "Eintrag nicht gefunden.");
        }
        String hdrAmsg = request.getString("hdrAmsg");
        JSONObject signature = new JSONObject(request.getString("signature"));
        X509Certificate certificate = certificates.get(request.getString("certref"));
        if (hdrAmsg.contains("DUMMYTIME") || hdrAmsg.contains("DUMMYC40") || certificate == null
                || !verify(certificate, hdrAmsg, signature.getString("sig"))) {
            return error(400, "Siegel ist ungültig.");
        }
        entry.put("hdrAmsg", hdrAmsg);
        entry.put("certref", request.getString("certref"));
        entry.put("mtime", signature.getString("date"));
        entry.put("signature", request.getString("signature"));
        return new Reply(200, entry);
    }

    /** ECDSA-Signatur (r||s) mit SHA-384 über die Bytes von hdrAmsg. */
    private static boolean verify(X509Certificate certificate, String hdrAmsg, String sig) {
        try {
            Signature verifier = Signature.getInstance("SHA384withECDSAinP1363Format");
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(HexFormat.of().parseHex(hdrAmsg));
            return verifier.verify(HexFormat.of().parseHex(sig));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static Reply error(int code, String message) {
        return new Reply(code, new JSONObject().put("code", code).put("message", message));
    }

    public static void main(String[] args) throws Exception {
        new ApiServer(DATA).start();
        System.out.println("API-Stand-in läuft (Daten aus " + DATA + ").");
    }
}
