/*
 * Starts the example application on a random port with extra test beans and checks each frame
 * feature end to end: paging, error results, API logs, idempotency, MQTT delivery and topic
 * matching, and reactive caching. HTTP calls go through a JDK client over HTTP/2. The log service
 * is a Mockito mock so its records can be verified. The MQTT and cache tests need a running broker
 * and Redis, and some state outlives a test, such as Redis keys and the static CALLS counter.
 */
package me.ixnetix.frame;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.github.pagehelper.PageInfo;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import me.ixnetix.frame.cache.annotations.ReactiveCacheable;
import me.ixnetix.frame.common.entity.Search;
import me.ixnetix.frame.example.ExampleApplication;
import me.ixnetix.frame.log.api.ICommonLogService;
import me.ixnetix.frame.mqtt.MqttEventHandler;
import me.ixnetix.frame.mqtt.MqttGateway;
import me.ixnetix.frame.mqtt.handler.MqttManager;
import me.ixnetix.frame.webflux.page.PageUtil;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.StringRedisTemplate;

import reactor.core.publisher.Flux;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(FrameTest.Beans.class)
class FrameTest {

    @LocalServerPort
    int port;
    /**
     * Replaces the log service bean, so records that LogAspect publishes reach this mock through
     * LogListener.
     */
    @MockBean
    ICommonLogService logService;
    @Autowired
    MqttGateway mqttGateway;
    @Autowired
    MqttManager mqttManager;
    @Autowired
    Numbers numbers;
    @Autowired
    StringRedisTemplate redisTemplate;

    /**
     * HTTP_2 is requested, and over plain http the JDK client attempts an h2c upgrade. The server
     * must accept that upgrade for answersErrorsAsResultOverHttp2 to pass.
     */
    final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();

    HttpResponse<String> call(String method, String path) throws Exception {
        return call(method, path, "");
    }

    HttpResponse<String> call(String method, String path, String json) throws Exception {
        // Every request carries a JSON content type and a body, empty by default, even for GET and
        // DELETE.
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void pagesTheExampleList() throws Exception {
        HttpResponse<String> page = call("GET", "/page?current=2&size=3");
        // Page 2 of size 3 over the seven items a to g is items 4 to 6, which are d, e, f, and
        // ceil(7/3) gives 3 pages.
        assertThat(page.body()).contains("\"list\":[\"d\",\"e\",\"f\"]", "\"pages\":3");
        // A non-numeric current fails binding and comes back as 400 with the field name in the
        // body.
        HttpResponse<String> bad = call("GET", "/page?current=abc");
        assertThat(bad.statusCode()).isEqualTo(400);
        assertThat(bad.body()).contains("current");
    }

    @Test
    void pageUtilSlicesAndCountsPages() {
        List<Integer> ten = IntStream.rangeClosed(1, 10).boxed().collect(Collectors.toList());
        // With ten items at page 2 and size 3, three items are skipped and 4, 5, 6 are taken.
        // ceil(10/3) gives 4 pages, with pages both before and after this one.
        PageInfo<Integer> middle = PageUtil.page(search(2, 3), new PageInfo<>(ten));
        assertThat(middle.getList()).containsExactly(4, 5, 6);
        assertThat(middle.getPages()).isEqualTo(4);
        assertThat(middle.isHasNextPage() && middle.isHasPreviousPage()).isTrue();
        // Page 2 of size 5 is the last of 2 pages.
        PageInfo<Integer> last = PageUtil.page(search(2, 5), new PageInfo<>(ten));
        assertThat(last.getPages()).isEqualTo(2);
        assertThat(last.isIsLastPage()).isTrue();
        PageInfo<Integer> empty = new PageInfo<>(new ArrayList<>());
        // An empty list comes back as the same object with pageNum still 1, so the requested page
        // is not applied to it.
        assertThat(PageUtil.page(search(2, 3), empty)).isSameAs(empty);
        assertThat(empty.getPageNum()).isEqualTo(1);
    }

    @Test
    void answersErrorsAsResultOverHttp2() throws Exception {
        HttpResponse<String> ok = call("GET", "/orders/5");
        // Confirms that the h2c upgrade succeeded.
        assertThat(ok.version()).isEqualTo(HttpClient.Version.HTTP_2);
        // The BusinessException code and message are rendered in the JSON body.
        assertThat(call("GET", "/orders/-1").body()).contains("\"code\":400,\"msg\":\"id must not be negative\"");
        HttpResponse<String> missing = call("GET", "/nope");
        assertThat(missing.statusCode()).isEqualTo(404);
        // Unknown paths and wrong methods also answer in the code and msg shape, with the HTTP
        // status as the code.
        assertThat(missing.body()).contains("\"code\":404");
        HttpResponse<String> wrongMethod = call("DELETE", "/page");
        assertThat(wrongMethod.statusCode()).isEqualTo(405);
        assertThat(wrongMethod.body()).contains("\"code\":405");
    }

    @Test
    void sendsApiLogRecords() throws Exception {
        call("GET", "/orders/5");
        // verify with timeout waits up to 5 seconds because the listener may save records
        // asynchronously. The successful call must produce a record with no exception.
        verify(logService, timeout(5000)).saveLog(argThat(log -> "查询订单".equals(log.getTitle())
                && log.getUrl().endsWith("/orders/5") && "GET".equals(log.getMethod()) && log.getException() == null));
        assertThat(call("GET", "/orders/-1").body()).contains("id must not be negative");
        // The failing call's record carries the annotation's exception prefix joined to the
        // message.
        verify(logService, timeout(5000)).saveLog(argThat(log -> "查询订单失败: id must not be negative".equals(log.getException())));
    }

    @Test
    void refusesRepeatedRequest() throws Exception {
        // A random name gives each run a new key, since a key from an earlier run may still be in
        // Redis.
        String body = "{\"name\":\"" + UUID.randomUUID() + "\"}";
        assertThat(call("POST", "/submit", body).statusCode()).isEqualTo(200);
        HttpResponse<String> repeat = call("POST", "/submit", body);
        // The identical second body within the expiry is refused with status 429 and the refusal
        // text.
        assertThat(repeat.statusCode()).isEqualTo(429);
        assertThat(repeat.body()).contains("请求过于频繁");
        // A different body produces a different key and passes.
        assertThat(call("POST", "/submit", "{\"name\":\"" + UUID.randomUUID() + "\"}").statusCode()).isEqualTo(200);
    }

    @Test
    void mqttRoundTrip() throws Exception {
        mqttGateway.sendToMqtt("hello".getBytes(StandardCharsets.UTF_8), "frametest/x");
        // Publishes through the gateway and waits up to 5 seconds for the frametest/# handler to
        // record topic:payload after the broker delivers it back.
        assertThat(Beans.RECEIVED.poll(5, TimeUnit.SECONDS)).isEqualTo("frametest/x:hello");
    }

    @Test
    void mqttManagerMatchesTopicFilters() {
        // Each topic is checked against the three test filters and example/#. Each expected result
        // has at most one entry, which shows that no other filter overlaps.
        assertThat(matched("exact/topic")).containsExactly("exact/topic");
        assertThat(matched("sensor/1/temp")).containsExactly("sensor/+/temp");
        // + spans exactly one level, so a topic with two middle levels does not match.
        assertThat(matched("sensor/1/2/temp")).isEmpty();
        // # matches any number of remaining levels.
        assertThat(matched("frametest/a/b")).containsExactly("frametest/#");
        assertThat(matched("nobody/here")).isEmpty();
    }

    @Test
    void cachesReactiveResults() throws Exception {
        String first = call("GET", "/cache/1").body();
        // The second GET is served from the cache and returns the same stored time.
        assertThat(call("GET", "/cache/1").body()).isEqualTo(first);
        // PUT always runs the method and overwrites the entry, so its time differs and the next
        // GET returns it.
        String put = call("PUT", "/cache/1").body();
        assertThat(put).isNotEqualTo(first);
        assertThat(call("GET", "/cache/1").body()).isEqualTo(put);
        // After every example:* key is evicted, the next GET recomputes a new time.
        call("DELETE", "/cache");
        assertThat(call("GET", "/cache/1").body()).isNotEqualTo(put);
    }

    @Test
    void cachesFluxAsItsElements() {
        // The key from any earlier run is removed so that this run's first call is a miss.
        redisTemplate.delete("frametest:3");
        assertThat(numbers.upTo(3).collectList().block()).containsExactly(1, 2, 3);
        assertThat(numbers.upTo(3).collectList().block()).containsExactly(1, 2, 3);
        // CALLS counts only real method runs, and the second call is served from the List stored
        // in Redis. The static counter is never reset, so this holds only when upTo runs nowhere
        // else in the same JVM.
        assertThat(Numbers.CALLS.get()).isEqualTo(1);
    }

    /**
     * Collects the filters of the handlers that MqttManager selects for a topic, in bean order.
     */
    private List<String> matched(String topic) {
        List<String> matched = new ArrayList<>();
        mqttManager.handle(topic, handler -> matched.add(handler.getTopic()));
        return matched;
    }

    private static Search search(int current, int size) {
        Search search = new Search();
        search.setCurrent(current);
        search.setSize(size);
        return search;
    }

    static class Numbers {
        /**
         * Static, so the test can read it directly; it counts actual runs of upTo.
         */
        static final AtomicInteger CALLS = new AtomicInteger();

        /**
         * No timeout is given, so the annotation's default applies. For n=3 the key is
         * frametest:3.
         */
        @ReactiveCacheable(cacheName = "frametest", key = "#n")
        public Flux<Integer> upTo(int n) {
            CALLS.incrementAndGet();
            return Flux.range(1, n);
        }
    }

    @TestConfiguration
    static class Beans {
        /**
         * Shared by every handler built here, each of which adds topic:content to it, and read by
         * the round-trip test.
         */
        static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

        @Bean
        Numbers numbers() {
            return new Numbers();
        }

        @Bean
        MqttEventHandler roundTrip() {
            return handler("frametest/#");
        }

        @Bean
        MqttEventHandler oneLevel() {
            return handler("sensor/+/temp");
        }

        @Bean
        MqttEventHandler exact() {
            return handler("exact/topic");
        }

        /**
         * Builds a handler that records to RECEIVED under the given filter; the three beans differ
         * only in their filter.
         */
        private static MqttEventHandler handler(String filter) {
            return new MqttEventHandler() {
                @Override
                public void handleMessage(String topic, String content) {
                    RECEIVED.add(topic + ":" + content);
                }

                @Override
                public String getTopic() {
                    return filter;
                }
            };
        }
    }
}
