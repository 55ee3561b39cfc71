/*
 * Checks and converts the arguments of a send call into a MailDTO, then posts it as a JSON body
 * through ApimService to the mail API path, carrying the mail subscription key as a header. Both
 * property beans must be present before any conversion, and an HTTP error status from the call is
 * rethrown as a BusinessServiceException with the same status.
 */
package cn.com.pg.paas.commons.service;

import cn.com.pg.paas.commons.exception.BusinessServiceException;
import cn.com.pg.paas.commons.properties.ApimProperties;
import cn.com.pg.paas.commons.properties.MailProperties;
import cn.com.pg.paas.commons.utils.ExceptionUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import javax.validation.constraints.Size;

import lombok.Data;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * send mail
 *
 */
@Slf4j
public class MailService {


    /**
     * StringUtils.split treats runs of commas as one and drops empty tokens, and TreeSet sorts and
     * removes duplicates, so "b@x,a@x,,a@x" becomes {a@x, b@x}; spaces are not trimmed, so "a@x,
     * b@x" keeps " b@x".
     */
    public static final String MAIL_ADDRESS_SEQ = ",";

    /**
     * Optional injection, so this field can be null; send checks it before use.
     */
    @Autowired(required = false)
    ApimProperties apimProperties;

    @Autowired(required = false)
    MailProperties mailProperties;


    /**
     * v1 send mail api
     */
    private static final String MAIL_SERVICE_SEND_MAIL_API = "/paas-mail-service/v1/mail";


    /**
     * A comma-separated list or a single address is accepted for each of to, cc and bcc; cc, bcc
     * and content may be blank or null.
     */
    public void send(String to, String cc, String bcc, String title, String content) {

        // This check must come first, because convertToMailDTO reads mailProperties without a null
        // check.
        if (this.apimProperties == null || this.mailProperties == null) {
            throw new BusinessServiceException(HttpStatus.NOT_FOUND.value(), "can not find mail config");
        }

        MailDTO mailDTO = convertToMailDTO(to, cc, bcc, title, content);

        log.info("send mail :{}", mailDTO);

        try {

            HttpHeaders httpHeaders = new HttpHeaders();

            httpHeaders.setContentType(MediaType.APPLICATION_JSON_UTF8);

            // The subscription key travels only as a header; the request key goes into the body.
            httpHeaders.add(ApimService.APIM_SUBSCRIPTION_KEY, mailProperties.getSubscriptionKey());

            // toSingleValueMap keeps the first value of each header name, and ApimService works on
            // its own copy of that map.
            ApimService.builder()
                    .apimProperties(apimProperties)
                    .path(MAIL_SERVICE_SEND_MAIL_API)
                    .method(HttpMethod.POST)
                    .headers(httpHeaders.toSingleValueMap())
                    .body(mailDTO)
                    .build()
                    .request();
        } catch (HttpStatusCodeException e) {
            // Only status-code errors are caught here; other failures from the call, such as
            // connection errors, pass through unchanged.
            log.error("send mail error code:{},response body: {}", e.getStatusCode(), e.getResponseBodyAsString());
            throw new BusinessServiceException(e.getStatusCode(), ExceptionUtils.extractMessage(e));
        }

    }


    /**
     * Checks run in a fixed order: request key, then subject, then recipients, so a call missing
     * both subject and recipients reports the subject. Blank cc or bcc leaves that field null
     * rather than an empty set.
     */
    private MailDTO convertToMailDTO(String to, String cc, String bcc, String subject, String content) {

        MailDTO mailDTO = new MailDTO();

        if (StringUtils.isNotBlank(mailProperties.getRequestKey())) {

            mailDTO.setSubscriptionKey(mailProperties.getRequestKey());

            if (StringUtils.isNotBlank(subject)) {
                mailDTO.setSubject(subject);
            } else {
                throw new BusinessServiceException(HttpStatus.BAD_REQUEST, "send mail failed: subject cannot be empty");
            }

            if (StringUtils.isNotBlank(to)) {

                // An address with no comma skips splitting and becomes a one-element set as it
                // stands.
                if (StringUtils.contains(to, MAIL_ADDRESS_SEQ)) {

                    String[] mailToArr = StringUtils.split(to, MAIL_ADDRESS_SEQ);
                    mailDTO.setTo(new TreeSet<>(Arrays.asList(mailToArr)));

                } else {
                    mailDTO.setTo(new TreeSet<>(Collections.singletonList(to)));
                }

                if (StringUtils.isNotBlank(cc)) {

                    if (StringUtils.contains(cc, MAIL_ADDRESS_SEQ)) {
                        String[] mailCcArr = StringUtils.split(cc, MAIL_ADDRESS_SEQ);
                        mailDTO.setCc(new TreeSet<>(Arrays.asList(mailCcArr)));
                    } else {
                        mailDTO.setCc(new TreeSet<>(Collections.singletonList(cc)));
                    }

                }

                if (StringUtils.isNotBlank(bcc)) {

                    if (StringUtils.contains(bcc, MAIL_ADDRESS_SEQ)) {
                        String[] mailBccArr = StringUtils.split(bcc, MAIL_ADDRESS_SEQ);
                        mailDTO.setBcc(new TreeSet<>(Arrays.asList(mailBccArr)));
                    } else {
                        mailDTO.setBcc(new TreeSet<>(Collections.singletonList(bcc)));
                    }

                }

            } else {
                throw new BusinessServiceException(HttpStatus.BAD_REQUEST, "send mail failed: recipient cannot be empty");
            }

            // Content is Base64 of its UTF-8 bytes, so "hi" becomes "aGk="; null content stays
            // null, while an empty string becomes an empty string.
            if (content != null) {
                mailDTO.setContent(Base64.encodeBase64String(content.getBytes(StandardCharsets.UTF_8)));
            }

        } else {
            // Reached whenever the configured request key is blank, before any argument is looked
            // at.
            throw new BusinessServiceException(HttpStatus.BAD_REQUEST, "send mail failed: mailServiceRequestKey cannot be empty");
        }

        // The DTO's validation annotations are not checked here, so limits such as subject length
        // or 30 recipients are not enforced by this method.
        return mailDTO;
    }


    /**
     * mail dto
     */
    @Data
    @ToString(exclude = "subscriptionKey")
    public static class MailDTO {
        /**
         * 申请邮件服务的 Key
         */
        @NotEmpty(message = "SubscriptionKey cannot be empty!")
        private String subscriptionKey;
        /**
         * 收件人，可填写一个邮箱，也可填写收件人列表
         */
        @NotEmpty(message = "The recipient cannot be empty!")
        @Size(max = 30, message = "The size of recipients cannot exceed {max}")
        private TreeSet<String> to;
        /**
         * 抄送人，可填写一个邮箱，也可填写抄送人列表
         */
        @Size(max = 30, message = "The size of CCs cannot exceed {max}")
        private TreeSet<String> cc;
        /**
         * 密送人，可填写一个邮箱，也可填写密送人列表
         */
        @Size(max = 30, message = "The size of BCCs cannot exceed {max}")
        private TreeSet<String> bcc;
        /**
         * 邮件主题
         */
        @NotEmpty(message = "Mail subject cannot be empty！")
        @Size(min = 2, max = 200, message = "The length of the subject of the message is {min} ~ {max}")
        private String subject;
        /**
         * 邮件内容，base64编码
         */
        private String content;
        /**
         * 邮件附件ID列表
         */
        @Size(max = 20, message = "The size of attachments cannot exceed {max}")
        private TreeSet<String> fileIds;
    }


}
