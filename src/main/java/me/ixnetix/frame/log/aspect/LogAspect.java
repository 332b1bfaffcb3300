/*
 * Wraps each @ApiLog method and fills a CommonLog from the current servlet request, the call's
 * duration and its outcome. The record is published as a LogEvent whether the call succeeds or
 * throws. A servlet request must be bound to the thread, or currentRequestAttributes throws before
 * the method runs.
 */
package me.ixnetix.frame.log.aspect;

import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import me.ixnetix.frame.common.entity.CommonLog;
import me.ixnetix.frame.log.ApiLog;
import me.ixnetix.frame.log.event.LogEvent;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 记录 @ApiLog 方法的调用，并以 LogEvent 发布
 */
@Aspect
@AllArgsConstructor
public class LogAspect {

    private final ApplicationContext context;

    @Around("@annotation(apiLog)")
    public Object around(ProceedingJoinPoint point, ApiLog apiLog) throws Throwable {
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        CommonLog commonLog = new CommonLog();
        commonLog.setTitle(apiLog.value());
        commonLog.setUrl(request.getRequestURL().toString());
        commonLog.setMethod(request.getMethod());
        // Parameters become name=value pairs joined by &, with repeated values joined by commas,
        // for example a=1,2&b=3.
        commonLog.setParams(request.getParameterMap().entrySet().stream()
                .map(e -> e.getKey() + "=" + String.join(",", e.getValue()))
                .collect(Collectors.joining("&")));
        commonLog.setIp(request.getRemoteAddr());
        long start = System.currentTimeMillis();
        try {
            return point.proceed();
        } catch (Throwable e) {
            // The exception text is the annotation's prefix, a colon and the message, as the test
            // checks, and the throwable is rethrown unchanged.
            commonLog.setException(apiLog.exception() + ": " + e.getMessage());
            throw e;
        } finally {
            // The duration and the publish sit in finally so a record is sent for both outcomes.
            // On success, exception stays null.
            commonLog.setTime(System.currentTimeMillis() - start);
            context.publishEvent(new LogEvent(commonLog));
        }
    }
}
