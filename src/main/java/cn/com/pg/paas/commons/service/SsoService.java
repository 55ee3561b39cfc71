package cn.com.pg.paas.commons.service;

/**
 * <p>SSO service, created by CommonsAutoConfiguration beside the paas.sso properties.</p>
 */
public class SsoService {

}
