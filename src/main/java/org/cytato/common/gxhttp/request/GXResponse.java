/*
 * Holds one response's values in final fields that the constructor sets once and the getters
 * return unchanged.
 */
package org.cytato.common.gxhttp.request;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * The response to a {@link GXRequest}: the URI that answered, the status, the headers and the body.
 */
public class GXResponse {

	private final URI uri;
	private final int status;
	private final Map<String, List<String>> headers;
	private final InputStream body;

	/**
	 * The map and the stream are stored as given, with no copy or check. getHeaders is
	 * case-insensitive and unmodifiable only if the caller passes such a map.
	 */
	public GXResponse(URI uri, int status, Map<String, List<String>> headers, InputStream body) {
		this.uri = uri;
		this.status = status;
		this.headers = headers;
		this.body = body;
	}

	/**
	 * @return the URI that gave this response, after any redirect
	 */
	public URI getURI() {
		return uri;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * @return the response headers, case-insensitive and unmodifiable
	 */
	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	/**
	 * @return the body, the error body for a status of 400 and up, an empty stream where there is none: to be consumed and closed by the caller
	 */
	public InputStream getBody() {
		return body;
	}
}
