/*
 * Builds a JSON-RPC 2.0 request holding a method name, an id and named parameters, and runs it
 * over a single HttpClient POST. execute serializes the envelope with Jackson, sends it, and
 * parses the reply into a JsonRpcResponseEnvelope of the requested result type. It also keeps the
 * reply's Set-Cookie values, and turns a server error into JsonRpcException and a parse failure
 * into JSONException. Set the parameters before execute, and call execute only once per instance,
 * because the HttpClient holds one connection.
 */
package hu.zalroro.corelibrary.jsonrpc;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.core.io.SerializedString;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import hu.zalroro.corelibrary.http.HttpClient;
import hu.zalroro.corelibrary.support.StreamHelper;
import hu.zalroro.corelibrary.support.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.List;

import org.json.JSONException;

@SuppressWarnings("unused")
public class JsonRpcRequest {
	/**
	 * This counter is static, so ids increase across all requests in the process.
	 */
	private static long mId;
	private JsonRpcRequestEnvelope mJsonRpcRequestEnvelope;
	private HttpClient mHttpClient;
	private boolean mDebugging = true;
	/**
	 * Holds the Set-Cookie values of the last reply, or null until execute gets that far; if there
	 * were several, GetCookies keeps only the last one.
	 */
	private List<String> headers;

	public static final int DEFAULT_SOCKET_TIMEOUT_IN_MILLIS = 30000;
	public static final int DEFAULT_CONNECTION_TIMEOUT_IN_MILLIS = 30000;
	public static final boolean DEFAULT_ALLOW_NOT_TRUSTED_CERT = true;
	
	public JsonRpcRequest(URI location, String methodName) throws IOException {
		this(location,methodName, DEFAULT_ALLOW_NOT_TRUSTED_CERT);
	}

	public JsonRpcRequest(URI location, String methodName, boolean allowNotTrustedCerts) throws IOException {
		mHttpClient = new HttpClient(location.toString(), allowNotTrustedCerts);
		mJsonRpcRequestEnvelope = new JsonRpcRequestEnvelope();
		mJsonRpcRequestEnvelope.method = methodName;
		// The pre-increment makes the first request's id 1 and the next one 2.
		mJsonRpcRequestEnvelope.id = ++mId;
	}
	
	public JsonRpcRequest setParameter(String key, Object o) {
		// The params map is a HashMap, so setting the same key again replaces the earlier value.
		mJsonRpcRequestEnvelope.params.put(key, o);
		return this;
	}
	
	public JsonRpcRequest setParameter(String key, Number value) {
		mJsonRpcRequestEnvelope.params.put(key, value);
		return this;
	}

	public void setDebugMode(boolean to) {
		mDebugging = to;
	}

	public <T> T execute(Class<T> resultType) throws JsonRpcException, IOException, JSONException {
		// The cast picks the Type overload, which does the actual work.
		return execute((Type)resultType);
	}
	
	@SuppressWarnings("unchecked")
    public List<String> GetHeaders() {
	    return headers;
    }

    public <T> T execute(Type resultType) throws JsonRpcException, IOException, JSONException {
		JsonRpcResponseEnvelope<T> response;
		try {
            // The escape table is empty, so Jackson has no built-in code for any character and
            // hands the characters of string values to getEscapeSequence, which escapes each one
            // alone through StringHelper.
            ObjectMapper objectMapper = new ObjectMapper(new JsonFactory()
                    .setCharacterEscapes(new CharacterEscapes() {
                        public int[] getEscapeCodesForAscii() {
                            return new int[0];
                        }
                        public SerializableString getEscapeSequence(int i)
                        {
                            return new SerializedString(StringHelper.escapeJavaStyleString(Character.valueOf((char) i).toString(), true));
                        }
                    }));
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            String enc = objectMapper.writeValueAsString(mJsonRpcRequestEnvelope);
			mHttpClient.setOutboundMessage(enc);
		    // A null stream means the status was not 200, because the encoded envelope is never
		    // empty.
		    InputStream stream = mHttpClient.execute();
		    // Any status other than 200 gives no stream, which is a null reply.
		    if (stream == null) {
		        throw new JSONException("JsonRPC reply is missing");
		    }
            TypeFactory resultTypeFactory = TypeFactory.defaultInstance();
            JavaType type = resultTypeFactory.constructType(resultType);
            // In debug mode the whole body is read into a String before parsing; otherwise Jackson
            // reads the stream directly, and both paths parse it the same way.
            if (mDebugging) {
                String content = StreamHelper.streamToString(stream, "UTF-8");
                response = objectMapper.readValue(content,
                        resultTypeFactory.constructParametricType(JsonRpcResponseEnvelope.class, type)
                );
            }
            else {
                response = objectMapper.readValue(stream,
                        resultTypeFactory.constructParametricType(JsonRpcResponseEnvelope.class, type)
                );
            }
		    // This must run before finishedConn, since GetCookies reads the connection's header
		    // fields.
		    headers = this.mHttpClient.GetCookies();
		    mHttpClient.finishedConn();
			if (response == null) {
				throw new JSONException("JsonRPC result parsed as null");
			}
			// An error object takes precedence over any result value.
			if (response.error != null) {
				throw new JsonRpcException(response.error.message, response.error.code);
			}

			// A null result fails only for primitive types: execute(int.class) with "result":null
			// throws here, while execute(String.class) returns null.
			if (response.result == null && type.isPrimitive()) {
				throw new JSONException("JsonRPC result field parsed as null");
			}

			return response.result;
		} catch (JsonParseException e) {
			throw new JSONException(e.getMessage());
		} catch (JsonMappingException e) {
			throw new JSONException(e.getMessage());
		}
		
	}


}
