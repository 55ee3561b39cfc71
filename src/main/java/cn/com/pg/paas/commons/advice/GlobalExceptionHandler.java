/*
 * Turns exceptions thrown from Spring MVC controllers into error bodies with a numeric code and a
 * message, and logs the request URL and query string for each at warn level. Spring picks each
 * handler by the exception type it declares. Some handlers build a ResponseEntity so the status
 * can be chosen at runtime, while others rely on a fixed @ResponseStatus. Validation failures are
 * flattened into one field-by-field message by buildValidationMessage, and business errors carry
 * their own status and code. Errors from outgoing REST calls are relayed with the downstream
 * status.
 */
package cn.com.pg.paas.commons.advice;

import cn.com.pg.paas.commons.dto.ErrorInfo;
import cn.com.pg.paas.commons.exception.BusinessServiceException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;

@ControllerAdvice
@Slf4j
public class GlobalExceptionHandler {

    /**
     * Request binding and validation failures are all answered with 400; the three types expose
     * their details differently, so the method branches on the concrete type.
     */
    @ExceptionHandler(value = {BindException.class, MethodArgumentNotValidException.class,
            MissingServletRequestParameterException.class})
    @ResponseBody
    public ResponseEntity<ErrorInfo> bindingException(Exception e, HttpServletRequest request) {
        log.warn("RequestURL:[{}],queryString ：[{}] , bindingException :[{}]",
                request.getRequestURL(), request.getQueryString(), e.toString());

        // Stays null for a missing request parameter, which returns early because that exception
        // carries no binding result.
        BindingResult bindingResult = null;
        if (e instanceof BindException) {
            bindingResult = ((BindException) e).getBindingResult();
        } else if (e instanceof MethodArgumentNotValidException) {
            bindingResult = ((MethodArgumentNotValidException) e).getBindingResult();
        } else if (e instanceof MissingServletRequestParameterException) {
            String message = ((MissingServletRequestParameterException) e).getMessage();
            return ResponseEntity.badRequest().body(
                    new ErrorInfo(HttpStatus.BAD_REQUEST.value(), message));
        }

        // Only field errors feed the message, so a result holding only object-level errors yields
        // an empty string here.
        if (bindingResult != null && bindingResult.hasErrors()) {
            String message = buildValidationMessage(bindingResult);
            log.info("error message:{}", message);
            return ResponseEntity.badRequest().body(new ErrorInfo(HttpStatus.BAD_REQUEST.value(), message));
        }
        // Reached when no binding result with errors was found, so the exception's own message is
        // used instead.
        return ResponseEntity.badRequest().body(new ErrorInfo(HttpStatus.BAD_REQUEST.value(), e.getMessage()));

    }

    /**
     * Business errors choose their own HTTP status and body code; the exception is logged once
     * with its stack trace and once with the request details.
     */
    @ExceptionHandler(value = BusinessServiceException.class)
    @ResponseBody
    public ResponseEntity<ErrorInfo> exception(BusinessServiceException e, HttpServletRequest request) {
        log.warn(e.getMessage(), e);
        // A status passed as null through the three-argument constructor falls back to 400 here.
        HttpStatus httpStatus = e.getStatus() == null ? HttpStatus.BAD_REQUEST : e.getStatus();
        // A code of 0 is replaced by the status value, e.g. status 404 with code 0 gives body code
        // 404, while code 1001 with the default status gives HTTP 400 and body code 1001.
        int code = e.getCode() == 0 ? httpStatus.value() : e.getCode();
        log.warn("RequestURL:[{}],queryString ：[{}] , BusinessServiceException :[{}]",
                request.getRequestURL(), request.getQueryString(), e.toString());
        return ResponseEntity.status(httpStatus)
                .body(new ErrorInfo(code, e.getMessage()));
    }

    /**
     * Relays a failed outgoing REST call, using the downstream status code as both the HTTP status
     * and the body code.
     */
    @ExceptionHandler(value = HttpStatusCodeException.class)
    @ResponseBody
    public ResponseEntity<ErrorInfo> restException(HttpStatusCodeException e, HttpServletRequest request) {
        log.warn("RequestURL:[{}],queryString ：[{}] , HttpStatusCodeException :[{}]",
                request.getRequestURL(), request.getQueryString(), e.toString());
        // The downstream response body is preferred as the message; when it is null or empty, the
        // exception's message is used, e.g. a 503 with no body yields code 503 and the exception
        // text.
        String message = e.getResponseBodyAsString();
        return ResponseEntity.status(e.getStatusCode())
                .body(new ErrorInfo(e.getStatusCode().value(),
                        StringUtils.isEmpty(message) ? e.getMessage() : message));
    }

    /**
     * An I/O failure during an outgoing REST call is reported as 408, with the annotation setting
     * the status and the body repeating it as the code.
     */
    @ExceptionHandler(value = ResourceAccessException.class)
    @ResponseBody
    @ResponseStatus(HttpStatus.REQUEST_TIMEOUT)
    public ErrorInfo accessException(ResourceAccessException e, HttpServletRequest request) {
        log.warn("RequestURL:[{}],queryString ：[{}] , ResourceAccessException :[{}]",
                request.getRequestURL(), request.getQueryString(), e.toString());
        return new ErrorInfo(HttpStatus.REQUEST_TIMEOUT.value(), e.getMessage());
    }

    /**
     * This and the next two handlers map a fixed exception type to 400 with the exception's own
     * message.
     */
    @ExceptionHandler(value = HttpRequestMethodNotSupportedException.class)
    @ResponseBody
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ErrorInfo methodErrorException(HttpRequestMethodNotSupportedException e, HttpServletRequest request) {
        log.warn("RequestURL:[{}],queryString ：[{}] , HttpRequestMethodNotSupportedException :[{}]",
                request.getRequestURL(), request.getQueryString(), e.toString());
        return new ErrorInfo(HttpStatus.BAD_REQUEST.value(), e.getMessage());
    }

    @ExceptionHandler(value = HttpMessageNotReadableException.class)
    @ResponseBody
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ErrorInfo messageNotReadableException(HttpMessageNotReadableException e, HttpServletRequest request) {
        log.warn("RequestURL:[{}],queryString ：[{}] , HttpMessageNotReadableException :[{}]",
                request.getRequestURL(), request.getQueryString(), e.toString());
        return new ErrorInfo(HttpStatus.BAD_REQUEST.value(), e.getMessage());
    }

    @ExceptionHandler(value = MethodArgumentTypeMismatchException.class)
    @ResponseBody
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ErrorInfo argumentTypeMismatchException(MethodArgumentTypeMismatchException e, HttpServletRequest request) {
        log.warn("RequestURL:[{}],queryString ：[{}] , MethodArgumentTypeMismatchException :[{}]",
                request.getRequestURL(), request.getQueryString(), e.toString());
        return new ErrorInfo(HttpStatus.BAD_REQUEST.value(), e.getMessage());
    }

    /**
     * Answers 415 with a fixed message rather than the exception text.
     */
    @ExceptionHandler(value = HttpMediaTypeNotSupportedException.class)
    @ResponseBody
    public ResponseEntity<ErrorInfo> handleHttpMediaTypeNotSupportedException(HttpMediaTypeNotSupportedException e, HttpServletRequest request) {
        log.warn("RequestURL:[{}],queryString ：[{}] , HttpMediaTypeNotSupportedException :[{}]",
                request.getRequestURL(), request.getQueryString(), e.toString());
        return ResponseEntity.status(HttpStatus.UNSUPPORTED_MEDIA_TYPE)
                .body(new ErrorInfo(HttpStatus.UNSUPPORTED_MEDIA_TYPE.value(),
                        "request http media type is not supported."));
    }

    /**
     * Joins each field error as field:message followed by a newline and a space, keeping the
     * trailing separator; field name with message "required" and field age with message "too
     * small" give "name:required\n age:too small\n ".
     */
    private String buildValidationMessage(BindingResult bindingResult) {
        StringBuilder sb = new StringBuilder();
        List<FieldError> fieldErrors = bindingResult.getFieldErrors();
        for (FieldError error : fieldErrors) {
            sb.append(error.getField()).append(":");
            sb.append(error.getDefaultMessage()).append("\n ");
        }

        return sb.toString();
    }
}
