/*
 * Spring Integration generates this interface's implementation; each call sends the byte payload
 * to mqttOutboundChannel, with topic, QoS and retained flag carried as MQTT headers.
 */
package me.ixnetix.frame.mqtt;

import org.springframework.integration.annotation.MessagingGateway;
import org.springframework.integration.mqtt.support.MqttHeaders;
import org.springframework.messaging.handler.annotation.Header;

@MessagingGateway(defaultRequestChannel = "mqttOutboundChannel")
public interface MqttGateway {
    /**
     * QoS and retained headers stay unset here, leaving them to the outbound channel's defaults.
     */
    void sendToMqtt(byte[] data, 
                    @Header(MqttHeaders.TOPIC) String topic);

    void sendToMqtt(byte[] data, 
                    @Header(MqttHeaders.TOPIC) String topic, 
                    @Header(MqttHeaders.QOS) int qos);

    void sendToMqtt(byte[] data, 
                    @Header(MqttHeaders.TOPIC) String topic, 
                    @Header(MqttHeaders.QOS) int qos, 
                    @Header(MqttHeaders.RETAINED) boolean retained);

}
