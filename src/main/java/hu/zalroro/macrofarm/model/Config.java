package hu.zalroro.macrofarm.model;

import java.net.URI;

public class Config {
    /**
     * URI.create throws at class initialization if this string is not a valid URI.
     */
    public final static URI WEBSERVICE_URL =
            URI.create("https://www.agroportal.example/webservice.php");
}
