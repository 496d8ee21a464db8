/*
 * An Apache HttpClient request whose method is any settable string, so one class serves GET, POST
 * and the others. It keeps the base URI apart from the query parameters and rebuilds the effective
 * URI, with the encoded parameters appended, each time either one changes. String and form
 * entities are encoded as UTF-8, and credentials are only stored for callers to read back. Builder
 * wraps one instance and returns that same instance from build.
 */
package hu.zalroro.macrofarm.model.http;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;

public class HttpRequest extends HttpEntityEnclosingRequestBase {

    /**
     * Names for setMethod; getMethod returns whatever string was set, with no check against these.
     */
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_HEAD = "HEAD";
    public static final String METHOD_OPTIONS = "OPTIONS";
    public static final String METHOD_TRACE = "TRACE";

    private String mMethod;
    private UsernamePasswordCredentials mHttpAuthCredentials;
    /**
     * The base URI without parameters; the URI seen through getURI is the one rebuilt by setupURI.
     */
    private URI mUri;
    List<NameValuePair> mParameters;


    /**
     * Leaves the URI unset, so setURI must come before setParameters, because setupURI calls
     * mUri.toString().
     */
    public HttpRequest() {

    }

    public HttpRequest(URI uri, String method) {
        mUri = uri;
        mMethod = method;

        // Goes through the override, so any parameters are applied the same way as in later calls.
        setURI(mUri);
    }


    @Override
    public void setURI(URI uri) {
        mUri = uri;
        setupURI();
    }


    public void setMethod(String method) {
        mMethod = method;
    }

    /**
     * HttpClient takes the method from here; it is null if none was set.
     */
    @Override
    public String getMethod() {
        return mMethod;
    }

    public void setEntity(String string) throws UnsupportedEncodingException {

        setEntity(new StringEntity(string, "utf8"));
    }



    public void setEntity(List<NameValuePair> nameValuePairs) throws UnsupportedEncodingException {

        setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf8"));
    }


    public void setParameters(List<NameValuePair> parameters) {
        mParameters = parameters;
        setupURI();
    }

    /**
     * Example: base "/list" with parameters q="a b" and p="1" becomes "/list?q=a%20b&p=1". A null
     * or empty list leaves the base URI unchanged.
     */
    private void setupURI() {

        StringBuilder sb = new StringBuilder(mUri.toString());
        boolean first = true;

        if (mParameters != null && mParameters.size() > 0) {

            for (NameValuePair parameter : mParameters) {

                if (first) {
                    sb.append('?');
                    first = false;
                } else {
                    sb.append('&');
                }

                // UTF-8 encoded, so a space, '&', '=' or accented letter stays in its own parameter
                sb.append(Uri.encode(parameter.getName()));
                sb.append('=');
                sb.append(Uri.encode(parameter.getValue()));
            }
        }
        // URI.create throws IllegalArgumentException for bad syntax; encoding the names and values
        // keeps the parameters from causing it.
        super.setURI(URI.create(sb.toString()));
    }

    public void setHttpAuthData(UsernamePasswordCredentials usernamePasswordCredentials) {
        mHttpAuthCredentials = usernamePasswordCredentials;
    }

    public void setHttpAuthData(String authString) {
        mHttpAuthCredentials = new UsernamePasswordCredentials(authString);
    }

    public void setHttpAuthData(String username, String password) {
        mHttpAuthCredentials = new UsernamePasswordCredentials(username, password);
    }

    /**
     * Credentials are only stored here; nothing in this class attaches them to the request.
     */
    public UsernamePasswordCredentials getHttpAuthData() {
        return mHttpAuthCredentials;
    }

    /**
     * Each setter changes the single request and returns the builder. build hands back that same
     * object, so using the builder after build changes the request already returned.
     */
    public static class Builder {

        private HttpRequest mRequest;


        /**
         * Same precondition as the no-argument request: set a URI before parameters.
         */
        public Builder() {
            mRequest = new HttpRequest();
        }

        public Builder(URI uri, String method) {
            mRequest = new HttpRequest(uri, method);
        }


        public Builder setURI(URI uri) {
            mRequest.setURI(uri);
            return this;
        }

        public Builder setMethod(String method) {
            mRequest.setMethod(method);
            return this;
        }

        public Builder setParameters(List<NameValuePair> parameters) {
            mRequest.setParameters(parameters);
            return this;
        }

        public Builder setEntity(String string) throws UnsupportedEncodingException {
            mRequest.setEntity(new StringEntity(string, "utf8"));
            return this;
        }

        /**
         * Takes an entity as it is, with no UTF-8 wrapping.
         */
        public Builder setEntity(HttpEntity entity) {
            mRequest.setEntity(entity);
            return this;
        }


        public Builder setEntity(List<NameValuePair> nameValuePairs) throws UnsupportedEncodingException {
            mRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf8"));
            return this;
        }


        public Builder addHeader(Header header) {
            mRequest.addHeader(header);
            return this;
        }

        public Builder addHeader(String name, String value) {
            mRequest.addHeader(name, value);
            return this;
        }

        public Builder setHeader(String name, String value) {
            mRequest.setHeader(name, value);
            return this;
        }


        public Builder setHeader(Header header) {
            mRequest.setHeader(header);
            return this;
        }


        public Builder setHeaders(Header[] headers) {
            mRequest.setHeaders(headers);
            return this;
        }


        public Builder setHttpAuthData(UsernamePasswordCredentials httpAuthCredentials) {
            mRequest.setHttpAuthData(httpAuthCredentials);
            return this;
        }

		/*
         * UsernamePasswordCredentials as String the String should be "login:password"
		 */
        public Builder setHttpAuthData(String authString) {
            mRequest.setHttpAuthData(authString);
            return this;
        }

        public Builder setHttpAuthData(String username, String password) {
            mRequest.setHttpAuthData(username, password);
            return this;
        }


        public HttpRequest build() {
            return mRequest;
        }

    }

}
