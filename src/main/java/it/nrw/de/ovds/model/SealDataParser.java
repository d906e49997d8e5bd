/*
 * Turns a JSON array of seal entries into SealData objects. Each element's top-level strings are
 * read by the keys in ResponseParameter. The readable string is itself parsed as JSON to derive
 * the profile name and a joined data summary. An element without readable is skipped, and an
 * element that raises JSONException is logged and dropped, while later elements are still
 * processed.
 */
package it.nrw.de.ovds.model;

import it.nrw.de.ovds.integration.ResponseParameter;
import it.nrw.de.ovds.utils.OVDSLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SealDataParser {
	
	private static final Logger LOGGER = OVDSLogger.getLogger();
	
	/**
	 * Returns a list that can be shorter than the input. An empty array gives an empty list, and a
	 * null array throws before the loop.
	 */
	public static List<SealData> parseSealData(JSONArray jsonArray) {

		List<SealData> sealDataList = new ArrayList<>();
		
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				// A non-object element throws JSONException here, so only that element is dropped.
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				
				String readable = null;
				if(!jsonObject.isNull(ResponseParameter.READABLE)) {
					// isNull is true both for a missing key and for JSON null. A value that is not
					// a string makes the cast throw ClassCastException, which the catch below does
					// not cover, so the whole call ends.
					readable = (String) jsonObject.get(ResponseParameter.READABLE);
				}

				String hdrAmsg = null;
				if(!jsonObject.isNull(ResponseParameter.HDRAMSG)) {
					hdrAmsg = (String) jsonObject.get(ResponseParameter.HDRAMSG);
				}
				
				String signature = null;
				if(!jsonObject.isNull(ResponseParameter.SIGNATURE)) {
					signature = (String) jsonObject.get(ResponseParameter.SIGNATURE);
				}
				
				String mtime = null;
				if(!jsonObject.isNull(ResponseParameter.MTIME)) {
					mtime = (String) jsonObject.get(ResponseParameter.MTIME);
				}
				
				String type = null;
				if(!jsonObject.isNull(ResponseParameter.TYPE)) {
					type = (String) jsonObject.get(ResponseParameter.TYPE);
				}
				
				String uuid = null;
				if(!jsonObject.isNull(ResponseParameter.UUID)) {
					uuid = (String) jsonObject.get(ResponseParameter.UUID);
				}
				
				String certref = null;
				if(!jsonObject.isNull(ResponseParameter.CERTREF)) {
					certref = (String) jsonObject.get(ResponseParameter.CERTREF);
				}
				
				String ctime = null;
				if(!jsonObject.isNull(ResponseParameter.CTIME)) {
					ctime = (String) jsonObject.get(ResponseParameter.CTIME);
				}
				
				String pwd = null;
				if(!jsonObject.isNull(ResponseParameter.PWD)) {
					pwd = (String) jsonObject.get(ResponseParameter.PWD);
				}
				
				JSONObject readableJson = null;
				if(readable != null) {
					// Invalid JSON text throws JSONException, which drops this element.
					readableJson = new JSONObject(readable);
				}
				
				// Entries without readable are skipped entirely and produce no SealData.
				if(readableJson == null) {
					continue;
				}
				
				String profil = "";
				JSONObject profilJson = null;
				if(!readableJson.isNull(ResponseParameter.READABLE_MSG)) {
					profilJson = (JSONObject) readableJson.get(ResponseParameter.READABLE_MSG);
					
					// When MSG is present, profileName must be present too, or getString throws
					// and the element is dropped. HTML entities are decoded, e.g. "&amp;" becomes
					// "&".
					profil = StringEscapeUtils.unescapeHtml4(profilJson.getString(ResponseParameter.PROFIL_NAME));
				}
				
				String data = "";
				if(profilJson != null) {
					if(!profilJson.isNull(ResponseParameter.PROFIL_TAG)) {
						// Each value under the tag must be an object with string members "data"
						// and "name"; a missing member throws and drops the element.
						JSONObject dataJson = (JSONObject) profilJson.get(ResponseParameter.PROFIL_TAG);
						
						final Set<String> keys = dataJson.keySet();
						for (final String currentKey : keys) {
							JSONObject value = (JSONObject) dataJson.get(currentKey);
							String valueData = StringEscapeUtils.unescapeHtml4(value.getString("data"));
							String valueName = StringEscapeUtils.unescapeHtml4(value.getString("name"));
							
							// Pairs are joined in keySet order, e.g.
							// {"a":{"name":"Farbe","data":"rot"},"b":{"name":"Größe","data":"3"}}
							// gives "Farbe: rot, Größe: 3".
							if(data.isEmpty()) {
								data = String.format("%s: %s", valueName, valueData);
							} else {
								data = String.format("%s, %s: %s", data, valueName, valueData);
							}
							
						}
					}
				}

				// Same source as uuid, but the default is "" instead of null.
				String id = "";
				if(!jsonObject.isNull(ResponseParameter.UUID)) {
					id = (String) jsonObject.get(ResponseParameter.UUID);
				}
				String createDate = "";
				if(!jsonObject.isNull(ResponseParameter.CTIME)) {
					createDate = (String) jsonObject.get(ResponseParameter.CTIME);
				}
				
				// Fixed defaults; the empty hash fills the hex slot of SealData.
				String sealCreated = "nein";
				String hash = "";
				
				SealData sealData = new SealData(readable, hdrAmsg, signature, mtime, type, uuid, certref, ctime, pwd, hash, id, profil, data, createDate, sealCreated);
				sealDataList.add(sealData);
			} catch (JSONException e) {
				// Only this element is lost; the loop continues with the next index.
				LOGGER.log(Level.SEVERE, "Fehler beim Parsen.", e);
			}
		}

		return sealDataList;
	}
}
