package de.vw.exam.client.utilities.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application's logging: a logger named after the class of its owner, writing to the JVM's
 * logging.
 */
public final class Log {
	private final Logger logger;

	private Log(Logger logger) {
		this.logger = logger;
	}

	/**
	 * @param owner
	 *            The object that logs.
	 * @return The logger for the owner's class.
	 */
	public static Log logger(Object owner) {
		// owner must not be null, since its runtime class names the logger, so a subclass logs
		// under its own name.
		return new Log(Logger.getLogger(owner.getClass().getName()));
	}

	/**
	 * Logs an error message.
	 * 
	 * @param message
	 *            The message.
	 */
	public void error(String message) {
		logger.severe(message);
	}

	/**
	 * Logs an error with its stack trace.
	 * 
	 * @param throwable
	 *            The error.
	 */
	public void error(Throwable throwable) {
		// The record's text is the throwable's message, which may be null, and the stack trace
		// goes with the record.
		logger.log(Level.SEVERE, throwable.getMessage(), throwable);
	}
}
