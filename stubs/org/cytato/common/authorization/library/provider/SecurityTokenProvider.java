/*
 * Stand-in for the authorization library's SecurityTokenProvider, which no registry serves. It holds
 * the security token of the current thread, which GXRequest sends as
 * the "cytato-token" header.
 */
package org.cytato.common.authorization.library.provider;

public class SecurityTokenProvider {

	public static final SecurityTokenProvider instance = new SecurityTokenProvider();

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
