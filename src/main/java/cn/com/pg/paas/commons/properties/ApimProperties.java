/*
 * Holds the apim.* settings, e.g. apim.api-key binds to apiKey through relaxed binding; Lombok
 * @Data supplies the setters that binding needs.
 */
package cn.com.pg.paas.commons.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * <p>ApimProperties for PaaS project.</p>
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "apim")
public class ApimProperties {
    private String apiKey;
    private String secret;
    private String url;
    private String subscriptionKey;
}
