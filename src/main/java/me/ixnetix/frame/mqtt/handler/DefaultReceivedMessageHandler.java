/*
 * Receives subscribed MQTT messages, decodes the byte payload as UTF-8 text and passes the topic
 * and text to MqttManager for dispatch. The bean exists unless shore.mqtt.enable is set to a value
 * other than true. A message without a received-topic header is logged and then dropped.
 */
package me.ixnetix.frame.mqtt.handler;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.integration.mqtt.support.MqttHeaders;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.stereotype.Component;

import reactor.util.annotation.NonNull;

/**
 * handle mqtt services
 * <p/>
 * 后台消息订阅处理
 */
@Component("defaultMessageHandler")
@ConditionalOnProperty(value = "shore.mqtt.enable", havingValue = "true", matchIfMissing = true)
public class DefaultReceivedMessageHandler implements MessageHandler {
    private static final Logger log = LoggerFactory.getLogger(DefaultReceivedMessageHandler.class);
    private final MqttManager manager;

    @Override
    public void handleMessage(@NonNull Message<?> message) {
        log.info("receive subscription messages: ==> [{}]", message);
        // Without a received topic there is nothing to dispatch on, so the manager is never
        // called.
        if (Objects.isNull(message.getHeaders()
            .get(MqttHeaders.RECEIVED_TOPIC))) {
            return;
        }
        // The null check above means requireNonNull cannot throw here.
        String topic = Objects.requireNonNull(message.getHeaders()
                                                         .get(MqttHeaders.RECEIVED_TOPIC))
            .toString();
        log.info("messages topic：==> [{}]", topic);
        // The cast assumes a byte[] payload; any other payload type throws ClassCastException.
        byte[] data = (byte[]) message.getPayload();
        String content = new String(data, StandardCharsets.UTF_8);
        log.info("Message is : ==> [{}]", content);

        // The lambda passes each handler the manager supplies the same topic and decoded text.
        this.manager.handle(topic, handler -> handler.handleMessage(topic, content));
    }

    public DefaultReceivedMessageHandler(MqttManager manager) {
        this.manager = manager;
    }
}
