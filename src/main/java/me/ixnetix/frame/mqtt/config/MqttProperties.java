/*
 * Bound from shore.mqtt. Unless a client id is configured, each start gets a new random one under
 * the frame- prefix.
 */
package me.ixnetix.frame.mqtt.config;

import java.util.UUID;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * MQTT 配置
 */
@Data
@ConfigurationProperties("shore.mqtt")
public class MqttProperties {

    private String url = "tcp://localhost:1883";
    private String clientId = "frame-" + UUID.randomUUID();
}
