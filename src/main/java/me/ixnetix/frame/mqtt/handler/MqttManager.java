/*
 * Passes an incoming topic to every MqttEventHandler whose filter matches it, in bean order,
 * through an action supplied by the caller.
 */
package me.ixnetix.frame.mqtt.handler;

import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import me.ixnetix.frame.mqtt.MqttEventHandler;

import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 按订阅的 topic 将消息分发给各 MqttEventHandler
 */
@Component
@ConditionalOnProperty(value = "shore.mqtt.enable", havingValue = "true", matchIfMissing = true)
@AllArgsConstructor
public class MqttManager {

    private final ObjectProvider<MqttEventHandler> handlers;

    public void handle(String topic, Consumer<MqttEventHandler> consumer) {
        // Paho's isMatched applies MQTT wildcards: + matches exactly one level, so sensor/+/temp
        // matches sensor/1/temp but not sensor/1/2/temp, and # matches all remaining levels.
        handlers.orderedStream()
                .filter(handler -> MqttTopic.isMatched(handler.getTopic(), topic))
                .forEach(consumer);
    }
}
