/*
 * Holds the paas.sso.* settings: the login, logout, redirect, code-validation and user-info URLs
 * plus a subscription key; Lombok @Data supplies the binding setters.
 */
package cn.com.pg.paas.commons.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
@ConfigurationProperties(prefix = "paas.sso")
public class SsoProperties {
    private String logInUrl;
    private String logOutUrl;
    private String redirectUrl;
    private String codeValidateUrl;
    private String userInfoUrl;
    private String subscriptionKey;
}
