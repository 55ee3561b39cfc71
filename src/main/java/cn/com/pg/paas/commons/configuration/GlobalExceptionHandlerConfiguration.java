/*
 * Declares the global exception handler as a bean; an application pulls it in by annotating a
 * configuration class with @EnableGlobalExceptionHandler, which imports this class.
 */
package cn.com.pg.paas.commons.configuration;

import cn.com.pg.paas.commons.advice.GlobalExceptionHandler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <p>GlobalExceptionHandler configuration.</p>
 */
@Configuration
public class GlobalExceptionHandlerConfiguration {
    @Bean
    public GlobalExceptionHandler globalExceptionHandler() {
        return new GlobalExceptionHandler();
    }
}
