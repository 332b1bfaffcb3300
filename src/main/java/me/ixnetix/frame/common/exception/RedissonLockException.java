/*
 * Unchecked exception that carries only a message, with no code.
 */
package me.ixnetix.frame.common.exception;

public class RedissonLockException extends RuntimeException {

    public RedissonLockException(String message) {
        super(message);
    }
}
