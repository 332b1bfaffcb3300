/*
 * Registers two web-server customizer beans, but only when Undertow is on the classpath, and
 * orders this configuration ahead of Spring Boot's servlet web-server auto-configuration. One bean
 * turns on the HTTP/2 server option for the embedded Undertow servlet server. The other exposes an
 * UndertowServerFactoryCustomizer bean.
 */
package me.ixnetix.frame.webmvc.config;

import io.undertow.Undertow;
import io.undertow.UndertowOptions;

import me.ixnetix.frame.webmvc.server.UndertowServerFactoryCustomizer;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.web.embedded.undertow.UndertowServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@ConditionalOnClass(Undertow.class)
@AutoConfigureBefore(ServletWebServerFactoryAutoConfiguration.class)
public class UndertowHttp2Configuration {
    @Bean
    public WebServerFactoryCustomizer<UndertowServletWebServerFactory> undertowHttp2WebServerFactoryCustomizer() {
        // 升级http2
        return factory -> factory.addBuilderCustomizers(builder -> builder.setServerOption(UndertowOptions.ENABLE_HTTP2, true));
    }

    @Bean
    public UndertowServerFactoryCustomizer undertowServerFactoryCustomizer() {
        return new UndertowServerFactoryCustomizer();
    }
}
