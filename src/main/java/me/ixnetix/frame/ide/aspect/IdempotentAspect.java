/*
 * Refuses a repeated call of an @Idempotent method by claiming a Redis key built from the request
 * URL, the client address and the JSON of the arguments. Only the first claim within the expiry
 * succeeds, and any later one throws IdempotentException with the annotation's info text.
 */
package me.ixnetix.frame.ide.aspect;

import java.util.Arrays;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import me.ixnetix.frame.common.exception.IdempotentException;
import me.ixnetix.frame.ide.annotation.Idempotent;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 幂等：同一请求（URL、客户端地址、参数）在过期前只放行一次
 */
@Aspect
@AllArgsConstructor
public class IdempotentAspect {

    private final StringRedisTemplate redisTemplate;
    private final ObjectMapper objectMapper;

    @Around("@annotation(idempotent)")
    public Object around(ProceedingJoinPoint point, Idempotent idempotent) throws Throwable {
        // When isIdempotent is false, the method runs unguarded and no key is created.
        if (!idempotent.isIdempotent()) {
            return point.proceed();
        }
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        // Servlet request and response arguments are left out, so the key depends on the URL, the
        // client address and the remaining arguments, such as the Submission body. The test shows
        // that a different name gets through.
        String key = "idempotent:" + request.getRequestURL() + ":" + request.getRemoteAddr() + ":" + objectMapper.writeValueAsString(Arrays.stream(point.getArgs())
                .filter(arg -> !(arg instanceof ServletRequest || arg instanceof ServletResponse)).toArray());
        // setIfAbsent is atomic, so of two concurrent identical requests only one sets the key. A
        // null reply counts as refused too.
        if (!Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(key, "1", idempotent.expireTime(), idempotent.timeUnit()))) {
            throw new IdempotentException(idempotent.info());
        }
        try {
            return point.proceed();
        } finally {
            // With delKey, the key is freed once the method returns or throws, so only overlapping
            // calls are blocked. Otherwise the key lives until it expires.
            if (idempotent.delKey()) {
                redisTemplate.delete(key);
            }
        }
    }
}
