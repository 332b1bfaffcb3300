package me.ixnetix.frame.cache.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation indicating that a method triggers a cache evict operation.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ReactiveCacheEvict {

	/**
	 * Unlike ReactiveCachePut and ReactiveCacheable, key has a default here, so an eviction
	 * annotation may omit it.
	 */
	String key() default "";

	/**
	 * 缓存名(key)
	 */
	String cacheName();

	/**
	 * 根据前缀(cacheName)删除
	 */
	boolean allEntries() default false;

	/**
	 * 在调用方法之前删除
	 */
	boolean beforeInvocation() default false;

}
