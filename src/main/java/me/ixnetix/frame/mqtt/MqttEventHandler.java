/*
 * Callback contract pairing a topic with handling of received topic and text.
 */
package me.ixnetix.frame.mqtt;

/**
 * Mqtt message handler
 */
public interface MqttEventHandler {
    void handleMessage(String topic, 
                       String content);

    String getTopic();
}
