/*
 * Carries a JSON-RPC server error, with the server's message as the exception message and its
 * numeric code readable through getErrorCode.
 */
package hu.zalroro.corelibrary.jsonrpc;

@SuppressWarnings("WeakerAccess")
public class JsonRpcException extends Exception {
	private static final long serialVersionUID = 4085442369227396202L;
	private int mErrorCode;
	
	public JsonRpcException(String raw, int code) {
		super(raw);
		mErrorCode = code;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
}
