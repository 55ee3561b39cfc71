/*
 * Drives ApimService and MailService over real HTTP and records each request into fields: the
 * path, the decoded query, the body text and the subscription key header. Every request is
 * answered with answerStatus and answer, which a test may change before sending. Tests then
 * compare what arrived with what they set and recompute the signature with expectedSign. Mail
 * tests build beans with ApplicationContextRunner from CommonsAutoConfiguration and properties
 * that point apim.url at this server.
 */
package cn.com.pg.paas.commons;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.pg.paas.commons.configuration.CommonsAutoConfiguration;
import cn.com.pg.paas.commons.exception.BusinessServiceException;
import cn.com.pg.paas.commons.properties.ApimProperties;
import cn.com.pg.paas.commons.service.ApimService;
import cn.com.pg.paas.commons.service.MailService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.StreamUtils;

/**
 * ApimService and MailService against a small HTTP server on localhost that records what arrives.
 */
class GatewayRequestTest {

    /**
     * Shared by apimProperties, the mail context properties and expectedSign, so the sign the test
     * recomputes uses the same secret as the client.
     */
    private static final String SECRET = "test-secret";

    private HttpServer server;
    private String baseUrl;
    /**
     * record overwrites these on every request; JUnit makes a new instance for each test, so they
     * start null and path stays null if nothing arrives.
     */
    private String path;
    private Map<String, String> query;
    private String body;
    private String subscriptionKey;
    /**
     * By default the server answers 200 with a JSON object, so a Map response class can read it; a
     * failure test sets both fields before sending.
     */
    private int answerStatus = 200;
    private String answer = "{\"result\":\"ok\"}";

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port; the real one is read back into baseUrl once
        // the server runs.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::record);
        server.start();
        baseUrl = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private void record(HttpExchange exchange) throws IOException {
        path = exchange.getRequestURI().getPath();
        query = new TreeMap<>();
        // The raw query is split on & and = before decoding, so an encoded & or = inside a value,
        // as in the city value, stays part of that value.
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        // An empty string when the request has no body, which the bodyless test and expectedSign
        // rely on.
        body = StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8);
        subscriptionKey = exchange.getRequestHeaders().getFirst(ApimService.APIM_SUBSCRIPTION_KEY);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The length must be sent before the body; closing the stream in the try completes the
        // exchange.
        exchange.sendResponseHeaders(answerStatus, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Rebuilds the sign from what arrived. It takes every decoded query pair except sign, adds
     * body=<text> when a body came, and sorts the whole "key=value" strings. It joins them with &,
     * wraps them in SECRET on both sides and returns the upper-case SHA-256 hex. E.g. {api_key=k,
     * nonce_str=n, timestamp=t} with no body hashes SECRET + "api_key=k&nonce_str=n&timestamp=t" +
     * SECRET.
     */
    private String expectedSign() {
        List<String> pairs = new ArrayList<>();
        query.forEach((key, value) -> {
            if (!key.equals("sign")) {
                pairs.add(key + "=" + value);
            }
        });
        if (!body.isEmpty()) {
            pairs.add("body=" + body);
        }
        Collections.sort(pairs);
        return DigestUtils.sha256Hex(SECRET + String.join("&", pairs) + SECRET).toUpperCase();
    }

    private ApimProperties apimProperties(String url) {
        ApimProperties properties = new ApimProperties();
        properties.setUrl(url);
        properties.setApiKey("test-api-key");
        properties.setSecret(SECRET);
        return properties;
    }

    @Test
    void apimRequestIsSignedAndSentToBaseUrlPlusPath() throws Exception {
        // The value holds &, =, + and # so the client's query encoding is tested. The map is a
        // mutable HashMap so the last assertion can show the client left it holding only city.
        Map<String, String> callerQuery = new HashMap<>(Collections.singletonMap("city", "New York & Co=1+2#3"));

        // {id} is filled from pathVariables and the path is added after the url's own /gateway,
        // giving /gateway/orders/7.
        Map<String, Object> result = ApimService.builder()
                .apimProperties(apimProperties(baseUrl + "/gateway"))
                .path("/orders/{id}")
                .pathVariables(new Object[]{7})
                .method(HttpMethod.POST)
                .queryVariables(callerQuery)
                .body(Collections.singletonMap("id", 7))
                .responseClass(Map.class)
                .build()
                .<Map<String, Object>>request().getBody();

        assertThat(result).containsEntry("result", "ok");
        assertThat(path).isEqualTo("/gateway/orders/7");
        assertThat(body).isEqualTo("{\"id\":7}");
        assertThat(query).containsEntry("city", "New York & Co=1+2#3").containsEntry("api_key", "test-api-key")
                .containsKeys("nonce_str", "timestamp", "sign");
        assertThat(query.get("sign")).isEqualTo(expectedSign());
        // The timestamp is read in this pattern as local time and must lie within one minute of
        // now.
        long sent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(query.get("timestamp")).getTime();
        assertThat(Math.abs(System.currentTimeMillis() - sent)).isLessThan(60_000);
        assertThat(callerQuery).containsOnlyKeys("city");
    }

    @Test
    void fullUrlPathSkipsBaseUrlAndBodylessRequestSignsNoBody() {
        // The path is a full URL, so the request only reaches this server if the properties url,
        // port 1 with nothing listening, is ignored.
        Object result = ApimService.builder()
                .apimProperties(apimProperties("http://localhost:1/unused"))
                .path(baseUrl + "/direct")
                .build()
                .request().getBody();

        // The assertion expects the JSON answer as a Map even though no responseClass was given.
        assertThat(result).isInstanceOf(Map.class);
        assertThat(path).isEqualTo("/direct");
        assertThat(body).isEmpty();
        // No body arrived, so the expected sign has no body= pair.
        assertThat(query.get("sign")).isEqualTo(expectedSign());
    }

    /**
     * Loads only CommonsAutoConfiguration; requestKey is a parameter so a test can leave
     * paas.mail.request-key empty.
     */
    private ApplicationContextRunner mailContext(String requestKey) {
        return new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(CommonsAutoConfiguration.class))
                .withPropertyValues("apim.url=" + baseUrl, "apim.api-key=test-api-key", "apim.secret=" + SECRET,
                        "paas.mail.subscription-key=test-subscription", "paas.mail.request-key=" + requestKey);
    }

    @Test
    void mailIsPostedThroughApimWithSortedRecipientsAndBase64Content() throws Exception {
        // The to list is unsorted and has a duplicate; the assertions expect it sorted without the
        // duplicate, and the content as UTF-8 Base64.
        mailContext("test-request-key").run(context -> context.getBean(MailService.class)
                .send("b@x.com,a@x.com,b@x.com", "c@x.com", null, "Report", "Hello 世界"));

        // The mail goes to this fixed path under apim.url. paas.mail.subscription-key is sent as
        // the subscription key header, and paas.mail.request-key as subscriptionKey inside the
        // body.
        assertThat(path).isEqualTo("/paas-mail-service/v1/mail");
        assertThat(subscriptionKey).isEqualTo("test-subscription");
        assertThat(query.get("sign")).isEqualTo(expectedSign());
        JsonNode mail = new ObjectMapper().readTree(body);
        assertThat(mail.get("subscriptionKey").asText()).isEqualTo("test-request-key");
        assertThat(mail.get("to").toString()).isEqualTo("[\"a@x.com\",\"b@x.com\"]");
        assertThat(mail.get("cc").toString()).isEqualTo("[\"c@x.com\"]");
        assertThat(mail.get("subject").asText()).isEqualTo("Report");
        assertThat(mail.get("content").asText()).isEqualTo("SGVsbG8g5LiW55WM");
    }

    @Test
    void mailChecksFailInOrderBeforeAnyRequest() {
        // With an empty request key this check fires although the recipient and subject are empty
        // too, so it runs first.
        mailContext("").run(context -> assertThatThrownBy(() -> context.getBean(MailService.class)
                .send("", null, null, "", "x")).hasMessageContaining("mailServiceRequestKey cannot be empty"));
        mailContext("test-request-key").run(context -> {
            MailService mailService = context.getBean(MailService.class);
            // A blank subject fails before an empty recipient does. A recipient of only spaces
            // also counts as empty and carries BAD_REQUEST.
            assertThatThrownBy(() -> mailService.send("", null, null, " ", "x"))
                    .hasMessageContaining("subject cannot be empty");
            assertThatThrownBy(() -> mailService.send(" ", null, null, "Report", "x"))
                    .isInstanceOfSatisfying(BusinessServiceException.class,
                            e -> assertThat(e.getStatus()).isEqualTo(HttpStatus.BAD_REQUEST))
                    .hasMessageContaining("recipient cannot be empty");
        });
        // A MailService made with new gets no Spring injection; its send fails with code 404
        // instead of reaching the server.
        assertThatThrownBy(() -> new MailService().send("a@x.com", null, null, "Report", "x"))
                .isInstanceOfSatisfying(BusinessServiceException.class, e -> assertThat(e.getCode()).isEqualTo(404));
        // path still null shows none of the failing sends reached the server.
        assertThat(path).isNull();
    }

    @Test
    void mailUpstreamErrorComesBackWithItsStatusAndMessage() {
        // The server answers 401 with a JSON message field. The assertions expect a
        // BusinessServiceException with that status, code 401 and the field's text as its message.
        answerStatus = 401;
        answer = "{\"code\":401,\"message\":\"invalid subscription key\"}";

        mailContext("test-request-key").run(context -> assertThatThrownBy(() -> context.getBean(MailService.class)
                .send("a@x.com", null, null, "Report", "x"))
                .isInstanceOfSatisfying(BusinessServiceException.class, e -> {
                    assertThat(e.getStatus()).isEqualTo(HttpStatus.UNAUTHORIZED);
                    assertThat(e.getCode()).isEqualTo(401);
                })
                .hasMessage("invalid subscription key"));
    }
}
