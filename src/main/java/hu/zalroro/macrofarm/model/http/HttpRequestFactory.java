/*
 * Collects request settings in fields and turns them into a new HttpRequest on each makeRequest
 * call, so one factory can make many requests. The entity, parameter list and header array are
 * passed by reference, so every request made keeps using those same objects. A URI must be set
 * before makeRequest, because the HttpRequest constructor builds its URI from it.
 */
package hu.zalroro.macrofarm.model.http;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;

public class HttpRequestFactory {

    private URI mURI;
    private String mMethod;
    private HttpEntity mEntity;
    private List<NameValuePair> mParameters;
    private UsernamePasswordCredentials mUsernamePasswordCredentials;
    /**
     * When set, these replace all headers of each new request instead of being added.
     */
    private Header[] mHeaders;

    public void setURI(URI URI) {
        mURI = URI;
    }

    public void setMethod(String method) {
        mMethod = method;
    }


    public void setEntity(HttpEntity entity) {
        mEntity = entity;
    }

    public void setEntity(String string) throws UnsupportedEncodingException {
        mEntity = new StringEntity(string, "utf8");
    }

    public void setEntity(List<NameValuePair> nameValuePairs) throws UnsupportedEncodingException {
        mEntity = new UrlEncodedFormEntity(nameValuePairs, "utf8");
    }


    public void setParameters(List<NameValuePair> parameters) {
        mParameters = parameters;
    }


    public void setHttpAuthData(UsernamePasswordCredentials usernamePasswordCredentials) {
        mUsernamePasswordCredentials = usernamePasswordCredentials;
    }

	/*
    * UsernamePasswordCredentials as String the String should be "login:password"
    */

    public void setHttpAuthData(String authString) {
        mUsernamePasswordCredentials = new UsernamePasswordCredentials(authString);
    }

    public void setHttpAuthData(String username, String password) {
        mUsernamePasswordCredentials = new UsernamePasswordCredentials(username, password);
    }

    public void setHeaders(Header[] headers) {
        mHeaders = headers;
    }


    /**
     * The constructor sets URI and method first, so parameters applied below find a base URI to
     * append to. Unset optional parts are skipped and leave the request's own defaults.
     */
    public HttpRequest makeRequest() {

        HttpRequest request = new HttpRequest(mURI, mMethod);

        if (mEntity != null) {
            request.setEntity(mEntity);
        }

        // Parameters are stored as a URI query, not as a body, even for POST.
        if (mParameters != null) {
            request.setParameters(mParameters);
        }

        if (mUsernamePasswordCredentials != null) {
            request.setHttpAuthData(mUsernamePasswordCredentials);
        }

        if (mHeaders != null) {
            request.setHeaders(mHeaders);
        }

        return request;
    }
}
