/*
 * Request body that Jackson serializes: version "2.0", method, id, and a parameter map that starts
 * empty.
 */
package hu.zalroro.corelibrary.jsonrpc;

import java.util.HashMap;
import java.util.Map;

class JsonRpcRequestEnvelope {
	public String jsonrpc;
	public String method;
	public long id;
	public Map<String, Object> params;
	
	public JsonRpcRequestEnvelope() {
		jsonrpc = "2.0";
		params = new HashMap<>();
	}
}
