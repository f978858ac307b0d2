/*
 * Runs the full Spring context with URL_CONFIG=local and drives LocalServiceController through
 * MockMvc against a local HTTP server that acts as the gateway. Each test sets the reply that
 * server will give, calls an endpoint, and then checks two things: the JSON the controller
 * returns, and the path, token header and form fields the server received. The controller keeps
 * the token and company name in static fields, so tests seed publicToken directly and reset clears
 * both afterwards.
 */
package com.zalleren.service.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.zalleren.service.enums.ClientEnum;
import com.zalleren.service.utils.RequestUrl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest(properties = "URL_CONFIG=local")
@AutoConfigureMockMvc
class LocalServiceControllerTest {

    // 测试用网关：记下收到的请求，回答 answer
    static String answer, path, tokenHeader, form;

    @Autowired
    MockMvc mvc;

    @DynamicPropertySource
    static void gateway(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system pick a free port; the handler records the path, the token header
        // and the raw form into the static fields and replies with answer.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/api/", exchange -> {
            path = exchange.getRequestURI().getPath();
            tokenHeader = exchange.getRequestHeaders().getFirst("token");
            form = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            byte[] bytes = answer.getBytes(UTF_8);
            // A length of -1 tells HttpServer there is no body, so an empty answer gives a 200
            // reply with nothing in it.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        gateway.start();
        // This runs before the context starts, so UrlConfig.init sees REQUEST_URL and points
        // RequestUrl.URL at this server.
        registry.add("REQUEST_URL", () -> "http://127.0.0.1:" + gateway.getAddress().getPort() + "/api/");
    }

    static void answer(boolean ok, String returnCode, Object body) {
        // Builds the gateway's JSON envelope, whose message is M plus the code: returnCode 10001
        // gives M10001, which refusal tests expect back as msg.
        answer = new JSONObject(Map.of("ok", ok, "status", Map.of("returnCode", returnCode, "message", "M" + returnCode), "body", body)).toJSONString();
    }

    ResultActions call(String api, String... form) throws Exception {
        var request = post("/api/" + api).contentType(MediaType.APPLICATION_FORM_URLENCODED);
        // form holds names and values in alternation, so it must have an even length.
        for (int i = 0; i < form.length; i += 2) {
            request.param(form[i], form[i + 1]);
        }
        return mvc.perform(request);
    }

    void expectSent(String api, String... fields) {
        assertEquals("/api/" + api, path);
        assertEquals("T1", tokenHeader);
        for (String field : fields) {
            // Wrapping the form in & matches whole fields only, e.g. token=T1 matches a=1&token=T1
            // but not token=T12; the form itself is the failure message.
            assertTrue(("&" + form + "&").contains("&" + field + "&"), form);
        }
    }

    @AfterEach
    void reset() {
        // Static state outlives each test in the shared context, so it is cleared after every
        // test.
        LocalServiceController.publicToken = null;
        ReflectionTestUtils.setField(LocalServiceController.class, "companyName", null);
    }

    @Test
    void verificationServiceKeepsTheToken() throws Exception {
        answer(true, "00000", "token有效");
        call("verificationService", "token", "T1").andExpect(jsonPath("$.code").value("200")).andExpect(jsonPath("$.msg").value("token有效"));
        expectSent("verificationService");
        // Here the token travels only in the header, so the gateway gets an empty form, and the
        // controller then keeps the token as publicToken.
        assertEquals("", form);
        assertEquals("T1", LocalServiceController.publicToken);
    }

    @Test
    void getCertificate() throws Exception {
        // This endpoint reads the saved token rather than a request parameter, so the test seeds
        // the token first.
        LocalServiceController.publicToken = "T1";
        answer(true, "00000", "AUTH-1");
        call("getCertificate").andExpect(jsonPath("$.code").value("200")).andExpect(jsonPath("$.msg").value("AUTH-1"));
        expectSent("getCertificate", "token=T1");
    }

    @Test
    void getTokenKeepsTheCompanyForGetCertificate() throws Exception {
        LocalServiceController.publicToken = "T1";
        answer(true, "00000", Map.of("companyName", "公司一", "url", "https://page.example/1"));
        call("getToken").andExpect(jsonPath("$.code").value("200")).andExpect(jsonPath("$.msg").value("https://page.example/1"));
        // getToken calls the gateway's getCompanyInfoByToken and answers with the url.
        expectSent("getCompanyInfoByToken", "token=T1");
        // Even though the gateway now replies with nothing, getCertificate answers with the
        // company name kept from getToken.
        answer = "";
        call("getCertificate").andExpect(jsonPath("$.code").value("200")).andExpect(jsonPath("$.msg").value("公司一"));
    }

    @Test
    void getVersion() throws Exception {
        LocalServiceController.publicToken = "T1";
        answer(true, "00000", Map.of("version", "2.1"));
        call("getVersion").andExpect(jsonPath("$.version").value("2.1"));
        expectSent("getVersion");
    }

    @Test
    void verifyPin() throws Exception {
        LocalServiceController.publicToken = "T1";
        answer(true, "00000", Map.of("result", "true"));
        call("verifyPin", "dwProvType", "2").andExpect(jsonPath("$.result").value("true"));
        expectSent("verifyPin", "token=T1", "dwProvType=2");
    }

    @Test
    void readCertInfo() throws Exception {
        LocalServiceController.publicToken = "T1";
        answer(true, "00000", Map.of("serial", "S1"));
        call("readCertInfo").andExpect(jsonPath("$.serial").value("S1"));
        expectSent("readCertInfo", "token=T1");
    }

    @Test
    void clientHello() throws Exception {
        LocalServiceController.publicToken = "T1";
        answer(true, "00000", Map.of("clientHello", "R1"));
        call("clientHello").andExpect(jsonPath("$.clientHello").value("R1"));
        expectSent("clientHello", "token=T1");
    }

    @Test
    void clientAuth() throws Exception {
        LocalServiceController.publicToken = "T1";
        answer(true, "00000", Map.of("clientAuth", "A1"));
        call("clientAuth", "serverHello", "R1+/=").andExpect(jsonPath("$.clientAuth").value("A1"));
        // serverHello is forwarded as parameter and URL-encoded, so + / = arrive as %2B %2F %3D.
        expectSent("clientAuth", "token=T1", "parameter=R1%2B%2F%3D");
    }

    @Test
    void missingToken() throws Exception {
        // A blank token gives code 3; endpoints that need the saved token give 4, and getVersion
        // reports the LOGIN_FAIL message.
        call("verificationService", "token", " ").andExpect(jsonPath("$.code").value("3"));
        call("getCertificate").andExpect(jsonPath("$.code").value("4"));
        call("getToken").andExpect(jsonPath("$.code").value("4"));
        call("getVersion").andExpect(jsonPath("$.msg").value(ClientEnum.LOGIN_FAIL.getMsg()));
    }

    @Test
    void gatewayFailureIsCode5() throws Exception {
        // An empty reply gives code 5, and so do, below, a reply that has ok but no status and
        // calls made after RequestUrl.URL is switched to another address.
        answer = "";
        call("verificationService", "token", "T1").andExpect(jsonPath("$.code").value("5"));
        call("getVersion").andExpect(jsonPath("$.code").value("5"));
        answer = "{\"ok\":true}";
        call("verifyPin", "dwProvType", "2").andExpect(jsonPath("$.code").value("5"));
        String url = RequestUrl.URL;
        RequestUrl.URL = "http://127.0.0.1:1/api/";
        try {
            call("getCertificate").andExpect(jsonPath("$.code").value("5"));
            call("clientHello").andExpect(jsonPath("$.code").value("5"));
        } finally {
            // This is restored in finally because the URL is static and later tests need this
            // server.
            RequestUrl.URL = url;
        }
    }

    @Test
    void refusalAnswersItsReturnCodeAndMessage() throws Exception {
        // When ok is false, the gateway's returnCode and message come back as code and msg.
        // getCertificate and getToken give 10001 rather than the missing-token 4, so the refused
        // first call still left a token saved.
        answer(false, "10001", Map.of());
        call("verificationService", "token", "T1").andExpect(jsonPath("$.code").value("10001")).andExpect(jsonPath("$.msg").value("M10001"));
        call("getCertificate").andExpect(jsonPath("$.code").value("10001"));
        call("getToken").andExpect(jsonPath("$.code").value("10001"));
        call("clientHello").andExpect(jsonPath("$.code").value("10001")).andExpect(jsonPath("$.msg").value("M10001"));
    }

    @Test
    void certificateNotRead() throws Exception {
        LocalServiceController.publicToken = "T1";
        // A body equal to NOEXISTENCE's message means no certificate was read, which
        // getCertificate and getToken both report as code 6.
        answer(true, "00000", ClientEnum.NOEXISTENCE.getMsg());
        call("getCertificate").andExpect(jsonPath("$.code").value("6"));
        call("getToken").andExpect(jsonPath("$.code").value("6"));
    }

    @Test
    void clientAuthRefused() throws Exception {
        LocalServiceController.publicToken = "T1";
        answer(false, "99999", Map.of("reason", "bad parameter"));
        // An empty serverHello still reaches the gateway, and its refusal code and message are
        // passed back.
        call("clientAuth", "serverHello", "").andExpect(jsonPath("$.code").value("99999")).andExpect(jsonPath("$.msg").value("M99999"));
    }
}
