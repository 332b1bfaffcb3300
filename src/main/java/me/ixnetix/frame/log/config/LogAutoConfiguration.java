/*
 * Registers the logging beans only in web applications, and turns on async execution, the Feign
 * client for saving logs and LogProperties binding. The Feign proxy comes in through the generated
 * constructor and is passed to LogListener, while LogAspect receives the ApplicationContext.
 */
package me.ixnetix.frame.log.config;

import lombok.AllArgsConstructor;
import me.ixnetix.frame.log.api.ICommonLogService;
import me.ixnetix.frame.log.aspect.LogAspect;
import me.ixnetix.frame.log.event.LogListener;
import me.ixnetix.frame.log.props.LogProperties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * 日志自动配置
 *
 *
 **/
@Configuration
@ConditionalOnWebApplication
@EnableAsync
@EnableFeignClients(clients = ICommonLogService.class)
@EnableConfigurationProperties({
        LogProperties.class
})
@AllArgsConstructor
public class LogAutoConfiguration {

    // Set by the Lombok constructor, so the Feign proxy must exist before either bean method runs.
    private final ICommonLogService logService;


    @Bean
    public LogListener logListener() {
        return new LogListener(logService);
    }

    @Bean
    public LogAspect logAspect(ApplicationContext context) {
        return new LogAspect(context);
    }
}
