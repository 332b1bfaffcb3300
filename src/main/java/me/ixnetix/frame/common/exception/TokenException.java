/*
 * Unchecked exception that carries only a message, with no code.
 */
package me.ixnetix.frame.common.exception;

public class TokenException extends RuntimeException {

    public TokenException(String message) {
        super(message);
    }
}
