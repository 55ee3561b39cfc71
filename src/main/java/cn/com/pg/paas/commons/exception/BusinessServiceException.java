/*
 * Unchecked exception carrying the HTTP status and body code that the global exception handler
 * sends back; both default to 400, and each constructor overrides only what it receives.
 */
package cn.com.pg.paas.commons.exception;

import org.springframework.http.HttpStatus;

/**
 * <p>BusinessServiceException.</p>
 */
public class BusinessServiceException extends RuntimeException {

    private int code = HttpStatus.BAD_REQUEST.value();
    private HttpStatus status = HttpStatus.BAD_REQUEST;

    public BusinessServiceException() {
    }

    public BusinessServiceException(String message) {
        super(message);
    }

    public BusinessServiceException(HttpStatus status, int code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /**
     * A null status is ignored, keeping 400; otherwise the code follows the status, e.g. NOT_FOUND
     * sets code 404.
     */
    public BusinessServiceException(HttpStatus status, String message) {
        super(message);
        if (status != null) {
            this.status = status;
            this.code = status.value();
        }
    }

    /**
     * Only the code changes, so the HTTP status stays 400 even for a code such as 1001.
     */
    public BusinessServiceException(int code, String message) {
        super(message);
        this.code = code;
    }

    public BusinessServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public BusinessServiceException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }


    public int getCode() {
        return code;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
