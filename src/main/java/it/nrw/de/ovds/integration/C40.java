package it.nrw.de.ovds.integration;

import java.io.ByteArrayOutputStream;
import java.util.HexFormat;

/**
 * C40-Codierung nach der ICAO-Spezifikation für sichtbare digitale Siegel (Visa).
 */
public class C40 {

    /**
     * Codiert den Text in C40 und liefert die Bytes als Hex-String.
     * Je drei Zeichen ergeben zwei Bytes; bleiben zwei Zeichen übrig, wird mit 0 (Shift 1)
     * aufgefüllt, bleibt ein Zeichen übrig, folgt auf 0xFE dessen ASCII-Code + 1.
     *
     * @param text Text aus Leerzeichen, '&lt;', Ziffern und Großbuchstaben
     * @return C40-Codierung als Hex-String
     * @throws IllegalArgumentException bei einem Zeichen außerhalb des C40-Zeichensatzes
     */
    public static String encodeC40Visa(String text) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int i = 0;
        for (; i + 1 < text.length(); i += 3) {
            int c1 = c40Value(text.charAt(i));
            int c2 = c40Value(text.charAt(i + 1));
            int c3 = i + 2 < text.length() ? c40Value(text.charAt(i + 2)) : 0;
            int u16 = 1600 * c1 + 40 * c2 + c3 + 1;
            output.write(u16 >> 8);
            output.write(u16 & 0xFF);
        }
        if (i < text.length()) {
            char last = text.charAt(i);
            c40Value(last);
            output.write(0xFE);
            output.write(last + 1);
        }
        return HexFormat.of().formatHex(output.toByteArray());
    }

    private static int c40Value(char c) {
        if (c == ' ' || c == '<') {
            return 3;
        } else if (c >= '0' && c <= '9') {
            return c - '0' + 4;
        } else if (c >= 'A' && c <= 'Z') {
            return c - 'A' + 14;
        }
        throw new IllegalArgumentException(String.format("Zeichen '%s' ist in C40 nicht darstellbar.", c));
    }
}
