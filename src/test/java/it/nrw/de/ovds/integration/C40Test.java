package it.nrw.de.ovds.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class C40Test {

    @Test
    void encodesGroupsAndRemainders() {
        // A=14, B=15, C=16: 1600*14 + 40*15 + 16 + 1 = 23017 = 0x59E9
        assertEquals("59e9", C40.encodeC40Visa("ABC"));
        // '<' zählt als Leerzeichen (3): 1600*14 + 40*3 + 3 + 1 = 22524 = 0x57FC
        assertEquals("57fc", C40.encodeC40Visa("A<<"));
        // zwei Zeichen übrig, mit 0 aufgefüllt: D=17, E=18 -> 27200 + 720 + 0 + 1 = 27921 = 0x6D11
        assertEquals("59e96d11", C40.encodeC40Visa("ABCDE"));
        // ein Zeichen übrig: 0xFE, dann ASCII 'D' (68) + 1 = 0x45
        assertEquals("59e9fe45", C40.encodeC40Visa("ABCD"));
        // Ziffern 4-13: 0=4, 0=4, 1=5 -> 6400 + 160 + 5 + 1 = 6566 = 0x19A6
        assertEquals("19a6", C40.encodeC40Visa("001"));
    }

    @Test
    void refusesCharactersOutsideC40() {
        assertThrows(IllegalArgumentException.class, () -> C40.encodeC40Visa("AB-"));
        assertThrows(IllegalArgumentException.class, () -> C40.encodeC40Visa("ABCd"));
    }
}
