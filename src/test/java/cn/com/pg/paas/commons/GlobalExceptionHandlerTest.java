/*
 * Boots an application with the global exception handler and a controller whose endpoints each
 * fail in one way, then checks through MockMvc the status and ErrorInfo JSON each failure gets.
 * Validation and missing-parameter errors give 400 and a wrong content type gives 415.
 * BusinessServiceException gives its own status and code, an upstream HTTP error gives its status
 * and body text, and an I/O failure gives 408.
 */
package cn.com.pg.paas.commons;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cn.com.pg.paas.commons.annotation.EnableGlobalExceptionHandler;
import cn.com.pg.paas.commons.exception.BusinessServiceException;

import java.nio.charset.StandardCharsets;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import lombok.Data;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

@SpringBootTest
@AutoConfigureMockMvc
class GlobalExceptionHandlerTest {

    @Configuration
    @EnableAutoConfiguration
    @EnableGlobalExceptionHandler
    @Import(FailingController.class)
    static class App {
    }

    @Data
    static class Form {
        @NotBlank
        private String name;
    }

    @RestController
    static class FailingController {
        @PostMapping(value = "/form", consumes = MediaType.APPLICATION_JSON_VALUE)
        String form(@Valid @RequestBody Form form) {
            return form.getName();
        }

        @GetMapping("/business")
        String business(@RequestParam(required = false) HttpStatus status, @RequestParam int code) {
            throw new BusinessServiceException(status, code, "business failed");
        }

        @GetMapping("/upstream")
        String upstream() {
            // The body is JSON without a message field, and the test expects the whole body text
            // back as the message.
            throw HttpClientErrorException.create(HttpStatus.CONFLICT, "Conflict", null,
                    "{\"reason\":\"taken\"}".getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        }

        @GetMapping("/io")
        String io() {
            // RestTemplate throws ResourceAccessException on I/O errors; the test expects this to
            // be answered as 408.
            throw new ResourceAccessException("I/O error on GET request");
        }
    }

    @Autowired
    MockMvc mvc;

    @Test
    void requestErrorsAnswer400AndMediaType415() throws Exception {
        // Each field error is written as field:message followed by a newline and a space, so one
        // blank name gives "name:must not be blank\n ".
        mvc.perform(post("/form").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\" \"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value(400))
                .andExpect(jsonPath("$.message").value("name:must not be blank\n "));
        // No code parameter is sent, so the message must name the missing 'code'.
        mvc.perform(get("/business"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message", containsString("'code'")));
        mvc.perform(post("/form").contentType(MediaType.TEXT_PLAIN).content("x"))
                .andExpect(status().isUnsupportedMediaType())
                .andExpect(jsonPath("$.code").value(415))
                .andExpect(jsonPath("$.message").value("request http media type is not supported."));
    }

    @Test
    void businessExceptionAnswersItsStatusAndCode() throws Exception {
        // The status NOT_FOUND sets the HTTP status, and the body code is 404 although code was 0,
        // as asserted.
        mvc.perform(get("/business").param("status", "NOT_FOUND").param("code", "0"))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.code").value(404))
                .andExpect(jsonPath("$.message").value("business failed"));
        // With no status the answer is 400 and the given code 7 is kept in the body.
        mvc.perform(get("/business").param("code", "7"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value(7));
    }

    @Test
    void upstreamFailuresAnswerUpstreamStatusOr408() throws Exception {
        mvc.perform(get("/upstream"))
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.code").value(409))
                .andExpect(jsonPath("$.message").value("{\"reason\":\"taken\"}"));
        mvc.perform(get("/io"))
                .andExpect(status().isRequestTimeout())
                .andExpect(jsonPath("$.code").value(408));
    }
}
