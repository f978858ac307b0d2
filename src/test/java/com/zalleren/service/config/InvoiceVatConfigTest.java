/*
 * Starts a context that holds only InvoiceVatConfig and binds test properties to it. The tests
 * check the proxy decision sfqydl and the fallbacks its getters give for settings that are zero or
 * negative.
 */
package com.zalleren.service.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class InvoiceVatConfigTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(InvoiceVatConfig.class);

    @Test
    void sfqydl() {
        // With the switch on and an empty list, an empty code is not proxied but SHGS is.
        runner.withPropertyValues("XTCS_PROXY_KG=Y", "XTCS_PROXY_SFJCS=").run(ctx -> {
            InvoiceVatConfig config = ctx.getBean(InvoiceVatConfig.class);
            assertFalse(config.sfqydl(""));
            assertTrue(config.sfqydl("SHGS"));
        });
        // With the switch off, a code in the #-separated list is proxied and one outside it is
        // not.
        runner.withPropertyValues("XTCS_PROXY_KG=N", "XTCS_PROXY_SFJCS=NBGS#SHGS").run(ctx -> {
            InvoiceVatConfig config = ctx.getBean(InvoiceVatConfig.class);
            assertTrue(config.sfqydl("SHGS"));
            assertFalse(config.sfqydl("JSGS"));
        });
    }

    @Test
    void fallbacksWhenNotAboveZero() {
        // Zero and negative values both fall back: 500, 3, 30000 and 300000.
        runner.withPropertyValues("XTCS_DZDZK_PAGESIZE=0", "XTCS_REPEAT_NUM=-1", "XTCS_TIME_OUT=0", "XTCS_TOKEN_EXPIRE=-1").run(ctx -> {
            InvoiceVatConfig config = ctx.getBean(InvoiceVatConfig.class);
            assertEquals(500, config.getPageSize());
            assertEquals(3, config.getRepeatNum());
            assertEquals(30000, config.getTimeOut());
            assertEquals(300000, config.getTokenExpire());
        });
    }
}
