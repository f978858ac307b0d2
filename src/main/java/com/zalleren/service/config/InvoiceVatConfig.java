/*
 * Holds service settings that Spring injects from properties, each with a default in its
 * placeholder. Getters return a setting when its number is above zero and otherwise fall back to a
 * fixed value. sfqydl combines an on/off switch setting with a "#"-separated list to decide
 * whether a given code is enabled.
 */
package com.zalleren.service.config;

import com.zalleren.service.utils.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class InvoiceVatConfig {

    private static final Logger logger = LoggerFactory.getLogger(InvoiceVatConfig.class);

    //每次取查询结果数
    @Value("${XTCS_DZDZK_PAGESIZE:500}")
    private Integer pageSize;


    @Value("${XTCS_PROXY_KG:Y}")
    private String xtcs_proxy_kg;

    @Value("${XTCS_PROXY_SFJCS:NBGS}")
    private String xtcs_proxy_sfjcs;

    @Value("${XTCS_PROXY_ORDERID:YOUR_PROXY_ORDER_ID}")
    private String xtcs_proxy_orderid;

    @Value("${XTCS_REPEAT_NUM:3}")
    private int xtcs_repeat_num;

    @Value("${XTCS_TIME_OUT:80000}")
    private int xtcs_time_out;

    @Value("${XTCS_TOKEN_EXPIRE:300000}")
    private int xtcs_token_expire;

    /**
     * 批量下载权限：若没有定义，则采用默认值 JSGS
     */
    @Value("${XTCS_PLXZ_SFJCS:JSGS}")
    private String xtcs_plxz_sfjcs;




    /**
     * Returns the injected page size when it is above zero, otherwise 500; for example, a
     * configured 0 or -10 yields 500.
     */
    public int getPageSize() {
        int num = 500;
        try {
            if(Integer.valueOf(pageSize) > 0){
                num = Integer.valueOf(pageSize);
            }
        } catch (Exception e) {
            logger.error(">>>>>>[XtcsService.getPageSize] XTCS_DZDZK_PAGESIZE:{}",Integer.valueOf(pageSize),e);
        }
        return num;
    }

    /**
     * Returns false for an empty sfjc. Otherwise it returns true when the trimmed switch equals
     * "Y", whatever sfjc is. With the switch off, sfjc must exactly equal one entry of the trimmed
     * list split on "#". For example, list "A#B" matches "B" but not "b". Entries are not trimmed
     * one by one, so "A# B" does not match "B".
     */
    public boolean sfqydl(String sfjc) {
        boolean flag = false;
        if(StringUtil.isEmpty(sfjc)){
            return flag;
        }
        String proxyKgStr = StringUtil.validateStr(this.xtcs_proxy_kg,"N");
        proxyKgStr = proxyKgStr.trim();
        flag = proxyKgStr.equals("Y");
        if(flag){
            return flag;
        }
        String proxySfjcs = StringUtil.validateStr(this.xtcs_proxy_sfjcs,"");
        proxySfjcs = proxySfjcs.trim();
        if(StringUtil.isEmpty(proxySfjcs)){
            return flag;
        }
        String[] split = proxySfjcs.split("#");
        for (String tmpSfjc : split) {
            if(sfjc.equals(tmpSfjc)){
                flag = true ;
                break;
            }
        }
        return flag;
    }


    /**
     * A configured value of zero or below falls back to 3; for example, 0 yields 3 and 5 stays 5.
     */
    public int getRepeatNum() {
        int num = 3;
        try {
            if(this.xtcs_repeat_num > 0){
                num = this.xtcs_repeat_num;
            }
        } catch (Exception e) {
            logger.error(">>>>>>[XtcsService.getRepeatNum] XTCS_REPEAT_NUM:{}",this.xtcs_repeat_num,e);
        }
        return num;
    }

    /**
     * The fallback 30000 applies only when the injected value is zero or negative, so the property
     * default of 80000 otherwise passes through unchanged.
     */
    public int getTimeOut() {
        int timeOut = 30000;
        try {
            if(this.xtcs_time_out > 0){
                timeOut = this.xtcs_time_out;
            }
        } catch (Exception e) {
            logger.error(">>>>>>[XtcsService.getTimeOut] XTCS_TIME_OUT:{}",this.xtcs_time_out,e);
        }
        return timeOut;
    }

    /**
     * Same rule as the other getters: a positive value passes through, anything else yields
     * 300000.
     */
    public int getTokenExpire() {
        int expire = 300000;
        try {
            if(this.xtcs_token_expire > 0){
                expire = this.xtcs_token_expire;
            }
        } catch (Exception e) {
            logger.error(">>>>>>[XtcsService.getTokenExpire] XTCS_TOKEN_EXPIRE:{}",this.xtcs_token_expire,e);
        }
        return expire;
    }
}
