/*
 * Exposes demo HTTP endpoints, each of which exercises one frame feature: in-memory paging, API
 * logging with a business error, idempotent submission, MQTT publishing, and Redis caching of
 * reactive results. The three cache endpoints share the cache name example. GET stores its result,
 * PUT replaces the entry under the same key, and DELETE clears every entry of that cache.
 */
package me.ixnetix.frame.example;

import com.github.pagehelper.PageInfo;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import me.ixnetix.frame.cache.annotations.ReactiveCacheEvict;
import me.ixnetix.frame.cache.annotations.ReactiveCachePut;
import me.ixnetix.frame.cache.annotations.ReactiveCacheable;
import me.ixnetix.frame.common.entity.Search;
import me.ixnetix.frame.common.exception.BusinessException;
import me.ixnetix.frame.ide.annotation.Idempotent;
import me.ixnetix.frame.log.ApiLog;
import me.ixnetix.frame.mqtt.MqttGateway;
import me.ixnetix.frame.webflux.page.PageUtil;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@AllArgsConstructor
public class ExampleController {

    private static final List<String> ITEMS = List.of("a", "b", "c", "d", "e", "f", "g");

    private final MqttGateway mqttGateway;

    @GetMapping("/page")
    public PageInfo<String> page(Search search) {
        // PageUtil slices the seven items by the one-based search. The test shows that current=2
        // and size=3 yield d, e, f and 3 pages.
        return PageUtil.page(search, new PageInfo<>(ITEMS));
    }

    @ApiLog(value = "查询订单", exception = "查询订单失败")
    @GetMapping("/orders/{id}")
    public String order(@PathVariable long id) {
        // A negative id fails with code 400. The test shows that the code and message reach the
        // client in the JSON body and that @ApiLog records the failure.
        if (id < 0) {
            throw new BusinessException(400, "id must not be negative");
        }
        return "order " + id;
    }

    /**
     * A second identical body from the same client address within 3 of the annotation's time units
     * is refused by IdempotentAspect.
     */
    @Idempotent(expireTime = 3)
    @PostMapping("/submit")
    public String submit(@RequestBody Submission submission, HttpServletRequest request) {
        return "submitted " + submission.name + " from " + request.getRemoteAddr();
    }

    @PostMapping("/mqtt")
    public String publish(@RequestParam String topic, @RequestBody String body) {
        // The body is sent as UTF-8 bytes to the given topic, so a subscribed handler whose filter
        // matches, such as example/#, receives it.
        mqttGateway.sendToMqtt(body.getBytes(StandardCharsets.UTF_8), topic);
        return "published";
    }

    @ReactiveCacheable(cacheName = "example", key = "#id", timeout = 60)
    @GetMapping("/cache/{id}")
    public Mono<Item> get(@PathVariable long id) {
        // Each run builds a new Item stamped with the current time, so an unchanged time across
        // requests shows that the reply came from the cache.
        return Mono.fromSupplier(() -> new Item(id, Instant.now()));
    }

    @ReactiveCachePut(cacheName = "example", key = "#id", timeout = 60)
    @PutMapping("/cache/{id}")
    public Mono<Item> put(@PathVariable long id) {
        // The test shows that PUT returns a new time, so the cacheable lookup does not apply to
        // this inner call. The put aspect then overwrites the entry for the same id.
        return get(id);
    }

    @ReactiveCacheEvict(cacheName = "example", allEntries = true)
    @DeleteMapping("/cache")
    public Mono<Void> evict() {
        // The body does nothing, and the evict aspect deletes every key beginning with example:.
        return Mono.empty();
    }

    public static class Submission {
        public String name;
    }

    public record Item(long id, Instant time) {
    }
}
