package cn.com.pg.paas.commons.exception;

import cn.com.pg.paas.commons.dto.ErrorInfo;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Answers the error path for what never reaches GlobalExceptionHandler: an unknown path, an
 * exception no handler takes, or an error a filter sends. The status comes from the request's
 * error status code (500 when there is none), and the message from its error message, or the
 * status's reason phrase when that is empty.
 */
@RestController
@RequestMapping("${server.error.path:${error.path:/error}}")
public class CustomErrorController implements ErrorController {

    @RequestMapping
    public ResponseEntity<ErrorInfo> error(HttpServletRequest request) {
        Object statusCode = request.getAttribute(RequestDispatcher.ERROR_STATUS_CODE);
        HttpStatus status = statusCode == null ? HttpStatus.INTERNAL_SERVER_ERROR
                : HttpStatus.valueOf((Integer) statusCode);
        String message = (String) request.getAttribute(RequestDispatcher.ERROR_MESSAGE);
        return ResponseEntity.status(status)
                .body(new ErrorInfo(status.value(), StringUtils.isEmpty(message) ? status.getReasonPhrase() : message));
    }
}
