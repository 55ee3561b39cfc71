/*
 * Boots a whole application on a random port with the library's auto-configuration. The first test
 * checks that MailService, SsoService and the two property beans exist, with values bound from the
 * test properties. The second checks that a request no controller method answers, or one that
 * throws an exception no handler takes, still gets an ErrorInfo body with the matching status.
 */
package cn.com.pg.paas.commons;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.pg.paas.commons.dto.ErrorInfo;
import cn.com.pg.paas.commons.properties.ApimProperties;
import cn.com.pg.paas.commons.properties.MailProperties;
import cn.com.pg.paas.commons.service.MailService;
import cn.com.pg.paas.commons.service.SsoService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * apim.url and apim.api-key bind to ApimProperties and paas.mail.request-key to MailProperties;
 * the first test reads the api key and request key back.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "apim.url=http://localhost:8090", "apim.api-key=test-api-key", "paas.mail.request-key=test-request-key"})
class CommonsAutoConfigurationTest {

    // @Import registers UnhandledController as a bean, so /unhandled exists in this context.
    @Configuration
    @EnableAutoConfiguration
    @Import(UnhandledController.class)
    static class App {
    }

    @RestController
    static class UnhandledController {
        /**
         * Throws on purpose so the test can see how an exception that no handler takes is
         * answered.
         */
        @GetMapping("/unhandled")
        String unhandled() {
            throw new IllegalStateException("no handler takes this");
        }
    }

    @Autowired
    ApplicationContext context;

    @Autowired
    TestRestTemplate rest;

    @Test
    void applicationGetsTheBeansAndBoundProperties() {
        assertThat(context.getBean(MailService.class)).isNotNull();
        assertThat(context.getBean(SsoService.class)).isNotNull();
        assertThat(context.getBean(ApimProperties.class).getApiKey()).isEqualTo("test-api-key");
        assertThat(context.getBean(MailProperties.class).getRequestKey()).isEqualTo("test-request-key");
    }

    @Test
    void errorsOutsideHandlersAnswerErrorInfo() {
        // An unknown path has no handler, so the 404 comes from the error controller; the asserted
        // message is the reason phrase, which it answers when the request's error message is
        // empty.
        ResponseEntity<ErrorInfo> notFound = rest.getForEntity("/no-such-path", ErrorInfo.class);
        assertThat(notFound.getStatusCodeValue()).isEqualTo(404);
        assertThat(notFound.getBody().getCode()).isEqualTo(404);
        assertThat(notFound.getBody().getMessage()).isEqualTo("Not Found");

        ResponseEntity<ErrorInfo> failed = rest.getForEntity("/unhandled", ErrorInfo.class);
        assertThat(failed.getStatusCodeValue()).isEqualTo(500);
        assertThat(failed.getBody().getCode()).isEqualTo(500);
    }
}
