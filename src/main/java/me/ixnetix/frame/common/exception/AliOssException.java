/*
 * Unchecked exception that carries a numeric code alongside its message.
 */
package me.ixnetix.frame.common.exception;

import lombok.Getter;

@Getter
public class AliOssException extends RuntimeException {

    private final int code;

    public AliOssException(int code, String message) {
        super(message);
        this.code = code;
    }
}
