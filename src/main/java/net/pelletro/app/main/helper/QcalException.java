/*
 * Checked exception offering Exception's four usual constructors: empty, message, message with
 * cause, and cause.
 */
package net.pelletro.app.main.helper;

public class QcalException extends Exception {
	public QcalException() {
	}

	public QcalException(String message) {
		super(message);
	}

	public QcalException(String message, Throwable cause) {
		super(message, cause);
	}

	public QcalException(Throwable cause) {
		super(cause);
	}
}
