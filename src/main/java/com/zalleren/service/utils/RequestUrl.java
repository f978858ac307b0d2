/*
 * Holds the base invoice API address in a public static, non-final field.
 */
package com.zalleren.service.utils;

/***
 * @Description: 存储接口的url地址
 */
public class RequestUrl {

    public static String URL = "https://gateway.example/invoice/api/";
}
