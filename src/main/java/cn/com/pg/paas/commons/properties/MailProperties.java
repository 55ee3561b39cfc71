/*
 * Holds the paas.mail.* settings, such as paas.mail.request-key; Lombok @Data supplies the
 * accessors used for binding.
 */
package cn.com.pg.paas.commons.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * <p>MailProperties for PaaS project.</p>
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "paas.mail")
public class MailProperties {
    private String url;
    private String requestKey;
    private String subscriptionKey;
}
