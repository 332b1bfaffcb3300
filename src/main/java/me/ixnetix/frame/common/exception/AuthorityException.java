/*
 * Unchecked exception that carries only a message, with no code.
 */
package me.ixnetix.frame.common.exception;

public class AuthorityException extends RuntimeException {

    public AuthorityException(String message) {
        super(message);
    }
}
