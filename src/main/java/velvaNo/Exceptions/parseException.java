/*
 * Checked exception for parse failures. Each constructor except the empty one hands its message,
 * cause and stack-trace flags unchanged to the matching Exception constructor.
 */
package velvaNo.Exceptions;

public class parseException extends Exception {
	public parseException() {
	}

	public parseException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public parseException(String message, Throwable cause) {
		super(message, cause);
	}

	public parseException(String message) {
		super(message);
	}

	public parseException(Throwable cause) {
		super(cause);
	}
}
