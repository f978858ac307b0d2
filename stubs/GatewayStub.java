/*
 * 电子发票网关的替身，不是网关本身：只为在本机启动并试用服务。
 * 启动：java stubs/GatewayStub.java [port]（默认 8089），数据取自 stubs/gateway.properties。
 * 服务 POST /e-invoice/api/NAME，回答 {"ok":..,"status":{"returnCode":..,"message":..},"body":..}。
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

public class GatewayStub {

    static final Properties data = new Properties();

    public static void main(String[] args) throws Exception {
        try (FileReader reader = new FileReader("stubs/gateway.properties", StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/e-invoice/api/", GatewayStub::handle);
        server.start();
        System.out.println("gateway stand-in on http://localhost:" + port + "/e-invoice/api/");
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        String answer = answer(exchange.getRequestURI().getPath().substring("/e-invoice/api/".length()),
                exchange.getRequestHeaders().getFirst("token"),
                form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String answer(String name, String token, Map<String, String> form) {
        String company = token == null ? null : data.getProperty(token + ".companyName");
        if (company == null) {
            return refuse("10001", "token不存在或已失效");
        }
        String serial = data.getProperty(token + ".serial", "");
        String noCertificate = data.getProperty("noCertificate");
        switch (name) {
            case "verificationService":
                return ok(quote("token有效"));
            case "getVersion":
                return ok(object("version", data.getProperty("version")));
            case "getCompanyInfoByToken":
                return ok(serial.isEmpty() ? quote(noCertificate) : object("companyName", company, "url", data.getProperty(token + ".url")));
            case "getCertificate":
                return ok(quote(serial.isEmpty() ? noCertificate : sha256(token + ":" + serial).substring(0, 16).toUpperCase()));
            default:
        }
        if (serial.isEmpty()) {
            return refuse("20001", noCertificate);
        }
        switch (name) {
            case "verifyPin":
                boolean opened = !form.getOrDefault("dwProvType", "").isEmpty();
                return opened ? ok(object("result", "true", "serial", serial)) : refuse("20002", "证书类型为空，PIN验证失败");
            case "readCertInfo":
                return ok(object("serial", serial, "companyName", company));
            case "clientHello":
                byte[] random = new byte[16];
                new SecureRandom().nextBytes(random);
                return ok(object("clientHello", Base64.getEncoder().encodeToString(random)));
            case "clientAuth":
                String parameter = form.getOrDefault("parameter", "");
                return parameter.isEmpty() ? refuse("99999", "参数错误") : ok(object("clientAuth", sha256(serial + ":" + parameter)));
            default:
                return null;
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String ok(String body) {
        return "{\"ok\":true,\"status\":{\"returnCode\":\"00000\",\"message\":\"成功\"},\"body\":" + body + "}";
    }

    static String refuse(String returnCode, String message) {
        return "{\"ok\":false,\"status\":{\"returnCode\":\"" + returnCode + "\",\"message\":" + quote(message) + "},\"body\":" + object("reason", message) + "}";
    }

    static String object(String... pairs) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            json.append(i == 0 ? "" : ",").append(quote(pairs[i])).append(':').append(quote(pairs[i + 1]));
        }
        return json.append('}').toString();
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
