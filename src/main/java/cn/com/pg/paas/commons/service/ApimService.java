package cn.com.pg.paas.commons.service;

import cn.com.pg.paas.commons.properties.ApimProperties;
import cn.com.pg.paas.commons.utils.JsonUtils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.ssl.SSLContexts;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriUtils;

/**
 * APIM Service
 *
 */
@Slf4j
@Builder
public class ApimService {

    /**
     * Header name callers put into headers to pass their subscription key, as MailService does.
     */
    public static final String APIM_SUBSCRIPTION_KEY = "Ocp-Apim-Subscription-Key";

    /**
     * Timeouts are in milliseconds: 60000 is 60 seconds, both for connecting and for reading.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 60000;
    public static final int DEFAULT_READ_TIMEOUT = 60000;


    /**
     * apim properties
     */
    private ApimProperties apimProperties;
    /**
     * request path
     */
    private String path;
    /**
     * request method
     */
    private HttpMethod method;
    /**
     * request query variable
     */
    private Map<String, String> queryVariables;
    /**
     * request header
     */
    private Map<String, String> headers;
    /**
     * request body
     */
    private Object body;
    /**
     * return the Class
     */
    private Class responseClass;
    /**
     * return the ParameterizedTypeReference
     */
    private ParameterizedTypeReference responseTypeReference;
    /**
     * path variables
     */
    private Object[] pathVariables;


    /**
     * One client shared by every instance and every request, built once when the class loads.
     */
    private static RestTemplate restTemplate;


    static {
        try {
            SSLContext sslContext = SSLContexts.createDefault();
            SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(DEFAULT_READ_TIMEOUT).build();

            // LaxRedirectStrategy also follows redirects answered to POST and DELETE, not only GET
            // and HEAD.
            CloseableHttpClient httpClient = HttpClients.custom()
                    .setSSLContext(sslContext).setRedirectStrategy(new LaxRedirectStrategy())
                    .setDefaultSocketConfig(socketConfig).build();

            HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
            requestFactory.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            requestFactory.setReadTimeout(DEFAULT_READ_TIMEOUT);
            requestFactory.setHttpClient(httpClient);

            restTemplate = new RestTemplate(requestFactory);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }


    /**
     * send request
     *
     * @param <T> result type
     * @return the ResponseEntity
     */
    public <T> ResponseEntity<T> request() {

        // init param
        this.initParam();

        // A fresh nonce and timestamp on each call, so two calls with the same input get different
        // signatures.
        String nonceStr = UUID.randomUUID().toString();
        String timestamp = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");

        // These go into the copied map after the caller's entries, so they override any caller
        // value under the same names, and they are always signed.
        queryVariables.put("api_key", apimProperties.getApiKey());
        queryVariables.put("nonce_str", nonceStr);
        queryVariables.put("timestamp", timestamp);

        StringBuilder url = new StringBuilder();

        // A path starting with "http" or "ws" (https and wss included) is used as a full URL, and
        // the configured base URL is skipped. Path variables are expanded here, before the query.
        if (StringUtils.startsWithAny(path, "http", "ws")) {
            url.append(restTemplate.getUriTemplateHandler().expand(path, this.pathVariables));
        } else {
            url.append(restTemplate.getUriTemplateHandler().expand(apimProperties.getUrl() + path, this.pathVariables));
        }

        // The map always holds at least the three entries above, so the first entry always gets
        // "?" and the sign can always be appended with "&". Keys and values are encoded, so "&", "=",
        // "#" and "+" in them reach the server as they are.
        int index = 0;
        for (Map.Entry<String, String> entry : queryVariables.entrySet()) {

            if (index == 0) {
                url.append("?");
            } else {
                url.append("&");
            }

            url.append(UriUtils.encode(entry.getKey(), StandardCharsets.UTF_8)).append("=")
                    .append(UriUtils.encode(entry.getValue(), StandardCharsets.UTF_8));
            index++;

        }

        // A String body is sent as it is rather than serialised again as a JSON string. The same
        // text is both sent and signed.
        String bodyStr;
        if (this.body instanceof String) {
            bodyStr = this.body.toString();
        } else {
            bodyStr = JsonUtils.obj2Json(this.body);
        }

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAll(headers);

        HttpEntity httpEntity = new HttpEntity(bodyStr, httpHeaders);

        // Signed over the same map and body text that go into the request. The sign itself is not
        // part of its own input.
        String sign = createSign(queryVariables, bodyStr);

        url.append("&sign=").append(sign);

        log.info("request url:{}", url);
        // header values may carry the subscription key, so only the names are logged
        log.info("request header:{}", httpEntity.getHeaders().keySet());
        log.info("request body:{}", this.body);

        // A type reference wins over responseClass. With neither, the response is read as Object.
        if (responseTypeReference != null) {
            return restTemplate.exchange(URI.create(url.toString()), this.method, httpEntity, this.responseTypeReference);
        } else if (responseClass != null) {
            return restTemplate.exchange(URI.create(url.toString()), this.method, httpEntity, this.responseClass);
        } else {
            return restTemplate.exchange(URI.create(url.toString()), this.method, httpEntity, (Class<T>) Object.class);
        }

    }


    /**
     * Fills in defaults and copies the caller's maps, so the puts in request() neither change the
     * caller's maps nor fail on unmodifiable ones.
     */
    private void initParam() {

        if (this.path == null) {
            this.path = "";
        }

        if (this.method == null) {
            this.method = HttpMethod.GET;
        }

        if (queryVariables == null) {
            queryVariables = new HashMap<>();
        } else {
            queryVariables = new HashMap<>(queryVariables);
        }

        if (this.headers == null) {
            this.headers = new HashMap<>();
        } else {
            this.headers = new HashMap<>(this.headers);
        }

        if (this.pathVariables == null) {
            this.pathVariables = new Object[]{};
        }

    }


    /**
     * Sorts "key=value" strings and adds "body=<text>" when the body is not blank. It joins them
     * with "&", wraps the result in the secret on both sides and returns upper-case SHA-256 hex.
     * Example: with secret S, query {timestamp=t, api_key=k, nonce_str=n} and body {"a":1}, the
     * hashed text is S + api_key=k&body={"a":1}&nonce_str=n&timestamp=t + S.
     */
    private String createSign(Map<String, String> queryVariables, String body) {

        List<String> paramList = new ArrayList<>();

        queryVariables.forEach((key, value) -> {
            Collections.addAll(paramList, key + "=" + value);
        });

        if (StringUtils.isNotBlank(body)) {
            Collections.addAll(paramList, "body=" + body);
        }

        // Sorting whole strings gives a fixed order, whatever order the HashMap iterates in for
        // the URL.
        Collections.sort(paramList);
        String paramStr = String.format("%s%s%s", apimProperties.getSecret(), StringUtils.join(paramList, "&"), apimProperties.getSecret());

        return DigestUtils.sha256Hex(paramStr).toUpperCase();

    }

}
