/*
 * Declares a Feign client for the service named "open" whose one call posts a CommonLog to
 * "openlog" and returns a Boolean Result.
 */
package me.ixnetix.frame.log.api;

import me.ixnetix.frame.common.entity.CommonLog;
import me.ixnetix.frame.common.model.Result;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 日志API接口
 *
 *
 **/
@FeignClient(ICommonLogService.API_PREFIX)
public interface ICommonLogService {

    /**
     * Used as the Feign client name, which Spring resolves to the target service.
     */
    String API_PREFIX = "open";
    String SAVE_LOG = "openlog";

    @PostMapping(SAVE_LOG)
    Result< Boolean > saveLog(@RequestBody CommonLog commonLog);

}
