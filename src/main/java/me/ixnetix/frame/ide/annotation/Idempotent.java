/*
 * Declares a runtime-retained method annotation whose attributes hold idempotency settings: an
 * on/off flag, an expiry amount with its unit, a message text and a key-deletion flag.
 */
package me.ixnetix.frame.ide.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

@Inherited
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Idempotent {
    boolean isIdempotent() default true;
	
	/**
	 * Read together with timeUnit, so the defaults mean one second.
	 */
	int expireTime() default 1;

	TimeUnit timeUnit() default TimeUnit.SECONDS;

	String info() default "重复请求，请稍后重试";

	boolean delKey() default false;
}
