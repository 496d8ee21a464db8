/*
 * An IOException subtype that HttpPersistence.persist throws when getting, reading or closing the
 * response stream fails. It keeps only the wrapped exception's message.
 */
package hu.zalroro.macrofarm.model.http;

import java.io.IOException;

public class HttpStreamReadIOException extends IOException {

    private static final long serialVersionUID = -3290645394155867618L;

    public HttpStreamReadIOException(String message) {
        super(message);
    }

    public HttpStreamReadIOException() {
        super();
    }

}
