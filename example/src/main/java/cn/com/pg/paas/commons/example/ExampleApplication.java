/*
 * Starts a Spring Boot application that is also its own REST controller: a POST to /mail takes the
 * recipients, title and optional content as request parameters and hands them to the injected
 * MailService. The global exception handler is switched on, so a failure in send leaves this
 * method before the text is returned.
 */
package cn.com.pg.paas.commons.example;

import cn.com.pg.paas.commons.annotation.EnableGlobalExceptionHandler;
import cn.com.pg.paas.commons.service.MailService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>Example application: sends mail through the auto-configured MailService.</p>
 */
@SpringBootApplication
@EnableGlobalExceptionHandler
@RestController
public class ExampleApplication {

    @Autowired
    MailService mailService;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @PostMapping("/mail")
    public String mail(@RequestParam String to, @RequestParam String title,
                       @RequestParam(required = false) String cc, @RequestParam(required = false) String bcc,
                       @RequestParam(required = false) String content) {
        // send takes cc and bcc before the title, an order unlike this method's parameters; cc,
        // bcc and content are null when the request leaves them out.
        mailService.send(to, cc, bcc, title, content);
        return "mail sent";
    }
}
