/*
 * An IOException subtype for failures after the connection is made, so callers can tell them apart
 * from connect failures such as a refused port.
 */
package org.cytato.common.gxhttp.reference;

import java.io.IOException;

/**
 * A failure after the connection is made, such as no response status received: the server may
 * still have processed the request.
 */
public class GXResponseException extends IOException {

	private static final long serialVersionUID = 1L;

	public GXResponseException(String message, Throwable cause) {
		super(message, cause);
	}
}
