/*
 * Holds the key names read from API response JSON, such as the token pair that SessionManager
 * stores and the fields of listed entries, so that each parser reads a key under one shared
 * spelling.
 */
package it.nrw.de.ovds.integration;

/**
 *
 * Ansammlung von Konstanten
 *
 */

public class ResponseParameter {

    public static final String CODE = "code";
    public static final String MESSAGE = "message";
    public static final String TOKEN = "token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String REF = "ref";
    /**
     * Keys with the hydra prefix are matched literally, colon included, against the collection
     * envelope of list responses.
     */
    public static final String HYDRA_TOTALITEMS = "hydra:totalItems";
    public static final String HYDRA_MEMBER = "hydra:member";
    public static final String HDRAMSG = "hdrAmsg";
    public static final String SIGNATURE = "signature";
    public static final String MTIME = "mtime";
    public static final String TYPE = "type";
    public static final String UUID = "uuid";
    public static final String CERTREF = "certref";
    public static final String CTIME = "ctime";
    public static final String PWD = "pwd";
    public static final String READABLE = "readable";
    public static final String READABLE_MSG = "MSG";
    public static final String PROFIL_NUMBER = "profileNumber";
    public static final String PROFIL_NAME = "profileName";
    public static final String PROFIL_TAG = "tag";
    
}
