/*
 * Drives one card model whose ATR matches the constant below. Every command is written as "#XX,
 * #YY" text, sent by SmartcardUtils.transmitAPDU over the basic channel, and accepted only when
 * success() sees status 9000. createSeal, verifyPin and getPinStatus each begin with the same key
 * and algorithm selection commands. After their last command, the other methods disconnect the
 * card with reset, but verifyPin leaves the connection open on success, so another call can follow
 * on the same Card.
 */
package it.nrw.de.ovds.smartcard;

import it.nrw.de.ovds.utils.OVDSLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.ResponseAPDU;

// "SealD-Trust Card 4.4 multi"
public class SealDTrustCard_4_4_Multi implements Smartcard {

	private static final Logger LOGGER = OVDSLogger.getLogger();
	
	/**
	 * SmartcardFactory matches cards against this string to choose this class.
	 */
	public static final String ATR = "#3B, #D2, #18, #00, #81, #31, #FE, #58, #C9, #04, #11";
	/**
	 * Card connected by the caller and chosen by SmartcardFactory; several methods disconnect it,
	 * after which it cannot be reused.
	 */
	private Card card;
	
	public SealDTrustCard_4_4_Multi(Card card) {
		this.card = card;
	}

	/**
	 * Takes the data to seal as hex text and returns the card's response data as lowercase hex, or
	 * null when any step fails.
	 */
	@Override
	public String createSeal(String hex) {

		String seal = null;
		
		CardChannel channel = card.getBasicChannel();
		
		try {

			/*
			 * Schritt 1) Selection of the key
			 */
			String apduAsString = "#00, #A4, #04, #0C, #06, #D2, #76, #00, #00, #66, #01";
			ResponseAPDU responseAPDU = SmartcardUtils.transmitAPDU(apduAsString, channel);
			
			// Each failed step resets and disconnects the card before returning null.
			if (!success(responseAPDU)) {
				card.disconnect(true);
				LOGGER.log(Level.SEVERE, "Abbruch im Schritt 1: Selection of the key");
				return seal;
			}

			/*
			 * Schritt 2) Selection of the algorithm
			 */
			apduAsString = "#00, #22, #F3, #21";
			responseAPDU = SmartcardUtils.transmitAPDU(apduAsString, channel);
			
			if (!success(responseAPDU)) {
				card.disconnect(true);
				LOGGER.log(Level.SEVERE, "Abbruch im Schritt 2: Selection of the algorithm");
				return seal;
			}
			
			/*
			 * Schritt 3) Bilden des Hash der Hex-Daten mit SHA-384
			 */
			String hashHex = null;
			try {
				
				StringBuilder output = new StringBuilder();

			    // Two hex digits become one char of value 0–255, e.g. "41ff" gives chars 0x41 and
			    // 0xFF. Odd-length text throws StringIndexOutOfBoundsException and non-hex text
			    // throws NumberFormatException; neither is caught in this method.
			    for (int i = 0; i < hex.length(); i += 2) {
			        String str = hex.substring(i, i + 2);
			        output.append((char) Integer.parseInt(str, 16));
			    }
			
				// ISO-8859-1 maps each char 0–255 back to one byte of the same value, so tosign
				// holds the decoded input bytes.
				byte[] tosign = String.valueOf(output).getBytes(StandardCharsets.ISO_8859_1);
				
				MessageDigest md = MessageDigest.getInstance("SHA-384");
				byte[] hashBytes = md.digest(tosign);

				// Signum 1 reads the digest as positive. toString(16) drops leading zeros, so a
				// digest starting 0x00 0x0A yields fewer than 96 digits.
				BigInteger bigInt = new BigInteger(1,hashBytes);
				hashHex = bigInt.toString(16);

				// Restores the leading zeros up to 96 digits, the 48 bytes of a SHA-384 digest.
				while(hashHex.length() < 96 ){
					hashHex = "0" + hashHex;
				}
				
				if(hashHex.length() % 2 > 0) {
					hashHex = String.format("0%s", hashHex);
				}

			} catch (NoSuchAlgorithmException e) {
				LOGGER.log(Level.SEVERE, "Abbruch im Schritt 4: Exception bei der Erstellung des Hash.", e);
				return seal;
			}

			String formattedHexHash = "";
			// Builds the "#ab, #cd, ..." form that transmitAPDU parses.
			for (int i = 0; i < hashHex.length(); i+=2) {
				String substring = hashHex.substring(i, i+2);
				if(formattedHexHash.isEmpty()) {
					formattedHexHash = String.format("#%s", substring);
				} else {
					formattedHexHash = String.format("%s, #%s", formattedHexHash, substring);
				}
			}

			// 96 digits give 48 bytes, which is "30" in hex and is used as the data length byte.
			String length = Integer.toHexString(hashHex.length() / 2);
			
			// Header, data length, the 48 hash bytes, then a trailing #00 as the expected response
			// length.
			apduAsString = String.format("#00, #2A, #9E, #9A, #%s, %s, #00", length, formattedHexHash);

			responseAPDU = SmartcardUtils.transmitAPDU(apduAsString, channel);

			if (!success(responseAPDU)) {
				card.disconnect(true);
				LOGGER.log(Level.SEVERE, "Abbruch im Schritt 5: Creation of signature");
				return seal;
			}
			
			// getData excludes the two status bytes.
			byte[] data = responseAPDU.getData();
			
			seal = HexFormat.of().formatHex(data);
			
			LOGGER.log(Level.INFO, "Siegel wurde erstellt.");
			card.disconnect(true);
		} catch (CardException e) {
			// On a card error seal stays null, and the card is not disconnected here.
			LOGGER.log(Level.SEVERE, "CardExcetion", e);
		}
		
		return seal;
	}
	
	@Override
	public ATR getATR() {

		// Uses the same "#XX, " format as transmitAPDU, so the constant must keep exactly that
		// spacing.
		HexFormat commaFormat = HexFormat.ofDelimiter(", ").withPrefix("#");
		byte[] bytes = commaFormat.parseHex(SealDTrustCard_4_4_Multi.ATR);
		
		ATR atr = new ATR(bytes);
		
		return atr;
	}
	
	/**
	 * Returns the certificate bytes as Base64, or null when a selection or read step fails.
	 */
	@Override
	public String getCertificate() {
		
		CardChannel channel = card.getBasicChannel();

		String certificate = null;

		try {
			
			String apduAsString = "#00, #A4, #00, #0C, #02, #01, #03, #00";
			ResponseAPDU responseAPDU = SmartcardUtils.transmitAPDU(apduAsString, channel);

			if (!success(responseAPDU)) {
				card.disconnect(true);
				LOGGER.log(Level.SEVERE, "Auslesen des Zertifikats fehlgeschlagen.");
				return certificate;
			}
			
			apduAsString = "#00, #A4, #00, #0C, #02, #02, #01, #00";
			responseAPDU = SmartcardUtils.transmitAPDU(apduAsString, channel);

			if (!success(responseAPDU)) {
				card.disconnect(true);
				LOGGER.log(Level.SEVERE, "Auslesen des Zertifikats fehlgeschlagen.");
				return certificate;
			}
			
			// Total bytes read, fetched in blocks of at most 255 bytes.
			int maxReadTo = 3584; 
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			
			byte[] data = new byte[0];
			int count = 0;
			
			String p1 = "00";
			String p2 = "00";
			String le = "FF";
			
			// Zertifikat blockweise lesen; P1/P2 enthalten den Offset
			while(count < maxReadTo) {
				
				// count is advanced before the read, so after the request it already holds the
				// offset of the next block.
				if(maxReadTo - count >= 255) {
					
					count = count + 255;
					
					le = "FF";
					
				} else {
					// The last block requests one byte less than what remains. With 3584, fourteen
					// blocks reach 3570, 14 remain, and le becomes "0d".
					int leInt = maxReadTo - count - 1;
					le = SmartcardUtils.formatTo2HexDigit(leInt);
					count = maxReadTo;	
				}
				
				apduAsString = String.format("#00, #B0, #%s, #%s, #%s", p1, p2, le);

				responseAPDU = SmartcardUtils.transmitAPDU(apduAsString, channel);
				
				if (!success(responseAPDU)) {
					card.disconnect(true);
					LOGGER.log(Level.SEVERE, "Auslesen des Zertifikats fehlgeschlagen.");
					return certificate;
				}

				data = responseAPDU.getData();

				outputStream.writeBytes(data);
				
				// Splits the next offset into P1 (high byte) and P2 (low byte), e.g. 510 is "1FE",
				// giving P1 "01" and P2 "FE". The largest count, 3584, is "E00", so no branch
				// needs more than three digits.
				String countHex = Integer.toHexString(count);
				countHex = countHex.toUpperCase(Locale.GERMAN);
				
				switch(countHex.length()) {
				case 0:
					p1 = "00";
					p2 = "00";
					break;
				case 1:
					p1 = "00";
					p2 = String.format("0%s", countHex.charAt(0));
					break;
				case 2:
					p1 = "00";
					p2 = String.format("%s%s", countHex.charAt(0), countHex.charAt(1));
					break;
				case 3:
					p1 = String.format("0%s", countHex.charAt(0));
					p2 = String.format("%s%s",countHex.charAt(1), countHex.charAt(2));
					break;
				case 4:
					p1 = String.format("%s%s", countHex.charAt(0), countHex.charAt(1));
					p2 = String.format("%s%s", countHex.charAt(2), countHex.charAt(3));
					break;
				}
			}
			
			outputStream.close();
			outputStream.flush();

			// Trailing zero bytes of the read buffer are removed before Base64 encoding.
			certificate = Base64.getEncoder().encodeToString(SmartcardUtils.trim(outputStream.toByteArray()));

			card.disconnect(true);
			LOGGER.log(Level.INFO, "Auslesen des Zertifikats erfolgreich.");
		} catch (IOException | CardException e) {
			LOGGER.log(Level.SEVERE, "Auslesen des Zertifikats fehlgeschlagen.", e);
		}
		
		return certificate;
	}
	
	/**
	 * Returns true only when the card accepts the PIN.
	 */
	@Override
	public boolean verifyPin(String pin) {
		
		CardChannel channel = card.getBasicChannel();
		
		try {

			// Accepts 6 to 12 characters. A null pin throws NullPointerException, which is not
			// caught.
			if(pin.length() < 6 || pin.length() > 12) {
				LOGGER.log(Level.SEVERE, "Abbruch - Pin nicht korrekt");
				card.disconnect(true);
				return false;
			}
			
			/*
			 * Schritt 1) Selection of the key
			 */
			String apduAsString = "#00, #A4, #04, #0C, #06, #D2, #76, #00, #00, #66, #01";
			ResponseAPDU responseAPDU = SmartcardUtils.transmitAPDU(apduAsString, channel);
			
			if (!success(responseAPDU)) {
				card.disconnect(true);
				LOGGER.log(Level.SEVERE, "Abbruch im Schritt 1 - Selection of the key");
				return false;
			}
			
			/*
			 * Schritt 2) Selection of the algorithm
			 */
			apduAsString = "#00, #22, #F3, #21";
			responseAPDU = SmartcardUtils.transmitAPDU(apduAsString, channel);
			
			if (!success(responseAPDU)) {
				card.disconnect(true);
				LOGGER.log(Level.SEVERE, "Abbruch im Schritt 2 - Selection of the algorithm");
				return false;
			}
			
			/*
			 * Schritt 3) Start PIN-Verification
			 */
			String hexPin = "";
			// Each character must be a decimal digit, or parseInt throws an uncaught
			// NumberFormatException. Adding 48 gives its ASCII code, e.g. '7' becomes 55, written
			// as "37".
			for (int i = 0; i < pin.length(); i++) {

				char value = pin.charAt(i);
				
				String stringValue = String.valueOf(value);
				
				int dec = Integer.parseInt(stringValue);
				int ascii = dec + 48;

				String hexValue = Integer.toHexString(ascii);
				
				if(hexPin.isEmpty()) {
					hexPin = String.format("#%s", hexValue);
				} else {
					hexPin = String.format("%s, #%s", hexPin, hexValue);
				}
			
			}

			int length = pin.length();
			// The range check keeps the length to one hex digit, e.g. 6 gives "#06" and 12 gives
			// "#0c".
			String hexLength = String.format("#0%s", Integer.toHexString(length));

			apduAsString = String.format("#00, #20, #00, #87, %s, %s", hexLength, hexPin);
			responseAPDU = SmartcardUtils.transmitAPDU(apduAsString, channel);

			if (!success(responseAPDU)) {
				card.disconnect(true);
				LOGGER.log(Level.SEVERE, "Verifizierung der Pin fehlgeschlagen.");
				return false;
			}

		} catch (CardException e) {

			LOGGER.log(Level.SEVERE, "Verifizierung der Pin fehlgeschlagen.", e);
			return false;
		}
		
		// The card stays connected here.
		return true;
	}
	
	/**
	 * Maps the reply to a retry count: 0, 99, 9, 3, 2 or 1, and -1 for any other status or a
	 * communication failure.
	 */
	@Override
	public int getPinStatus() {
		CardChannel channel = card.getBasicChannel();
		
		ResponseAPDU responseAPDU;
		
		String apduAsString = "#00, #A4, #04, #0C, #06, #D2, #76, #00, #00, #66, #01";

		try {
			/*
			 * Schritt 1) Selection of the key
			 */
			responseAPDU = SmartcardUtils.transmitAPDU(apduAsString, channel);
			if (!success(responseAPDU)) {
				card.disconnect(true);
				LOGGER.log(Level.SEVERE, "Pin Status: Abbruch im Schritt 1 - Selection of the key");
				return -1;
			}

			/*
			 * Schritt 2) Selection of the algorithm
			 */
			apduAsString = "#00, #22, #F3, #21";
			responseAPDU = SmartcardUtils.transmitAPDU(apduAsString, channel);
			if (!success(responseAPDU)) {
				card.disconnect(true);
				LOGGER.log(Level.SEVERE, "Pin Status: Abbruch im Schritt 2 - Selection of the algorithm");
				return -1;
			}

			/*
			 * Schritt 3) Find PINs’ and PUKs’ values of RetryCounter
			 */
			apduAsString = "#00, #A4, #04, #0C, #06, #D2, #76, #00, #00, #66, #01";
			responseAPDU = SmartcardUtils.transmitAPDU(apduAsString, channel);
			if (!success(responseAPDU)) {
				card.disconnect(true);
				LOGGER.log(Level.SEVERE, "Pin Status: Abbruch im Schritt 3 - Find PINs\u2019 and PUKs\u2019 values of RetryCounter");
				return -1;
			}

			/*
			 * VERIFY ohne PIN-Daten liefert den Status des RetryCounters
			 */
			apduAsString = "#00, #20, #00, #87";
			responseAPDU = SmartcardUtils.transmitAPDU(apduAsString, channel);

			// Long.toHexString is unpadded lowercase, so 0x00 becomes "0" and 0xC3 becomes "c3";
			// the comparisons below depend on both.
			String sw1 = Long.toHexString(responseAPDU.getSW1() & 0xffffffffL);
			String sw2 = Long.toHexString(responseAPDU.getSW2() & 0xffffffffL);

			// The card is released before the status is interpreted, so every mapped result leaves
			// it disconnected.
			card.disconnect(true);
			
			// Wert 0: Rückgabe 0x9000
			if(sw1.matches("90") && (sw2.matches("00") || sw2.matches("0"))) {
				return 0;
			}
			
			// Wert 99: Rückgabe 0x6982
			if(sw1.matches("69") && sw2.matches("82")) {
				
				return 99;
			}
			
			// Wert 9: Rückgabe 0x6983 -> PIN blockiert
			if(sw1.matches("69") && sw2.matches("83")) {
				
				return 9;
			}
			
			// Wert 3: Rückgabe 0x63C3 -> Die PIN hat noch 3 Versuche bis zur Blockade
			if(sw1.matches("63") && sw2.matches("c3")) {
				
				return 3;
			}
			
			// Wert 2: Rückgabe 0x63C2 -> Die PIN hat noch 2 Versuche bis zur Blockade
			if(sw1.matches("63") && sw2.matches("c2")) {
				
				return 2;
			}
			
			//  Wert 1: Rückgabe 0x63C1 -> Die PIN hat noch 1 Versuch bis zur Blockade
			if(sw1.matches("63") && sw2.matches("c1")) {
				
				return 1;
			}
			
			return -1;
			
		} catch (CardException e) {
			LOGGER.log(Level.SEVERE, "Pin Status: CardException", e);
		}
		
		return -1;

	}
	
	/**
	 * True only for status 9000. matches with a plain pattern is whole-string equality here, and
	 * "0" covers the unpadded 0x00.
	 */
	public static boolean success(ResponseAPDU responseAPDU) {

		// sw1 = 90 und sw2 = 00 entspricht 9000
		String sw1 = Long.toHexString(responseAPDU.getSW1() & 0xffffffffL);
		String sw2 = Long.toHexString(responseAPDU.getSW2() & 0xffffffffL);
		
		if(sw1.matches("90") && (sw2.matches("00") || sw2.matches("0"))) {
			return true;
		}
				
		return false;
	}
}
