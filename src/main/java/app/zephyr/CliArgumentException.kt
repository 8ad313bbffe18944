/*
 * Exception that carries a message and can be caught as IllegalArgumentException.
 */
package app.zephyr

class CliArgumentException(message: String) : IllegalArgumentException(message)
