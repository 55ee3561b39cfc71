/*
 * Stand-in for the APIM gateway and the mail service behind it, for running the example here.
 * Not part of the library. JDK only:
 *
 *   java stubs/ApimGateway.java example/src/main/resources/application.properties
 *
 * It reads the same apim.url (its port), apim.api-key, apim.secret, paas.mail.subscription-key and
 * paas.mail.request-key as the example. Every request must carry the api key and a sign computed by
 * the rule of ApimService; POST /paas-mail-service/v1/mail "delivers" the mail by printing it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Loads the properties file named by the first argument, listens on localhost at the port of
 * apim.url and sends every path to handle, which checks a request in a fixed order: api_key query
 * value, then the sign recomputed by sign over the decoded query and body, then POST to MAIL_API,
 * then the subscription header, then the mail's subscriptionKey, so a bad sign gives 401 even on
 * an unknown path. The body is read by the small Json parser into maps, lists, strings, doubles,
 * booleans and nulls; the to, cc and bcc lists are counted, and the Base64 content is decoded and
 * printed. Any RuntimeException along the way, such as malformed JSON or a field of the wrong
 * type, is answered as 400. Each answer is a {"code","message"} JSON body, escaped by answer for
 * backslashes and quotes, and is also logged.
 */
public class ApimGateway {

    static final String MAIL_API = "/paas-mail-service/v1/mail";

    static Properties config = new Properties();

    public static void main(String[] args) throws Exception {
        try (Reader reader = new FileReader(args[0], StandardCharsets.UTF_8)) {
            config.load(reader);
        }
        int port = URI.create(config.getProperty("apim.url")).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ApimGateway::handle);
        server.start();
        System.out.println("APIM gateway stand-in listening on http://localhost:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
            if (!config.getProperty("apim.api-key").equals(query.get("api_key"))) {
                answer(exchange, 401, "api_key is missing or not valid");
                return;
            }
            if (!sign(query, body).equals(query.get("sign"))) {
                answer(exchange, 401, "sign does not match the request");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if (!path.equals(MAIL_API) || !exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 404, "no API at " + exchange.getRequestMethod() + " " + path);
                return;
            }
            String subscriptionKey = exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
            if (!config.getProperty("paas.mail.subscription-key").equals(subscriptionKey)) {
                answer(exchange, 401, "Ocp-Apim-Subscription-Key is missing or not valid");
                return;
            }
            Map<?, ?> mail = (Map<?, ?>) new Json(body).value();
            if (!config.getProperty("paas.mail.request-key").equals(mail.get("subscriptionKey"))) {
                answer(exchange, 400, "subscriptionKey of the mail is missing or not valid");
                return;
            }
            List<Object> recipients = new ArrayList<>();
            for (String field : new String[]{"to", "cc", "bcc"}) {
                if (mail.get(field) != null) {
                    recipients.addAll((List<?>) mail.get(field));
                }
            }
            String content = mail.get("content") == null ? ""
                    : new String(Base64.getDecoder().decode((String) mail.get("content")), StandardCharsets.UTF_8);
            System.out.println("---- mail delivered ----");
            System.out.println("to:      " + mail.get("to"));
            System.out.println("cc:      " + mail.get("cc"));
            System.out.println("bcc:     " + mail.get("bcc"));
            System.out.println("subject: " + mail.get("subject"));
            System.out.println(content);
            System.out.println("------------------------");
            answer(exchange, 200, "mail sent to " + recipients.size() + " recipients");
        } catch (RuntimeException e) {
            answer(exchange, 400, "bad request: " + e);
        }
    }

    static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /**
     * SHA-256, upper-case hex, of secret + the sorted "key=value" pairs but the sign, with
     * "body=<text>" when the body is not blank, joined by "&" + secret.
     */
    static String sign(Map<String, String> query, String body) throws IOException {
        List<String> pairs = new ArrayList<>();
        query.forEach((key, value) -> {
            if (!key.equals("sign")) {
                pairs.add(key + "=" + value);
            }
        });
        if (!body.isBlank()) {
            pairs.add("body=" + body);
        }
        Collections.sort(pairs);
        String secret = config.getProperty("apim.secret");
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((secret + String.join("&", pairs) + secret).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static void answer(HttpExchange exchange, int status, String message) throws IOException {
        String json = "{\"code\":" + status + ",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + json);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The JSON the mail payload needs: objects, arrays, strings, numbers, true, false and null.
     */
    static class Json {
        final String text;
        int pos;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(pos);
            if (c == '{' || c == '[') {
                boolean object = c == '{';
                char close = object ? '}' : ']';
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                pos++;
                skipSpace();
                if (text.charAt(pos) == close) {
                    pos++;
                    return object ? map : list;
                }
                do {
                    Object item = value();
                    if (object) {
                        skipSpace();
                        expect(':');
                        map.put((String) item, value());
                    } else {
                        list.add(item);
                    }
                    skipSpace();
                } while (text.charAt(pos++) == ',');
                if (text.charAt(pos - 1) != close) {
                    throw new IllegalArgumentException("expected " + close + " at " + (pos - 1));
                }
                return object ? map : list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                pos++;
                while ((c = text.charAt(pos++)) != '"') {
                    if (c == '\\') {
                        c = text.charAt(pos++);
                        switch (c) {
                            case 'n': sb.append('\n'); break;
                            case 't': sb.append('\t'); break;
                            case 'r': sb.append('\r'); break;
                            case 'b': sb.append('\b'); break;
                            case 'f': sb.append('\f'); break;
                            case 'u': sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
                            default: sb.append(c);
                        }
                    } else {
                        sb.append(c);
                    }
                }
                return sb.toString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("unexpected '" + c + "' at " + pos);
            }
            return Double.valueOf(text.substring(start, pos));
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        void expect(char c) {
            if (text.charAt(pos++) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + (pos - 1));
            }
        }
    }
}
