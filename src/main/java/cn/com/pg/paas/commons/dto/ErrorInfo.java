package cn.com.pg.paas.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * <p>Error body answered by the exception handlers, serialised as {"code":...,"message":...}.</p>
 */
@Data
@AllArgsConstructor
public class ErrorInfo {
    private int code;
    private String message;
}
