/*
 * Card operations handed out by SmartcardFactory and implemented by SealDTrustCard_4_4_Multi.
 */
package it.nrw.de.ovds.smartcard;

import javax.smartcardio.ATR;

public interface Smartcard {

	public ATR getATR();
	
	public String getCertificate();
	
	public boolean verifyPin(String pin);
	
	public int getPinStatus();
	
	public String createSeal(String hex);
	
}
