/*
 * Sends one remote method call as XML over HTTP and reads the reply into a bean class chosen by
 * the caller. A constructor builds the HTTP client for the URI and an envelope holding the method
 * name and an id from a counter shared by all instances. setParameters fills the envelope's map.
 * execute then serializes the envelope with the Simple XML Persister, hands the text to the
 * client, and deserializes the returned stream. Parameters have to be set before execute, because
 * the envelope is serialized only at that point.
 */
package hu.zalroro.corelibrary.xml;

import android.util.Log;

import hu.zalroro.corelibrary.http.HttpClient;
import hu.zalroro.corelibrary.support.StreamHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class XmlRequest {
    public static final boolean DEFAULT_ALLOW_NOT_TRUSTED_CERT = false;

    HttpClient mHttpClient;
    XmlEnvelope mXmlWrapper;
    /**
     * Static and pre-incremented in the constructor, so the first request in the process gets id
     * 1, the next 2, and so on across every instance.
     */
    static long mId = 0;

    /**
     * Starts as true, so responses are read whole and logged unless setDebugMode(false) is called
     * before execute.
     */
    Boolean mDebugging = true;

    public XmlRequest(URI uri, String method) throws IOException {
        this(uri, method, DEFAULT_ALLOW_NOT_TRUSTED_CERT);
    }

    public XmlRequest(URI uri, String method, Boolean allowNotTrustedCert) throws IOException
    {
        mHttpClient = new HttpClient(uri.toString(), allowNotTrustedCert);
        mXmlWrapper = new XmlEnvelope();
        mXmlWrapper.method = method;
        mXmlWrapper.id= ++mId;
    }

    /**
     * A repeated name replaces the earlier value, as with any Map.put.
     */
    public void setParameters(String paramsName, Object paramsValue) {
        mXmlWrapper.params.put(paramsName, paramsValue);
    }

    public void setDebugMode(boolean isDebug){ mDebugging = isDebug; }

    public <T> T execute(Class<T> returnBean) throws Exception {
        Serializer serializer = new Persister();

        // Keeps the written bytes, so toString returns the serialized envelope as text, decoded
        // from the UTF-8 the serializer writes.
        OutputStream out = new OutputStream() {
            private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            @Override
            public void write(int b) throws IOException {
                this.bytes.write(b);
            }

            @Override
            public String toString(){
                return new String(this.bytes.toByteArray(), Charset.forName("UTF-8"));
            }
        };

        serializer.write(mXmlWrapper,out);

        mHttpClient.setOutboundMessage(out.toString());
        InputStream in = mHttpClient.execute();

        T newReturnBean = null;
        // Debug mode reads the whole response into a string so it can be logged, then parses that
        // string; otherwise the stream is parsed directly without buffering.
        if (mDebugging){
            String response = StreamHelper.streamToString(in, "UTF-8");
            Log.d("Recieved XML Response: ",response);
            // The stream is used up by the logging, so the logged text is read.
            newReturnBean = serializer.read(returnBean, response);
        } else {
            newReturnBean = serializer.read(returnBean, in);
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        serializer.write(newReturnBean, outputStream);

        return newReturnBean;
    }
}
