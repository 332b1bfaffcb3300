/*
 * Unchecked, message-only exception that IdempotentAspect throws when it refuses a repeated
 * request.
 */
package me.ixnetix.frame.common.exception;

public class IdempotentException extends RuntimeException {

    public IdempotentException(String message) {
        super(message);
    }
}
