/*
 * Turns exceptions thrown while handling requests into Result bodies with matching HTTP statuses.
 * Spring picks the handler whose declared exception type is closest to the thrown one, so the
 * plain Exception handler only receives what no more specific method covers. The
 * highest-precedence order makes Spring consult this advice before other controller advices. Most
 * handlers call logRequestUri, then log the Result with the stack trace and report the exception
 * to Sentry. Validation failures are flattened into a single message by wrapperBindingResult.
 */
package me.ixnetix.frame.webmvc.handler;

import cn.dev33.satoken.exception.NotLoginException;

import io.sentry.Sentry;

import java.io.FileNotFoundException;
import java.nio.file.AccessDeniedException;

import javax.servlet.http.HttpServletRequest;

import me.ixnetix.frame.common.exception.AliOssException;
import me.ixnetix.frame.common.exception.AuthorityException;
import me.ixnetix.frame.common.exception.BusinessException;
import me.ixnetix.frame.common.exception.IdempotentException;
import me.ixnetix.frame.common.exception.RedissonLockException;
import me.ixnetix.frame.common.exception.TokenException;
import me.ixnetix.frame.common.model.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.NoHandlerFoundException;

/**
 * 全局异常处理
 */
@RestControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * 自定义异常
     */
    @ExceptionHandler(BusinessException.class)
    public Result<?> handleException(HttpServletRequest request, BusinessException ex) {
        // This handler has no @ResponseStatus, so the HTTP status stays 200 and the failure shows
        // only in the body, whose code comes from the exception itself.
        Result<?> result = Result.error(ex.getCode(), ex.getMessage());
        logRequestUri(request);
        log.error(result.toString(), ex);
        Sentry.captureException(ex);
        return result;
    }


    @ExceptionHandler
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public Result<?> handleException(HttpServletRequest request, TokenException ex) {
        // Token failures log only the URI, with no stack trace and no Sentry report, and answer
        // 401 with the exception's message.
        Result<?> result = Result.error(HttpStatus.UNAUTHORIZED.value(), ex.getMessage());
        logRequestUri(request);
        return result;
    }

    @ExceptionHandler
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public Result<?> handleException(HttpServletRequest request, AuthorityException ex) {
        // Authority failures are logged with their stack trace but are not sent to Sentry; both
        // the HTTP status and the body code are 403.
        Result<?> result = Result.error(HttpStatus.FORBIDDEN.value(), ex.getMessage());
        logRequestUri(request);
        log.error(result.toString(), ex);
        return result;
    }

    @ExceptionHandler
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public Result<?> handleException(HttpServletRequest request, NotLoginException ex) {
        // Handled the same way as the token case: a Sa-Token NotLoginException gets 401, and only
        // the URI is logged.
        Result<?> result = Result.error(HttpStatus.UNAUTHORIZED.value(), ex.getMessage());
        logRequestUri(request);
        return result;
    }

    @ExceptionHandler
    @ResponseStatus(HttpStatus.TOO_MANY_REQUESTS)
    public Result<?> handleException(HttpServletRequest request, IdempotentException ex) {
        // A fixed text replaces the exception's message, so the client sees none of its details
        // while the status is 429.
        Result<?> result = Result.error(HttpStatus.TOO_MANY_REQUESTS.value(), "请求过于频繁");
        logRequestUri(request);
        log.error(result.toString(), ex);
        Sentry.captureException(ex);
        return result;
    }

    @ExceptionHandler
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public Result<?> handleException(HttpServletRequest request, RedissonLockException ex) {
        // No code is passed here, only a message, while the HTTP status is set to 500.
        Result<?> result = Result.error("请求过快");
        logRequestUri(request);
        log.error(result.toString(), ex);
        Sentry.captureException(ex);
        return result;
    }

    @ExceptionHandler
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public Result<?> handleException(HttpServletRequest request, AliOssException ex) {
        // The body carries the OSS exception's own code, but the HTTP status is fixed at 500
        // whatever that code is.
        Result<?> result = Result.error(ex.getCode(), ex.getMessage());
        logRequestUri(request);
        log.error(result.toString(), ex);
        Sentry.captureException(ex);
        return result;
    }

    /**
     * 当抛出该异常时，将会导致HTTP 404响应。
     *
     * @param exception 异常对象
     * @return 错误消息
     */
    @ExceptionHandler({FileNotFoundException.class, NoHandlerFoundException.class})
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public Result<?> noFoundException(HttpServletRequest request, Exception exception) {
        // A missing file and an unmatched handler share this method, so the parameter is typed as
        // Exception; the body repeats the exception's message.
        Result<?> result = Result.error(HttpStatus.NOT_FOUND.value(), exception.getMessage());
        logRequestUri(request);
        log.error(result.toString(), exception);
        Sentry.captureException(exception);
        return result;
    }

    /**
     * 请求方式有误
     */
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    @ResponseStatus(HttpStatus.METHOD_NOT_ALLOWED)
    public Result<?> methodNotSupportHandler(HttpServletRequest request, HttpRequestMethodNotSupportedException e) {
        // Fixed texts are used for the method and media-type errors, so details from the exception
        // stay in the logs.
        Result<?> result = Result.error(HttpStatus.METHOD_NOT_ALLOWED.value(), "不支持当前请求方法");
        logRequestUri(request);
        log.error(result.toString(), e);
        Sentry.captureException(e);
        return result;
    }

    /**
     * 不支持的媒体类型
     */
    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    @ResponseStatus(HttpStatus.UNSUPPORTED_MEDIA_TYPE)
    public Result<?> mediaTypeNotSupportHandler(HttpServletRequest request, HttpMediaTypeNotSupportedException ex) {
        Result<?> result = Result.error(HttpStatus.UNSUPPORTED_MEDIA_TYPE.value(), "不支持当前媒体类型");
        logRequestUri(request);
        log.error(result.toString(), ex);
        Sentry.captureException(ex);
        return result;
    }

    /**
     * 请求消息无法读取
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Result<?> messageNotReadableHandler(HttpServletRequest request, HttpMessageNotReadableException ex) {
        Result<?> result = Result.error(HttpStatus.BAD_REQUEST.value(), "消息不能读取");
        logRequestUri(request);
        log.error(result.toString(), ex);
        Sentry.captureException(ex);
        return result;
    }

    /**
     * NULL异常
     */
    @ExceptionHandler
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public Result<?> handleException(HttpServletRequest request, NullPointerException ex) {
        // The NullPointerException's message goes straight into the body with code 500.
        Result<?> result = Result.error(HttpStatus.INTERNAL_SERVER_ERROR.value(), ex.getMessage());
        logRequestUri(request);
        log.error(result.toString(), ex);
        Sentry.captureException(ex);
        return result;
    }

    /**
     * 无权限异常
     */
    @ExceptionHandler
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public Result<?> handleException(HttpServletRequest request, AccessDeniedException ex) {
        // This is java.nio.file.AccessDeniedException, the file-system exception, not a
        // web-security one; it is logged but not sent to Sentry.
        Result<?> result = Result.error(HttpStatus.FORBIDDEN.value(), ex.getMessage());
        logRequestUri(request);
        log.error(result.toString(), ex);
        return result;
    }

    /**
     * 通用错误
     */
    @ExceptionHandler
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public Result<?> handleException(HttpServletRequest request, Exception ex) {
        // This is the fallback for anything not matched above. The no-argument Result.error()
        // leaves ex's message out of the response, so the details appear only in the log and in
        // Sentry.
        Result<?> result = Result.error();
        logRequestUri(request);
        log.error(result.toString(), ex);
        Sentry.captureException(ex);
        return result;
    }

    /**
     * 拦截 JavaBean 的参数校验异常，将错误直接返回给前端
     */
    @ExceptionHandler(BindException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Result<?> errorBindHandler(BindException e) {
        // Unlike the other handlers, this one takes no request, so no URI is logged.
        log.error("BindException -> param check error", e);
        Sentry.captureException(e);
        return wrapperBindingResult(e.getBindingResult());
    }

    /**
     * 对 @RequestBody 中的参数进行校验，若参数错误则返回异常消息，并更新状态码为 400
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    @ResponseBody
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Result<?> handleValidException(HttpServletRequest request, MethodArgumentNotValidException e) {
        // @ResponseBody repeats what @RestControllerAdvice already applies to every handler here.
        logRequestUri(request);
        log.error("MethodArgumentNotValidException -> param bind check error", e);
        Sentry.captureException(e);
        return wrapperBindingResult(e.getBindingResult());
    }

    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Result<?> badRequestException(HttpServletRequest request, IllegalArgumentException exception) {
        logRequestUri(request);
        log.error("IllegalArgumentException -> 400", exception);
        Sentry.captureException(exception);
        // This handler uses the message-only Result overload, so the HTTP status is 400 but no
        // explicit body code is passed.
        return Result.error(exception.getMessage());
    }

    /**
     * 记录出错请求的 URI
     */
    private void logRequestUri(HttpServletRequest request) {
        // The URI is logged at error level so that it sits right before the exception line each
        // handler writes next.
        log.error("request URI [{}] fail", request.getRequestURI());
    }

    /**
     * 包装绑定异常结果
     *
     * @param bindingResult 绑定结果
     * @return 异常结果
     */
    private Result<?> wrapperBindingResult(BindingResult bindingResult) {
        StringBuilder msg = new StringBuilder();

        for (ObjectError error : bindingResult.getAllErrors()) {
            // Each message is preceded by ", ", so only the leading separator has to be cut off at
            // the end.
            msg.append(", ");
            if (error instanceof FieldError) {
                // Field errors are prefixed with the field name; object-level errors add only
                // their message.
                msg.append(((FieldError) error).getField()).append(": ");
            }
            // A null default message adds nothing after the separator or field prefix.
            msg.append(error.getDefaultMessage() == null ? "" : error.getDefaultMessage());
        }

        // For example, a field error on name saying "must not be blank" plus a global error
        // "invalid" build ", name: must not be blank, invalid". Dropping the first two characters
        // leaves "name: must not be blank, invalid".
        return Result.error(msg.substring(2));
    }
}
