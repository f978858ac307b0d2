/*
 * Pairs each client result code string with a fixed message; Lombok generates the constructor and
 * getters.
 */
package com.zalleren.service.enums;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Getter
@AllArgsConstructor
@Slf4j
public enum ClientEnum implements Serializable {
    CLIENTACCESS("1","成功"),
    /**
     * 错误响应码定义
     */
    CLIENTFAIL("2","服务启动失败,请重新启动"),

    NO_NORMAL("3","参数错误"),


    LOGIN_FAIL("4","登录失败,请重新登录"),

    ERROR("5","系统错误,请稍后重试"),

    NOEXISTENCE("6","您当前的数字证书管理客户端没有读取到对应的数字证书,请联系示例科技技术支持人员"),

    SUCCESS("200","调用成功");

    /**
     * Codes are strings, compared with equals; SUCCESS alone uses "200".
     */
    private final String code;
    private final String msg;



}
