/*
 * Holds the JSON key names used when building request bodies for the API: the login credentials
 * and the fields of a seal queue entry, so every sender uses the same spelling.
 */
package it.nrw.de.ovds.integration;

/**
 *
 * Ansammlung von Konstanten
 *
 */

public class RequestParameter {

    public static final String LOGIN_CHECK_USERNAME = "username";
    public static final String LOGIN_CHECK_PASSWORD = "password";
    public static final String SEAL_QUEUE_LENHEX = "lenHex";
    public static final String SEAL_QUEUE_SIG = "sig";
    public static final String SEAL_QUEUE_CERTREF = "certref";
    public static final String SEAL_QUEUE_TYPE = "type";
    public static final String SEAL_QUEUE_DATE = "date";
    public static final String SEAL_QUEUE_SIGNATURE = "signature";
    public static final String SEAL_QUEUE_HDRAMSG = "hdrAmsg";
    
}
