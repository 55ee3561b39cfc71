package cn.com.pg.paas.commons.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * <p>Exception helpers.</p>
 */
public final class ExceptionUtils {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private ExceptionUtils() {
    }

    /**
     * The "message" of a JSON object body, else the body text when it is not empty, else the
     * exception's own message.
     */
    public static String extractMessage(HttpStatusCodeException e) {
        String body = e.getResponseBodyAsString();
        if (StringUtils.isEmpty(body)) {
            return e.getMessage();
        }
        try {
            JsonNode message = OBJECT_MAPPER.readTree(body).get("message");
            if (message != null) {
                return message.asText();
            }
        } catch (IOException ignored) {
            // not JSON: the body text is the message
        }
        return body;
    }
}
