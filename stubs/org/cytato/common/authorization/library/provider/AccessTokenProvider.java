/*
 * Stand-in for the authorization library's AccessTokenProvider, which no registry serves. It holds
 * the access token of the current thread, which GXRequest sends as
 * "Authorization: Bearer ...".
 */
package org.cytato.common.authorization.library.provider;

public class AccessTokenProvider {

	public static final AccessTokenProvider instance = new AccessTokenProvider();

	private final ThreadLocal<String> token = new ThreadLocal<>();

	/**
	 * @return the token of the current thread, or null
	 */
	public String get() {
		return token.get();
	}

	/**
	 * @param token the token of the current thread; null takes it away
	 */
	public void set(String token) {
		this.token.set(token);
	}
}
