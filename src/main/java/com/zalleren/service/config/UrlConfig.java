/*
 * Reads the gateway environment and an optional gateway address from properties; once injection
 * finishes, init copies a non-empty address into the static RequestUrl.URL that callers share.
 */
package com.zalleren.service.config;

import com.zalleren.service.utils.RequestUrl;
import com.zalleren.service.utils.StringUtil;

import jakarta.annotation.PostConstruct;
import lombok.Getter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UrlConfig {

    //网关环境：dev、test、demo、prod
    @Getter
    @Value("${URL_CONFIG:prod}")
    private String config;

    //网关地址：若有定义，启动时替换 RequestUrl.URL
    @Value("${REQUEST_URL:}")
    private String requestUrl;

    @PostConstruct
    public void init() {
        // The empty default leaves RequestUrl.URL as it was.
        if (!StringUtil.isEmpty(requestUrl)) {
            RequestUrl.URL = requestUrl;
        }
    }
}
