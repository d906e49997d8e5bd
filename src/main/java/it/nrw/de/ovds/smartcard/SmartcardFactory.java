/*
 * Chooses a Smartcard implementation by comparing the inserted card's ATR bytes exactly with
 * SealDTrustCard_4_4_Multi.ATR. It returns null for a null card, a null ATR or any other ATR.
 */
package it.nrw.de.ovds.smartcard;

import java.util.Arrays;
import java.util.HexFormat;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;

public class SmartcardFactory {

	private static final String SEALDTRUSTCARD_4_4_MULTI_ATR = SealDTrustCard_4_4_Multi.ATR;

	public static Smartcard getSmartcard(Card insertedCard) {
		
		Smartcard smartcard = null;
		
		if(insertedCard == null) {
			return smartcard;
		}
		
		ATR atr = insertedCard.getATR();
		
		if(atr == null) {
			return smartcard;
		}
		
		HexFormat commaFormat = HexFormat.ofDelimiter(", ").withPrefix("#");
		
		// Parses the "#XX, " constant on every call and requires an exact byte-for-byte match.
		if(Arrays.equals(atr.getBytes(), commaFormat.parseHex(SmartcardFactory.SEALDTRUSTCARD_4_4_MULTI_ATR))) {
			smartcard = new SealDTrustCard_4_4_Multi(insertedCard);
		}
		
		return smartcard;
	}
}
