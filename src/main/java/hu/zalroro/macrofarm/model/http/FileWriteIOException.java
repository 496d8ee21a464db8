/*
 * An IOException subtype that HttpPersistence.persist throws when the local temp file cannot be
 * opened, written, closed or renamed, which separates disk failures from network read failures.
 */
package hu.zalroro.macrofarm.model.http;

import java.io.IOException;

public class FileWriteIOException extends IOException {

    private static final long serialVersionUID = 2137160011357753850L;

    public FileWriteIOException(String message) {
        super(message);
    }

    public FileWriteIOException() {
        super();
    }
}
