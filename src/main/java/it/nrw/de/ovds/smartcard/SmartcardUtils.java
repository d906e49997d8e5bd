/*
 * Static helpers for the card classes: sending commands written as "#XX, #YY" text, stripping
 * trailing zero bytes, and padding small numbers to two digits.
 */
package it.nrw.de.ovds.smartcard;

import java.util.Arrays;
import java.util.HexFormat;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class SmartcardUtils {

	public static ResponseAPDU transmitAPDU(String apduAsString, CardChannel channel) throws CardException {

		HexFormat commaFormat = HexFormat.ofDelimiter(", ").withPrefix("#");
		// Each byte must be "#" plus two hex digits, separated by ", ", or parseHex throws
		// IllegalArgumentException. CommandAPDU then rejects byte sequences with an inconsistent
		// structure.
		byte[] apdu = commaFormat.parseHex(apduAsString);

		CommandAPDU commandAPDU = new CommandAPDU(apdu);
		ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
		
		return responseAPDU;
	}
	
	// Entfernt abschließende Null-Bytes
	public static byte[] trim(byte[] bytes)
	{
	    // e.g. {1, 0, 2, 0, 0} becomes {1, 0, 2}; an all-zero or empty array becomes an empty
	    // array.
	    int i = bytes.length - 1;
	    while (i >= 0 && bytes[i] == 0) {
	        --i;
	    }
	    return Arrays.copyOf(bytes, i + 1);
	}
	
	/**
	 * Lowercase hex padded to two digits, e.g. 13 gives "0d". Values above 255 and negative values
	 * give null.
	 */
	public static String formatTo2HexDigit(int value) {
		
		String valueString = Integer.toHexString(value);
		
		switch(valueString.length()) {
		case 0:
			return "00";
		case 1:
			return String.format("0%s", valueString.charAt(0));
		case 2:
			return String.format("%s%s", valueString.charAt(0), valueString.charAt(1));
		}
		
		return null;
	}
	
	/**
	 * Decimal padded to two digits, e.g. 7 gives "07". Values from 100 upward give null.
	 */
	public static String formatTo2Digit(int value) {
		
		String valueString = Integer.toString(value);
		
		switch(valueString.length()) {
		case 0:
			return "00";
		case 1:
			return String.format("0%s", valueString.charAt(0));
		case 2:
			return String.format("%s%s", valueString.charAt(0), valueString.charAt(1));
		}
		
		return null;
	}
}
