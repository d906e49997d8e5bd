module OVDS {
    // Import built-in modules
    requires java.smartcardio;
    requires java.desktop;
    requires java.net.http;
    requires java.logging;
    // Import 3rd party modules
    requires org.json;
    requires org.apache.commons.text;
    requires org.apache.commons.lang3;
}
