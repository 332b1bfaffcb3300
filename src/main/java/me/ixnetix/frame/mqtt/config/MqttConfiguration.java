/*
 * Builds the MQTT pipeline unless shore.mqtt.enable is set to something other than true. One Paho
 * client factory serves two flows: an outbound flow that sends whatever arrives on
 * mqttOutboundChannel, and an inbound adapter subscribed to the filters of all MqttEventHandler
 * beans. Incoming messages go as byte payloads to the bean named defaultMessageHandler. Gateway
 * interfaces in MqttGateway's package are found by the integration component scan.
 */
package me.ixnetix.frame.mqtt.config;

import me.ixnetix.frame.mqtt.MqttEventHandler;
import me.ixnetix.frame.mqtt.MqttGateway;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.annotation.IntegrationComponentScan;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.dsl.IntegrationFlows;
import org.springframework.integration.mqtt.core.DefaultMqttPahoClientFactory;
import org.springframework.integration.mqtt.core.MqttPahoClientFactory;
import org.springframework.integration.mqtt.inbound.MqttPahoMessageDrivenChannelAdapter;
import org.springframework.integration.mqtt.outbound.MqttPahoMessageHandler;
import org.springframework.integration.mqtt.support.DefaultPahoMessageConverter;
import org.springframework.messaging.MessageHandler;

/**
 * MQTT 收发配置
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(value = "shore.mqtt.enable", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(MqttProperties.class)
@IntegrationComponentScan(basePackageClasses = MqttGateway.class)
public class MqttConfiguration {

    @Bean
    public MqttPahoClientFactory mqttClientFactory(MqttProperties properties) {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setServerURIs(new String[]{properties.getUrl()});
        DefaultMqttPahoClientFactory factory = new DefaultMqttPahoClientFactory();
        factory.setConnectionOptions(options);
        return factory;
    }

    @Bean
    public IntegrationFlow mqttOutboundFlow(MqttPahoClientFactory factory, MqttProperties properties) {
        // The outbound client id gets an -out suffix and the inbound one gets -in. Both
        // connections can then derive from one configured id without clashing at the broker, which
        // drops an older session that reuses an id.
        return IntegrationFlows.from("mqttOutboundChannel")
                .handle(new MqttPahoMessageHandler(properties.getClientId() + "-out", factory))
                .get();
    }

    @Bean
    public IntegrationFlow mqttInboundFlow(MqttPahoClientFactory factory, MqttProperties properties,
                                           ObjectProvider<MqttEventHandler> handlers,
                                           @Qualifier("defaultMessageHandler") MessageHandler defaultMessageHandler) {
        // Filters are gathered once, when this bean is built, and duplicates are dropped, so two
        // handlers on example/# produce a single subscription.
        String[] topics = handlers.orderedStream().map(MqttEventHandler::getTopic).distinct().toArray(String[]::new);
        MqttPahoMessageDrivenChannelAdapter adapter =
                new MqttPahoMessageDrivenChannelAdapter(properties.getClientId() + "-in", factory, topics);
        DefaultPahoMessageConverter converter = new DefaultPahoMessageConverter();
        // Payloads stay as byte[] rather than being converted to String, so the default handler
        // receives raw bytes.
        converter.setPayloadAsBytes(true);
        adapter.setConverter(converter);
        return IntegrationFlows.from(adapter).handle(defaultMessageHandler).get();
    }
}
