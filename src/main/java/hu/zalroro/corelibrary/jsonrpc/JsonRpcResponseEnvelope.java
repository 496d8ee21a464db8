/*
 * Reply that Jackson parses, with result typed as T; unknown fields are ignored, and jsonrpc and
 * id are marked required.
 */
package hu.zalroro.corelibrary.jsonrpc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
class JsonRpcResponseEnvelope<T> {

	@JsonProperty(required = true)
	public String jsonrpc = "2.0";

	@JsonProperty(required = true)
	public Long id;

	@JsonProperty(required = false)
	public T result;

	@JsonProperty(required = false)
	public JsonRpcErrorEnvelope error;
}
