/*
 * Receives each LogEvent and passes its CommonLog source to the log service. The save runs
 * asynchronously when async execution is enabled, which is why the test waits for it.
 */
package me.ixnetix.frame.log.event;

import lombok.AllArgsConstructor;
import me.ixnetix.frame.common.entity.CommonLog;
import me.ixnetix.frame.log.api.ICommonLogService;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

/**
 * 异步保存日志
 */
@AllArgsConstructor
public class LogListener {

    private final ICommonLogService logService;

    @Async
    @EventListener(LogEvent.class)
    public void saveLog(LogEvent event) {
        logService.saveLog((CommonLog) event.getSource());
    }
}
