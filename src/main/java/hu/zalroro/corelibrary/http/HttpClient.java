package hu.zalroro.corelibrary.http;

import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Each instance opens one connection and sends one POST request. Cookies go into the static store,
 * which every instance shares, each kept for the host that set it.
 */
public class HttpClient {

    private static final int CONN_TIMEOUT_MSEC = 30000; //30sec
    private static final int READ_TIMEOUT_MSEC = 30000; //30sec
    static final String COOKIES_HEADER = "Set-Cookie";
    /**
     * Shared by all instances and by SetCookies, so cookies saved from one response are sent with
     * later requests from any instance to the same host and path, until they expire.
     */
    static CookieManager msCookieManager = new CookieManager();
    URL mUrl;
    String mOutputMessage;
    HttpURLConnection mUrlConnection;
    boolean mAllowNotTrustedCertificates;

    /**
     * The connection opens here and not in execute. A malformed URL throws here as an IOException.
     * If TLS setup fails, the stack trace is printed and mUrlConnection stays null.
     */
    public HttpClient(String url, boolean allowNotTrusted) throws IOException {
        mUrl = new URL(url);
        mAllowNotTrustedCertificates = allowNotTrusted;
        // permitAll lifts the calling thread's StrictMode policy, so network I/O on that thread is
        // not reported or blocked.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            StrictMode.ThreadPolicy policy = new
                    StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        try {
            mUrlConnection = getConType();
            mUrlConnection.setDoOutput(true);
            mUrlConnection.setRequestMethod("POST");
            mUrlConnection.setReadTimeout(READ_TIMEOUT_MSEC);
            mUrlConnection.setConnectTimeout(CONN_TIMEOUT_MSEC);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
    }

    /**
     * The scheme check ignores case, so "HTTPS" also gets the HTTPS branch. Every other scheme
     * gets a plain connection.
     */
    private HttpURLConnection getConType() throws IOException, NoSuchAlgorithmException, KeyManagementException {
        HttpURLConnection newConn = null;
        if (mUrl.getProtocol().toLowerCase().equals("https")) {
            SSLContext sc = SSLContext.getInstance("TLS");

            if (mAllowNotTrustedCertificates) {
                newConn = setupCustomManagersConn(sc);
            } else {
                HttpsURLConnection tConn = (HttpsURLConnection) mUrl.openConnection();
                // The platform's default key and trust managers
                sc.init(null, null, null);
                tConn.setSSLSocketFactory(sc.getSocketFactory());
                newConn = tConn;
            }
        } else {
            newConn = (HttpURLConnection) mUrl.openConnection();
        }
        return newConn;
    }

    X509TrustManager easyTrustManager;
    /**
     * The trust manager is looked up on first use and then reused by the same instance.
     */
    private HttpsURLConnection setupCustomManagersConn(SSLContext sc)
            throws IOException, KeyManagementException {
        HttpsURLConnection tConn = (HttpsURLConnection)mUrl.openConnection();
        // Use the platform's default trust manager to validate certificate chains
        if (easyTrustManager == null) {
            easyTrustManager = defaultTrustManager();
        }

        sc.init(null, new TrustManager[] { easyTrustManager }, new SecureRandom());
        tConn.setSSLSocketFactory(sc.getSocketFactory());
        return tConn;
    }

    /**
     * Takes the first X509TrustManager from the platform default factory. A null KeyStore means
     * the system certificate store. Lookup failures come back wrapped as KeyManagementException,
     * so callers handle a single exception type.
     */
    private static X509TrustManager defaultTrustManager() throws KeyManagementException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
            throw new KeyManagementException("No X509TrustManager available");
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new KeyManagementException(e);
        }
    }

    /**
     * The connection is built in the constructor, so changing this later does not affect the
     * connection already open.
     */
    public void setAllowNotTrustedCerts(boolean allowNotTrusted) {
        mAllowNotTrustedCertificates = allowNotTrusted;
    }

    public void setOutboundMessage(String outboundMessage) {
        mOutputMessage = outboundMessage;
    }

    /**
     * Returns null without connecting when the message is null or empty. Also returns null for any
     * status other than 200. The caller still has to call finishedConn.
     */
    public InputStream execute() throws IOException {
        if (mOutputMessage != null && !mOutputMessage.isEmpty()) {
            OutputStreamWriter wr;
            InputStream is = null;
            mUrlConnection.setRequestProperty("Accept-Encoding", "");
            // Asks the server to close the connection after this response instead of keeping it
            // alive.
            mUrlConnection.setRequestProperty("Connection", "close");
            // The cookies of the shared store that match this URL's host, path and scheme go out as
            // one header, each in its toString form, joined by ";".
            List<String> cookies = msCookieManager.get(URI.create(mUrl.toString()),
                    new HashMap<String, List<String>>()).get("Cookie");
            if (cookies != null && cookies.size() > 0) {
                mUrlConnection.setRequestProperty("Cookie", TextUtils.join(";", cookies));
            }

            mUrlConnection.connect();
            if (mUrl != mUrlConnection.getURL()) {
                handleRedirect();
            } else {
                wr = new OutputStreamWriter(mUrlConnection.getOutputStream(), "UTF-8");
                wr.write(mOutputMessage);
                wr.flush();
                wr.close();

                // Cookies are saved only from a 200 response.
                int code = mUrlConnection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    is = mUrlConnection.getInputStream();
                    saveCookies();
                }
            }
            return is;
        } else
            return null;
    }

    private void handleRedirect() {
    }

    /**
     * Gives the Set-Cookie values of the last response, or null when there are none. When there
     * are several, only the last is kept: ["a=1","b=2"] gives ["b=2"].
     */
    public List<String> GetCookies() {
        List<String> l = mUrlConnection.getHeaderFields().get(COOKIES_HEADER);
        if (l != null && l.size() > 1) {
            List<String> t = new ArrayList<>();
            t.add(l.get(l.size() - 1));
            return t;
        } else return l;
    }

    /**
     * The Set-Cookie lines are stored for this URL: a cookie without a domain or path gets this
     * host and path, and one for another domain is refused. A malformed line is skipped.
     */
    private void saveCookies() throws IOException {
        msCookieManager.put(URI.create(mUrl.toString()), mUrlConnection.getHeaderFields());
    }

    public void finishedConn() {
        mUrlConnection.disconnect();
    }

    /**
     * Static, so it seeds the store for every instance, as Set-Cookie lines received from uri. A
     * null list is ignored.
     */
    public static void SetCookies(URI uri, List<String> cooks) throws IOException {
        if (cooks != null) {
            msCookieManager.put(uri, Collections.singletonMap(COOKIES_HEADER, cooks));
        }
    }
}
