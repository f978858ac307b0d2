/*
 * Exposes local HTTP endpoints under /api that forward calls, via HttpsUtil.post, to the gateway
 * address held in RequestUrl.URL and reshape its JSON reply into a flat map of code and msg, or of
 * the body's own fields. verificationService has to run first, because it picks that address from
 * the UrlConfig profile and stores the caller's token in the static publicToken that the other
 * endpoints pass on. getToken caches the company name that getCertificate later returns without a
 * remote call, and a new token clears that cache. Gateway replies are read as an ok flag, a body,
 * and a status object holding message and returnCode.
 */
package com.zalleren.service.controller;

import com.alibaba.fastjson.JSONObject;
import com.zalleren.service.config.UrlConfig;
import com.zalleren.service.enums.ClientEnum;
import com.zalleren.service.utils.HttpsUtil;
import com.zalleren.service.utils.RequestUrl;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api")
@EnableAutoConfiguration
public class LocalServiceController {
    /**
     * Static, so one token is shared by all requests in the process and the last
     * verificationService call wins; while it is blank, the guarded endpoints answer LOGIN_FAIL.
     */
    private static final Logger logger = LoggerFactory.getLogger(LocalServiceController.class);
    public static String publicToken = null;
    /**
     * Filled by getToken, served by getCertificate, and reset to null by verificationService when
     * a different token arrives.
     */
    private static String companyName = null;

    /**
     * Spring's field injection replaces the instance built by this initializer.
     */
    @Autowired
    UrlConfig config = new UrlConfig();

    /**
     * 上送token值
     */
    @PostMapping(value = "/verificationService", consumes = "application/x-www-form-urlencoded;charset=UTF-8")
    public Map<String, String> verificationService(String token) {
        // A blank token gives NO_NORMAL, and a thrown call or blank reply gives ERROR. Otherwise
        // the gateway's body comes back as msg with SUCCESS, or the status message and returnCode
        // come back as msg and code.
        Map<String, String> map = new HashMap<>();
        //判断是否上送TOKEN值,若空则返回token不可为空提示，并结束
        if (StringUtils.isBlank(token)) {
            map.put("code", ClientEnum.NO_NORMAL.getCode());
            map.put("msg", ClientEnum.NO_NORMAL.getMsg());
            return map;
        }
        //属性配置
        if (config.getConfig().equals("dev")) {
            // The four profile checks are independent of each other. A profile other than these
            // leaves RequestUrl.URL at whatever it held before, and that static address is used by
            // every endpoint here.
            RequestUrl.URL = "https://biz-gateway.dev.invoice-hub.example/e-invoice/api/";
        }
        if (config.getConfig().equals("test")) {
            RequestUrl.URL = "https://biz-gateway.test.invoice-hub.example/e-invoice/api/";
        }
        if (config.getConfig().equals("demo")) {
            RequestUrl.URL = "https://biz-gateway.demo.invoice-hub.example/e-invoice/api/";
        }
        if (config.getConfig().equals("prod")) {
            RequestUrl.URL = "https://biz-gateway.invoice-hub.example/e-invoice/api/";
        }
        //换了TOKEN则清空已缓存的公司名称
        if (!token.equals(publicToken)) {
            // Clearing here keeps getCertificate from returning a name fetched under the previous
            // token.
            companyName = null;
        }
        // 赋值公共TOKEN值
        publicToken = token;
        // publicToken is already replaced at this point, before the gateway has checked it, so
        // later endpoints use this token even when the check below fails.
        String result;
        try {
            result = HttpsUtil.post("Y", RequestUrl.URL + "verificationService", "", token);
        } catch (Exception e) {
            map.put("code", ClientEnum.ERROR.getCode());
            map.put("msg", ClientEnum.ERROR.getMsg());
            return map;
        }
        //判断上一接口是否有返回值，无则return errorMap
        if (StringUtils.isBlank(result)) {
            map.put("code", ClientEnum.ERROR.getCode());
            map.put("msg", ClientEnum.ERROR.getMsg());
            return map;
        }
        // A missing or non-boolean ok becomes the text "null" or similar, which parseBoolean turns
        // into false, so such replies take the status branch.
        JSONObject jsonObject = JSONObject.parseObject(result);
        //判断TOKEN是否可用,不可用return notoken
        if (Boolean.parseBoolean(String.valueOf(jsonObject.get("ok")))) {
            //TOKEN可用,return success
            map.put("msg", String.valueOf(jsonObject.get("body")));
            map.put("code", ClientEnum.SUCCESS.getCode());
            return map;
        } else {
            //TOKEN不可用,return notoken
            String errorResult = String.valueOf(jsonObject.get("status"));
            // The status value is parsed as a JSON object, and its message and returnCode are
            // passed through unchanged as msg and code.
            JSONObject errorJsonObject = JSONObject.parseObject(errorResult);
            map.put("msg", String.valueOf(errorJsonObject.get("message")));
            map.put("code", String.valueOf(errorJsonObject.get("returnCode")));
            return map;
        }
    }


    /**
     * 获取授权码
     */
    @PostMapping("/getCertificate")
    public Map<String, String> getCertificate() {
        // Requires a token from an earlier verificationService call. The cached company name
        // checked below is filled only by getToken, so before getToken succeeds this always calls
        // the gateway.
        Map<String, String> map = new HashMap<>();
        //判断是否上送TOKEN值,若空则返回登录失败提示，并结束
        if (StringUtils.isBlank(publicToken)) {
            map.put("msg", ClientEnum.LOGIN_FAIL.getMsg());
            map.put("code", ClientEnum.LOGIN_FAIL.getCode());
            return map;
        }
        //已有公司名称则直接返回
        if (StringUtils.isNotBlank(companyName)) {
            map.put("msg", companyName);
            map.put("code", ClientEnum.SUCCESS.getCode());
            return map;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", publicToken);
        String result = null;
        try {
            // The token goes both into the form parameters and into the last argument of
            // HttpsUtil.post.
            result = HttpsUtil.post("Y", RequestUrl.URL + "getCertificate", params, publicToken);
        } catch (Exception e) {
            map.put("code", ClientEnum.ERROR.getCode());
            map.put("msg", ClientEnum.ERROR.getMsg());
            return map;
        }

        //判断上一接口是否有返回值，无则return error
        if (StringUtils.isBlank(result)) {
            map.put("code", ClientEnum.ERROR.getCode());
            map.put("msg", ClientEnum.ERROR.getMsg());
            return map;
        }
        JSONObject jsonObject = JSONObject.parseObject(result);
        if (Boolean.parseBoolean(String.valueOf(jsonObject.get("ok")))) {
            //判断当前token是否失效
            if (String.valueOf(jsonObject.get("body")).equals(ClientEnum.NOEXISTENCE.getMsg())) {
                // Even with ok true, a body equal to the NOEXISTENCE message text is answered with
                // that enum's code instead of SUCCESS.
                map.put("msg", ClientEnum.NOEXISTENCE.getMsg());
                map.put("code", ClientEnum.NOEXISTENCE.getCode());
                return map;
            }
            map.put("msg", String.valueOf(jsonObject.get("body")));
            map.put("code", ClientEnum.SUCCESS.getCode());
            return map;
        } else {
            String errorResult = String.valueOf(jsonObject.get("status"));
            JSONObject errorJsonObject = JSONObject.parseObject(errorResult);
            map.put("msg", String.valueOf(errorJsonObject.get("message")));
            map.put("code", String.valueOf(errorJsonObject.get("returnCode")));
            return map;
        }
    }

    /**
     * 获取当前登录的公司信息
     */
    @PostMapping("/getToken")
    @ResponseBody
    public Map<String, String> getToken() {
        // On success this returns the body's url as msg and stores its companyName for
        // getCertificate. Because String.valueOf is used, an absent companyName is stored as the
        // text "null", which counts as non-blank.
        Map<String, String> map = new HashMap<>();
        //判断是否上送TOKEN值,若空则返回登录失败提示，并结束
        if (StringUtils.isBlank(publicToken)) {
            map.put("msg", ClientEnum.LOGIN_FAIL.getMsg());
            map.put("code", ClientEnum.LOGIN_FAIL.getCode());
            return map;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", publicToken);
        String result;
        try {
        result = HttpsUtil.post("Y", RequestUrl.URL + "getCompanyInfoByToken", params, publicToken);
        } catch (Exception e) {
        	map.put("code", ClientEnum.ERROR.getCode());
        	map.put("msg", ClientEnum.ERROR.getMsg());
        	return map;
        }
        //判断上一接口是否有返回值，无则return errorMap
        if (StringUtils.isBlank(result)) {
        	map.put("msg", ClientEnum.ERROR.getMsg());
            map.put("code", ClientEnum.ERROR.getCode());
            return map;
        }
        JSONObject jsonObject = JSONObject.parseObject(result);
        //判断当前上一接口是否失效，若错误return error
        if (Boolean.parseBoolean(String.valueOf(jsonObject.get("ok")))) {
            if (String.valueOf(jsonObject.get("body")).equals(ClientEnum.NOEXISTENCE.getMsg())) {
                map.put("msg", ClientEnum.NOEXISTENCE.getMsg());
                map.put("code", ClientEnum.NOEXISTENCE.getCode());
                return map;
            }
            // The body arrives as JSON text inside the reply and is parsed a second time to reach
            // its fields.
            JSONObject body = JSONObject.parseObject(String.valueOf(jsonObject.get("body")));
            //得到公司名称
            companyName = String.valueOf(body.get("companyName"));
            //当前公司信息
            map.put("msg", String.valueOf(body.get("url")));
            map.put("code", ClientEnum.SUCCESS.getCode());
            return map;
        } else {
            String errorResult = String.valueOf(jsonObject.get("status"));
            JSONObject errorJsonObject = JSONObject.parseObject(errorResult);
            map.put("msg", String.valueOf(errorJsonObject.get("message")));
            map.put("code", String.valueOf(errorJsonObject.get("returnCode")));
            return map;
        }
    }

    //获取版本
    @RequestMapping(value = "/getVersion", consumes = "application/x-www-form-urlencoded;charset=UTF-8")
    @ResponseBody
    public Map<String, String> getVersion() {
    	// With a blank token this returns only msg, with no code entry. Any non-blank reply has
    	// its body flattened by jsonToMap without looking at ok.
    	Map<String, String> map = new HashMap<>();
        //判断是否上送TOKEN值,若空则返回登录失败提示，并结束
        if (StringUtils.isBlank(publicToken)) {
            map.put("msg", ClientEnum.LOGIN_FAIL.getMsg());
            return map;
        }
        String result;
        try {
        	result = HttpsUtil.post("Y", RequestUrl.URL + "getVersion", "", publicToken);
		} catch (Exception e) {
			map.put("code", ClientEnum.ERROR.getCode());
        	map.put("msg", ClientEnum.ERROR.getMsg());
        	return map;
		}
        //判断上一接口是否有返回值，无则return errorMap
        if (StringUtils.isBlank(result)) {
            map.put("code", ClientEnum.ERROR.getCode());
            map.put("msg", ClientEnum.ERROR.getMsg());
            return map;
        }
        JSONObject jsonObject = JSONObject.parseObject(result);
        return jsonToMap(String.valueOf(jsonObject.get("body")));
    }


    //验证pin
    @RequestMapping(value = "/verifyPin", consumes = "application/x-www-form-urlencoded;charset=UTF-8")
    @ResponseBody
    public Map<String, String> verifyPin(String dwProvType) {
    	// There is no token guard, so a blank publicToken is passed on as it is. The
    	// request-parameter map is reused for error replies, so those also carry the token and
    	// dwProvType entries.
    	Map<String, String> map = new HashMap<>();
        map.put("token", publicToken);
        map.put("dwProvType", dwProvType);
        String result;
        try {
        	result = HttpsUtil.post("Y", RequestUrl.URL + "verifyPin", map, publicToken);
		} catch (Exception e) {
			map.put("code", ClientEnum.ERROR.getCode());
        	map.put("msg", ClientEnum.ERROR.getMsg());
        	return map;
		}
        //判断上一接口是否有返回值，无则return errorMap
        if (StringUtils.isBlank(result)) {
            map.put("code", ClientEnum.ERROR.getCode());
            map.put("msg", ClientEnum.ERROR.getMsg());
            return map;
        }
        JSONObject jsonObject = JSONObject.parseObject(result);
        return jsonToMap(String.valueOf(jsonObject.get("body")));
    }

    //读取证书
    @RequestMapping(value = "/readCertInfo", consumes = "application/x-www-form-urlencoded;charset=UTF-8")
    @ResponseBody
    public Map<String, String> readCertInfo() {
    	// Same flow as verifyPin, with only the token as parameter; the body is flattened whatever
    	// ok says.
    	Map<String, String> map = new HashMap<>();
        map.put("token", publicToken);
        String result;
        try {
        	result = HttpsUtil.post("Y", RequestUrl.URL + "readCertInfo", map, publicToken);
		} catch (Exception e) {
			map.put("code", ClientEnum.ERROR.getCode());
        	map.put("msg", ClientEnum.ERROR.getMsg());
        	return map;
		}
        //判断上一接口是否有返回值，无则return errorMap
        if (StringUtils.isBlank(result)) {
            map.put("code", ClientEnum.ERROR.getCode());
            map.put("msg", ClientEnum.ERROR.getMsg());
            return map;
        }
        JSONObject jsonObject = JSONObject.parseObject(result);
        return jsonToMap(String.valueOf(jsonObject.get("body")));
    }

    //获取证书m1（客户端hello）
    @RequestMapping(value = "/clientHello", consumes = "application/x-www-form-urlencoded;charset=UTF-8")
    @ResponseBody
    public Map<String, String> clientHello() {
    	// Unlike readCertInfo, this branches on ok: true flattens the body, while false returns
    	// the status returnCode and message in the parameter map, which still holds the token
    	// entry.
    	Map<String, String> map = new HashMap<>();
        map.put("token", publicToken);
        String result = null;
        try {
            result = HttpsUtil.post("Y", RequestUrl.URL + "clientHello", map, publicToken);
        } catch (Exception e) {
            map.put("code", ClientEnum.ERROR.getCode());
            map.put("msg", ClientEnum.ERROR.getMsg());
            return map;
        }
        //判断上一接口是否有返回值，无则return errorMap
        if (StringUtils.isBlank(result)) {
            map.put("code", ClientEnum.ERROR.getCode());
            map.put("msg", ClientEnum.ERROR.getMsg());
            return map;
        }
        JSONObject jsonObject = JSONObject.parseObject(result);
        Boolean status = (Boolean) jsonObject.get("ok");
        if (status) {
            return jsonToMap(String.valueOf(jsonObject.get("body")));
        } else {
        	JSONObject jsonObj = JSONObject.parseObject(String.valueOf(jsonObject.get("status")));
        	map.put("code", String.valueOf(jsonObj.get("returnCode")));
        	map.put("msg", String.valueOf(jsonObj.get("message")));
            return map;
        }
    }

    //获取证书m2（客户端auth）
    @RequestMapping(value = "/clientAuth", consumes = "application/x-www-form-urlencoded;charset=UTF-8")
    @ResponseBody
    public Map<String, String> clientAuth(String serverHello) {
    	// Forwards serverHello under the key "parameter". Only a status returnCode of "99999" is
    	// reported as failure; any other reply has its body flattened, whatever ok says.
    	Map<String, String> map = new HashMap<>();
        map.put("parameter", serverHello);
        map.put("token", publicToken);
        String result;
        try {
        	result = HttpsUtil.post("Y", RequestUrl.URL + "clientAuth", map, publicToken);
		} catch (Exception e) {
			map.put("code", ClientEnum.ERROR.getCode());
        	map.put("msg", ClientEnum.ERROR.getMsg());
        	return map;
		}
        //判断上一接口是否有返回值，无则return errorMap
        if (StringUtils.isBlank(result)) {
            map.put("code", ClientEnum.ERROR.getCode());
            map.put("msg", ClientEnum.ERROR.getMsg());
            return map;
        }
        JSONObject jsonObject = JSONObject.parseObject(result);
        JSONObject status = JSONObject.parseObject(String.valueOf(jsonObject.get("status")));
        if ("99999".equals(String.valueOf(status.get("returnCode")))) {
        	map.put("code", String.valueOf(status.get("returnCode")));
        	map.put("msg", String.valueOf(status.get("message")));
        	return map;
        }
        return jsonToMap(String.valueOf(jsonObject.get("body")));
    }

    //JOB 每3分钟执行一次
    @Scheduled(cron = "0 0/3 * * * ?")
    public void requestClient() {
    }



    /**
     * Flattens one level of a JSON object into strings: nested objects become their JSON text and
     * null values become "null". For example, {"a":1,"b":{"c":2}} yields a="1" and b="{"c":2}". A
     * null parse result gives the ERROR code and msg instead.
     */
    private Map<String, String> jsonToMap(String json) {
        Map<String, String> map = new HashMap<>();
        JSONObject jsonObj = JSONObject.parseObject(json);
        //无body则return error
        if (jsonObj == null) {
            map.put("code", ClientEnum.ERROR.getCode());
            map.put("msg", ClientEnum.ERROR.getMsg());
            return map;
        }
        for (Object k : jsonObj.keySet()) {
            Object v = jsonObj.get(k);
            map.put(k.toString(), String.valueOf(v));
        }
        return map;
    }

}
