/*
 * Posts a form-encoded body to a gateway URL and returns the whole reply as a UTF-8 string. The
 * map overload encodes and joins the fields, then hands the body to the string overload. That
 * overload sets the timeouts, the content type and the optional token header, writes the body and
 * reads the response.
 */
package com.zalleren.service.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/***
 * @Description: 调用网关接口（POST 表单）
 */
public class HttpsUtil {

    /**
     * Both are milliseconds: 10 s to connect and 80 s to wait on reads.
     */
    private static final int CONNECT_TIME_OUT = 10000;
    private static final int READ_TIME_OUT = 80000;

    public static String post(String flag, String url, Map<String, String> params, String token) throws Exception {
        // Fields are joined in the map's iteration order, so {a=1, b=x y} becomes a=1&b=x+y; an
        // empty map gives an empty body.
        String body = params.entrySet().stream()
                .map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
                .collect(Collectors.joining("&"));
        return post(flag, url, body, token);
    }

    /**
     * flag 为 Y 时信任网关的证书与主机名
     */
    public static String post(String flag, String url, String body, String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The flag matters only for https URLs; an http connection skips this block.
        if ("Y".equals(flag) && conn instanceof HttpsURLConnection https) {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            https.setSSLSocketFactory(ssl.getSocketFactory());
            https.setHostnameVerifier((host, session) -> true);
        }
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(CONNECT_TIME_OUT);
        conn.setReadTimeout(READ_TIME_OUT);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        if (token != null) {
            conn.setRequestProperty("token", token);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream sends the request once the body stream is closed, and throws an
        // IOException for an HTTP error status, so no error body is returned from here.
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * A null key or value is sent as empty, e.g. {a=null} gives a=.
     */
    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
