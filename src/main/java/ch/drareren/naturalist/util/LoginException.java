package ch.drareren.naturalist.util;

/**
 * Thrown when a login fails
 */
public class LoginException extends Exception {
	public LoginException() {
		super();
	}

	/**
	 * The message is returned by getMessage().
	 */
	public LoginException(String msg) {
		super(msg);
	}
}
