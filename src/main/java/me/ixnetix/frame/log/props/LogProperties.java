package me.ixnetix.frame.log.props;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 日志配置
 */
@ConfigurationProperties("frame.log")
public class LogProperties {
}
