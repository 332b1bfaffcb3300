/*
 * Carries one API-call record that LogAspect fills and LogListener passes to the log service.
 */
package me.ixnetix.frame.common.entity;

import lombok.Data;

/**
 * 接口日志
 */
@Data
public class CommonLog {

    private String title;
    private String url;
    private String method;
    private String params;
    private String ip;
    /**
     * 耗时（毫秒）
     */
    private long time;
    private String exception;
}
