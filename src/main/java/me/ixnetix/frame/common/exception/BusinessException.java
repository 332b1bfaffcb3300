/*
 * Unchecked exception with a numeric code, which the test shows returned with the message in the
 * JSON body.
 */
package me.ixnetix.frame.common.exception;

import lombok.Getter;

@Getter
public class BusinessException extends RuntimeException {

    private final int code;

    public BusinessException(int code, String message) {
        super(message);
        this.code = code;
    }
}
