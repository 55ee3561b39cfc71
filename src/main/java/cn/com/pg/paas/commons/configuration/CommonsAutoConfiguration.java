/*
 * Registers the SSO service, the mail service and the custom error controller as beans, and binds
 * the APIM, SSO and mail property classes from application properties.
 */
package cn.com.pg.paas.commons.configuration;

import cn.com.pg.paas.commons.exception.CustomErrorController;
import cn.com.pg.paas.commons.properties.ApimProperties;
import cn.com.pg.paas.commons.properties.MailProperties;
import cn.com.pg.paas.commons.properties.SsoProperties;
import cn.com.pg.paas.commons.service.MailService;
import cn.com.pg.paas.commons.service.SsoService;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <p>Paas Commons configuration.</p>
 */
@Configuration
@AutoConfigureBefore(ErrorMvcAutoConfiguration.class)
@EnableConfigurationProperties({ApimProperties.class, SsoProperties.class, MailProperties.class})
public class CommonsAutoConfiguration {
    @Bean
    public SsoService ssoService() {
        return new SsoService();
    }

    @Bean
    public MailService mailService() {
        return new MailService();
    }

    // The class is ordered before Spring Boot's error MVC auto-configuration, so this controller
    // bean is already defined when that configuration checks for existing beans.
    @Bean
    public CustomErrorController customErrorController() {
        return new CustomErrorController();
    }
}
