/*
 * Mutable holder for one seal record with fifteen string fields. SealDataParser fills it through
 * the full constructor, and callers read or change it through plain getters and setters. No field
 * is checked, converted or derived here.
 */
package it.nrw.de.ovds.model;

public class SealData {

	/**
	 * Raw JSON text of the entry; SealDataParser reads profile and data out of this text.
	 */
	private String readable;
	private String hdrAmsg;
	private String signature;
	private String mtime;
	private String type;
	private String uuid;
	private String certref;
	private String ctime;
	private String pwd;
	/**
	 * SealDataParser passes an empty string here.
	 */
	private String hex;
	/**
	 * SealDataParser sets this to the same value as uuid, but uses an empty string instead of null
	 * when the key is absent.
	 */
	private String id;
	/**
	 * Profile name taken from readable with HTML entities decoded; empty when readable has no
	 * message part.
	 */
	private String profile;
	private String data;
	/**
	 * SealDataParser copies ctime into this field, using an empty string instead of null when
	 * absent.
	 */
	private String createDate;
	/**
	 * SealDataParser sets "nein" for every record it builds.
	 */
	private String sealCreated;
	
	/**
	 * Leaves every field null.
	 */
	public SealData() {
	}
	
	/**
	 * All arguments are positional Strings in field order, so two swapped arguments still compile;
	 * callers must keep the exact order.
	 */
	public SealData(String readable, String hdrAmsg, String signature, String mtime, String type, String uuid,
			String certref, String ctime, String pwd, String hex, String id, String profile, String data,
			String createDate, String sealCreated) {
		super();
		this.readable = readable;
		this.hdrAmsg = hdrAmsg;
		this.signature = signature;
		this.mtime = mtime;
		this.type = type;
		this.uuid = uuid;
		this.certref = certref;
		this.ctime = ctime;
		this.pwd = pwd;
		this.hex = hex;
		this.id = id;
		this.profile = profile;
		this.data = data;
		this.createDate = createDate;
		this.sealCreated = sealCreated;
	}

	public String getReadable() {
		return readable;
	}

	public void setReadable(String readable) {
		this.readable = readable;
	}

	public String getHdrAmsg() {
		return hdrAmsg;
	}

	public void setHdrAmsg(String hdrAmsg) {
		this.hdrAmsg = hdrAmsg;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getMtime() {
		return mtime;
	}

	public void setMtime(String mtime) {
		this.mtime = mtime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getCertref() {
		return certref;
	}

	public void setCertref(String certref) {
		this.certref = certref;
	}

	public String getCtime() {
		return ctime;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getHex() {
		return hex;
	}

	public void setHex(String hex) {
		this.hex = hex;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getSealCreated() {
		return sealCreated;
	}

	public void setSealCreated(String sealCreated) {
		this.sealCreated = sealCreated;
	}
	
}
