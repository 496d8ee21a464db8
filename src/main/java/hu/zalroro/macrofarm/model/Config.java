package hu.zalroro.macrofarm.model;

import java.net.URI;

public class Config {
    /**
     * The System property macrofarm.webservice, when set, replaces the URL written here.
     * URI.create throws at class initialization if this string is not a valid URI.
     */
    public final static URI WEBSERVICE_URL =
            URI.create(System.getProperty("macrofarm.webservice", "https://www.agroportal.example/webservice.php"));
}
