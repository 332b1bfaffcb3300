/*
 * Caches the results of methods returning Mono or Flux in Redis as JSON strings, under a key built
 * from a cache name and a SpEL expression over the arguments. Each advice turns the call into one
 * Mono through invoke, which collects a Flux into a List, and result converts that Mono back to
 * the declared return type. Cacheable reads the key first and runs the method only on a miss. Put
 * always runs the method and overwrites the entry, and evict deletes one key or every key with the
 * cache-name prefix, either before or after the call.
 */
package me.ixnetix.frame.cache.aspect;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.time.Duration;
import java.util.List;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import me.ixnetix.frame.cache.annotations.ReactiveCacheEvict;
import me.ixnetix.frame.cache.annotations.ReactiveCachePut;
import me.ixnetix.frame.cache.annotations.ReactiveCacheable;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.data.redis.core.ReactiveStringRedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 将返回 Mono / Flux 的方法结果以 JSON 缓存在 Redis，key 为 cacheName:key（key 为 SpEL）
 */
@Aspect
@AllArgsConstructor
public class ReactiveCacheAspect {

    /**
     * The parser and the name discoverer hold no per-call state, so one instance of each serves
     * all calls.
     */
    private static final ExpressionParser PARSER = new SpelExpressionParser();
    private static final ParameterNameDiscoverer DISCOVERER = new DefaultParameterNameDiscoverer();

    private final ReactiveStringRedisTemplate redisTemplate;
    private final ObjectMapper objectMapper;

    @Around("@annotation(cacheable)")
    public Object cacheable(ProceedingJoinPoint point, ReactiveCacheable cacheable) {
        // The key and the target JSON type are computed eagerly from the arguments, before
        // anything is subscribed.
        String key = key(point, cacheable.cacheName(), cacheable.key());
        JavaType type = type(point);
        // On a hit the stored JSON is deserialized. switchIfEmpty runs the method only when Redis
        // has no value, then stores the result with the timeout in seconds before emitting it. An
        // empty result never reaches save, so it is not cached and the method runs on every call.
        return result(point, redisTemplate.opsForValue().get(key)
                .map(json -> read(json, type))
                .switchIfEmpty(invoke(point).flatMap(value -> save(key, value, cacheable.timeout()))));
    }

    @Around("@annotation(cachePut)")
    public Object cachePut(ProceedingJoinPoint point, ReactiveCachePut cachePut) {
        String key = key(point, cachePut.cacheName(), cachePut.key());
        // Put never reads the cache; it always runs the method and then writes the new value under
        // the key.
        return result(point, invoke(point).flatMap(value -> save(key, value, cachePut.timeout())));
    }

    @Around("@annotation(cacheEvict)")
    public Object cacheEvict(ProceedingJoinPoint point, ReactiveCacheEvict cacheEvict) {
        // With allEntries, SCAN streams every key matching cacheName:* into a single delete, so
        // for cache name example it removes example:1, example:2 and so on.
        Mono<Long> evict = cacheEvict.allEntries()
                ? redisTemplate.delete(redisTemplate.scan(ScanOptions.scanOptions().match(cacheEvict.cacheName() + ":*").build()))
                : redisTemplate.delete(key(point, cacheEvict.cacheName(), cacheEvict.key()));
        // Before invocation, the delete completes first. Otherwise the method's signals are
        // materialized so the delete runs after its value and completion signals but not after an
        // error, and dematerialize then restores the original signals.
        return result(point, cacheEvict.beforeInvocation()
                ? evict.then(invoke(point))
                : invoke(point).materialize().delayUntil(signal -> signal.isOnError() ? Mono.empty() : evict).dematerialize());
    }

    private static Method method(ProceedingJoinPoint point) {
        return ((MethodSignature) point.getSignature()).getMethod();
    }

    private static String key(ProceedingJoinPoint point, String cacheName, String key) {
        // The root object is null, so the key expression can refer only to arguments, for example
        // #id when parameter names are discoverable. With cache name example, key #id and id 1,
        // the key is example:1.
        MethodBasedEvaluationContext context = new MethodBasedEvaluationContext(null, method(point), point.getArgs(), DISCOVERER);
        return cacheName + ":" + PARSER.parseExpression(key).getValue(context);
    }

    /**
     * Mono<T> 缓存为 T，Flux<T> 缓存为 List<T>
     */
    private JavaType type(ProceedingJoinPoint point) {
        Method method = method(point);
        // The first type argument of the declared return type is the element type, so a Mono<Item>
        // is read as Item and a Flux<Integer> as List<Integer>. A raw return type fails this cast.
        JavaType element = objectMapper.constructType(((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0]);
        return Flux.class.isAssignableFrom(method.getReturnType())
                ? objectMapper.getTypeFactory().constructCollectionType(List.class, element) : element;
    }

    private static Mono<Object> invoke(ProceedingJoinPoint point) {
        // Deferring delays proceed until subscription, so on a cache hit the method body is never
        // called.
        return Mono.defer(() -> {
            Object result;
            try {
                // Any throwable from the target, checked ones included, becomes an error signal
                // instead of escaping the advice.
                result = point.proceed();
            } catch (Throwable e) {
                return Mono.error(e);
            }
            // A Flux is collected into one List so that it is stored as a single JSON value; for
            // example, upTo(3) is stored as [1,2,3]. The target must return a Mono or a Flux.
            return result instanceof Flux ? ((Flux<?>) result).collectList() : (Mono<?>) result;
        });
    }

    private static Object result(ProceedingJoinPoint point, Mono<Object> mono) {
        // For Flux methods the cached or collected List is emitted element by element again, so
        // callers still receive a Flux. Mono methods get the Mono unchanged.
        return Flux.class.isAssignableFrom(method(point).getReturnType())
                ? mono.flatMapMany(list -> Flux.fromIterable((List<?>) list)) : mono;
    }

    /**
     * Jackson's checked exceptions are rethrown unchecked, and inside map a stored JSON that
     * cannot be read becomes an error signal.
     */
    @SneakyThrows
    private Object read(String json, JavaType type) {
        return objectMapper.readValue(json, type);
    }

    @SneakyThrows
    private Mono<Object> save(String key, Object value, long timeout) {
        // The TTL is timeout seconds, and the value is emitted only after the Redis set completes.
        return redisTemplate.opsForValue().set(key, objectMapper.writeValueAsString(value), Duration.ofSeconds(timeout)).thenReturn(value);
    }
}
