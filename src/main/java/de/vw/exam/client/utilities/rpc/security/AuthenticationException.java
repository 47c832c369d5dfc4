package de.vw.exam.client.utilities.rpc.security;

/**
 * Thrown when a login, a token request or a logout fails, or when the user cancels a login.
 */
public class AuthenticationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            Description of the failure.
	 */
	public AuthenticationException(String message) {
		super(message);
	}

	/**
	 * @param message
	 *            Description of the failure.
	 * @param cause
	 *            The exception that caused the failure.
	 */
	public AuthenticationException(String message, Throwable cause) {
		// The cause is kept for the stack trace, while the message stays the text that callers and
		// tests compare.
		super(message, cause);
	}
}
