/*
 * Keeps the current JWT and refresh token in one lazily created instance and renews them in the
 * background. startSession stores the pair from the login and starts a timer that posts the
 * refresh token through RestClient and replaces both values with the answer. Any failure during
 * renewal calls logout, which clears the tokens and then either reopens the login dialog or ends
 * the process.
 */
package it.nrw.de.ovds.integration;

import it.nrw.de.ovds.utils.OVDSLogger;
import it.nrw.de.ovds.view.LoginDialog;

import java.awt.Frame;
import java.net.http.HttpResponse;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 *
 * Verwaltung der Session.
 *
 */

public class SessionManager {
	
    /**
     * Singleton-Objekt der Session und deren Token-Informationen
     */
	private static SessionManager instance;
    /**
     * Aktuell gültiges Token
     */
	private volatile String token;
    /**
     * Token zur Aktualisierung des Tokens
     */
	private volatile String refreshToken;
    private final static Logger LOGGER = OVDSLogger.getLogger();


    /**
     * Konstruktor
     */
	private SessionManager() {}

    /**
     * Liefert das Singleton-Objekt der Session und deren Token-Informationen
     * 
     * @return instance Singleton-Instanz der Klasse SessionManager
     */
	public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * Es wird eine regelmäßige Erneuerung des Tokens organisiert.
     * 
     * @param token Benutzertoken (JWT)
     * @param refreshToken Erneuerung des Tokens
     */
    public void startSession(String token, String refreshToken) {
		// The tokens are stored before scheduling, so the first timer run, which reads them back
		// from the instance, sends this pair.
		this.updateToken(token, refreshToken);
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The values are read from the instance on each run rather than captured, so a
                // pair stored later by updateToken is picked up; the fields are volatile so that
                // the timer thread sees those writes.
                String token = SessionManager.getInstance().getToken();
                String refreshToken = SessionManager.getInstance().getRefreshToken();
                JSONObject json = new JSONObject();
                json.put(ResponseParameter.REFRESH_TOKEN, refreshToken);
                String jsonString = JSONObject.valueToString(json);
                try {
                    // If the call returns null, body() throws and the catch below logs out; get
                    // also throws when a key is missing from the answer.
                    HttpResponse<String> refreshResponse = RestClient.doRequestTokenRefresh(jsonString, token);
                    JSONObject refreshJson = new JSONObject(refreshResponse.body());
                    token = (String) refreshJson.get(ResponseParameter.TOKEN);
                    refreshToken = (String) refreshJson.get(ResponseParameter.REFRESH_TOKEN);
                    if (token != null && refreshToken != null) {
                        SessionManager.getInstance().updateToken(token, refreshToken);
                        LOGGER.log(Level.INFO, "Session wurde erneuert.");
                    } else {
                        LOGGER.log(Level.SEVERE, "Session abgebrochen. Token oder Refresh-Token nicht vorhanden.");
                        logout();
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Session abgebrochen. Token konnte nicht erneuert werden.", ex);
                    logout();
                }
            }
        };
        // The first delay and the period are both 500000 ms, so renewal runs about every 8 minutes
        // 20 seconds; each startSession call creates its own Timer.
        timer.scheduleAtFixedRate(task, 500000, 500000);
	}

    /**
     * Abmelden und Zurücksetzen des Tokens und Refresh-Tokens.
     */
    public void logout() {
        token = null;
        refreshToken = null;
        // Searches all application frames for one named mainView; if several match, the last one
        // found is used.
        Frame[] frames = Frame.getFrames();
        Frame frameToClose = null;
        for (Frame frame : frames) {
            String frameName = frame.getName();
            if (frameName.equals("mainView")) {
                frameToClose = frame;
            }
        }
        if (frameToClose != null) {
            LoginDialog loginDialog = new LoginDialog(frameToClose);
            loginDialog.setVisible(true);
        } else {
            // Without a main window there is no owner for the login dialog, so the JVM is
            // terminated with status 0.
            System.exit(0);
        }
    }

    /**
     * Token aktualisieren
     * 
     * @param token JWT
     * @param refreshToken Erneuerung
     */
	public void updateToken(String token, String refreshToken) {
        this.token = token;
        this.refreshToken = refreshToken;
    }

    /**
     * Liefert Token
     *
     * @return token
     */
	public String getToken() {
        return token;
    }


    /**
     * Liefert Erneuerung
     *
     * @return refreshToken
     */
	public String getRefreshToken() {
        return refreshToken;
    }
}
