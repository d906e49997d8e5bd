/*
 * Stand-in für den Kartenleser (REINER SCT) mit eingesteckter Siegelkarte (SealD-Trust Card
 * 4.4 multi). Kein Teil des Programms: ein javax.smartcardio-Provider, der von außen eingesteckt
 * wird (siehe README) und die APDUs beantwortet, die SealDTrustCard_4_4_Multi sendet. Schlüssel,
 * Zertifikat und PIN der Karte liegen in stubs/data.
 */
package stubs.card;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public class CardProvider extends Provider {

    private static final long serialVersionUID = 1L;
    /** Typ für die Systemeigenschaft javax.smartcardio.TerminalFactory.DefaultType */
    public static final String TYPE = "StandIn";
    private static final Path DATA = Path.of("stubs", "data");
    private static final byte[] ATR_BYTES = HexFormat.of().parseHex("3BD218008131FE58C90411");
    private static final byte[] APPLICATION = HexFormat.of().parseHex("D27600006601");
    private static final int CERTIFICATE_FILE = 0x0201;
    private static final int FILE_SIZE = 3584;
    private static final int SW_OK = 0x9000;

    // Zustand der Karte, solange der Stand-in lebt
    private static PrivateKey key;
    private static byte[] certificateFile;
    private static byte[] pin;
    private static int tries = 3;
    private static boolean verified;

    public CardProvider() {
        super("OVDSCardStandIn", "1.0", "Stand-in für Kartenleser und Siegelkarte");
        put("TerminalFactory." + TYPE, Factory.class.getName());
    }

    public static class Factory extends TerminalFactorySpi {
        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new CardTerminals() {
                @Override
                public List<CardTerminal> list(State state) {
                    // Ignores state and lists the single terminal for every state, whereas
                    // javax.smartcardio's CardTerminals.list returns only the terminals in the
                    // given state.
                    return List.of(new Terminal());
                }

                @Override
                public boolean waitForChange(long timeout) {
                    // Returns false at once, instead of waiting up to the timeout for a card or
                    // terminal change as javax.smartcardio does.
                    return false;
                }
            };
        }
    }

    static class Terminal extends CardTerminal {
        @Override
        public String getName() {
            return "REINER SCT cyberJack (Stand-in)";
        }

        @Override
        public Card connect(String protocol) throws CardException {
            if (!"T=1".equals(protocol) && !"*".equals(protocol)) {
                throw new CardException("Protokoll wird nicht unterstützt: " + protocol);
            }
            load();
            return new SealCard();
        }

        @Override
        public boolean isCardPresent() {
            return true;
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            return true;
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            // Returns false at once, as after an expired timeout, while the library's method
            // blocks until the card is removed or the timeout expires.
            return false;
        }
    }

    static class SealCard extends Card {
        private int selectedFile;

        private final CardChannel channel = new CardChannel() {
            @Override
            public Card getCard() {
                return SealCard.this;
            }

            @Override
            public int getChannelNumber() {
                return 0;
            }

            @Override
            public ResponseAPDU transmit(CommandAPDU command) {
                return process(command);
            }

            @Override
            public int transmit(ByteBuffer command, ByteBuffer response) {
                // Only the CommandAPDU variant answers here; in javax.smartcardio the buffer
                // variant transmits as well.
                throw new UnsupportedOperationException();
            }

            @Override
            public void close() {
                throw new IllegalStateException("Der Basiskanal kann nicht geschlossen werden.");
            }
        };

        @Override
        public ATR getATR() {
            return new ATR(ATR_BYTES);
        }

        @Override
        public String getProtocol() {
            return "T=1";
        }

        @Override
        public CardChannel getBasicChannel() {
            return channel;
        }

        @Override
        public CardChannel openLogicalChannel() {
            throw new UnsupportedOperationException();
        }

        /**
         * Empty: no exclusive access is taken, unlike Card.beginExclusive in javax.smartcardio.
         */
        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) {
            throw new UnsupportedOperationException();
        }

        /**
         * Ignores reset and leaves the channel usable, whereas after a javax.smartcardio card is
         * disconnected, its channels throw IllegalStateException on transmit.
         */
        @Override
        public void disconnect(boolean reset) {
        }

        private ResponseAPDU process(CommandAPDU command) {
            synchronized (CardProvider.class) {
                int p1p2 = command.getP1() << 8 | command.getP2();
                byte[] data = command.getData();
                switch (command.getINS()) {
                    case 0xA4: // SELECT
                        if (command.getP1() == 0x04 && Arrays.equals(data, APPLICATION)) {
                            return response(SW_OK);
                        }
                        if (command.getP1() == 0x00 && data.length == 2) {
                            selectedFile = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
                            if (selectedFile == 0x0103 || selectedFile == CERTIFICATE_FILE) {
                                return response(SW_OK);
                            }
                        }
                        return response(0x6A82);
                    case 0x22: // MSE
                        return response(p1p2 == 0xF321 ? SW_OK : 0x6A86);
                    case 0xB0: // READ BINARY
                        if (selectedFile != CERTIFICATE_FILE) {
                            return response(0x6986);
                        }
                        if (p1p2 >= FILE_SIZE) {
                            return response(0x6B00);
                        }
                        return response(SW_OK, Arrays.copyOfRange(certificateFile, p1p2, Math.min(FILE_SIZE, p1p2 + command.getNe())));
                    case 0x20: // VERIFY
                        return p1p2 == 0x0087 ? verify(data) : response(0x6A88);
                    case 0x2A: // PSO COMPUTE DIGITAL SIGNATURE
                        if (p1p2 != 0x9E9A) {
                            return response(0x6A86);
                        }
                        return verified ? sign(data) : response(0x6982);
                    default:
                        return response(0x6D00);
                }
            }
        }
    }

    private static ResponseAPDU verify(byte[] data) {
        if (tries == 0) {
            return response(0x6983);
        }
        if (data.length == 0) {
            return response(verified ? SW_OK : 0x63C0 | tries);
        }
        if (Arrays.equals(data, pin)) {
            tries = 3;
            verified = true;
            return response(SW_OK);
        }
        tries--;
        return response(tries == 0 ? 0x6983 : 0x63C0 | tries);
    }

    private static ResponseAPDU sign(byte[] hash) {
        try {
            Signature signature = Signature.getInstance("NONEwithECDSAinP1363Format");
            signature.initSign(key);
            signature.update(hash);
            return response(SW_OK, signature.sign());
        } catch (GeneralSecurityException e) {
            return response(0x6F00);
        }
    }

    private static ResponseAPDU response(int statusWord, byte... data) {
        byte[] bytes = Arrays.copyOf(data, data.length + 2);
        bytes[data.length] = (byte) (statusWord >> 8);
        bytes[data.length + 1] = (byte) statusWord;
        return new ResponseAPDU(bytes);
    }

    /** Liest Schlüssel, Zertifikat (DER, mit Nullen auf 3584 Bytes aufgefüllt) und PIN der Karte. */
    private static synchronized void load() throws CardException {
        if (key != null) {
            return;
        }
        try (InputStream keyStoreIn = Files.newInputStream(DATA.resolve("card.p12"));
                InputStream propertiesIn = Files.newInputStream(DATA.resolve("card.properties"))) {
            char[] password = "standin".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(keyStoreIn, password);
            Properties properties = new Properties();
            properties.load(propertiesIn);
            certificateFile = Arrays.copyOf(keyStore.getCertificate("card").getEncoded(), FILE_SIZE);
            pin = properties.getProperty("pin").getBytes(StandardCharsets.US_ASCII);
            key = (PrivateKey) keyStore.getKey("card", password);
        } catch (IOException | GeneralSecurityException e) {
            throw new CardException("Karten-Stand-in konnte nicht geladen werden.", e);
        }
    }
}
