/*
 * Application event that carries a CommonLog as its source, for publishing through Spring's event
 * system.
 */
package me.ixnetix.frame.log.event;

import me.ixnetix.frame.common.entity.CommonLog;

import org.springframework.context.ApplicationEvent;

/**
 * 日志事件
 *
 *
 **/
public class LogEvent extends ApplicationEvent {
    public LogEvent(CommonLog source) {
            super(source);
        }
}
