package me.ixnetix.frame.cache.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation indicating that the result of invoking a method can be cached.
 *
 * <p>Each time an advised method is invoked, caching behavior will be applied,
 * checking whether the method has been already invoked for the given key.
 * The cache key is given by the {@link #key} attribute.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ReactiveCacheable {

	/**
	 * 缓存key
	 */
	String key();

	/**
	 * 缓存名(key)
	 */
	String cacheName();

	/**
	 * 缓存过期时间（秒），默认:60*60*24s = 1d
	 */
	long timeout() default 60*60*24L;

}
