/*
 * Reads a whole byte stream into a string, decoding it with the named charset in chunks of up to
 * 1024 characters.
 */
package hu.zalroro.corelibrary.support;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class StreamHelper
{

    public static String streamToString(InputStream is, String charsetName) throws IOException
    {
        final int BUFFER_SIZE = 1024;
        final Writer writer = new StringWriter();
        final char[] buffer = new char[BUFFER_SIZE];

        try
        {
            Reader reader = new BufferedReader(new InputStreamReader(is, charsetName));
            int readChars;

            while ((readChars = reader.read(buffer)) != -1)
            {
                writer.write(buffer, 0, readChars);
            }
        } finally
        {
            // The caller's stream is closed even when reading throws; an unknown charset name
            // fails before any reading, yet the stream is still closed.
            is.close();
        }

        return writer.toString();
    }
}
