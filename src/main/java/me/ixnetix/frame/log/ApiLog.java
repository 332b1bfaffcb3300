/*
 * Method annotation kept at runtime so reflection can read its label and error message.
 */
package me.ixnetix.frame.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 系统日志注解
 *
 *
 **/
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiLog {

    String value() default "";

    /**
     * Falls back to "system error" when not set.
     */
    String exception() default "system error";
}
