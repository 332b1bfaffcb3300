/*
 * Starts the example Spring Boot application and registers one MQTT event handler that logs each
 * message it receives.
 */
package me.ixnetix.frame.example;

import me.ixnetix.frame.mqtt.MqttEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 示例应用：以 Spring Boot 启动 frame 的各部分
 */
@SpringBootApplication
public class ExampleApplication {

    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The filter example/# is subscribed together with every other handler's filter when the
     * inbound adapter is built. MqttManager then selects this handler for any topic the filter
     * matches, such as example/a/b.
     */
    @Bean
    public MqttEventHandler exampleMqttEventHandler() {
        return new MqttEventHandler() {
            @Override
            public void handleMessage(String topic, String content) {
                log.info("example handler received [{}] on [{}]", content, topic);
            }

            @Override
            public String getTopic() {
                return "example/#";
            }
        };
    }
}
