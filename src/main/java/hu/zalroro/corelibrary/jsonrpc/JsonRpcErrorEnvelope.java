/*
 * Holds the error object of a JSON-RPC reply, ignoring any unknown fields.
 */
package hu.zalroro.corelibrary.jsonrpc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class JsonRpcErrorEnvelope {
	public int code;
	public String message;
}
