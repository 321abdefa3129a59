package com.braletec.smarttms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import com.braletec.console.FreshProcessRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * TMS requests: the parameters go as a UTF-8 URL-encoded form, the answer's body comes back on a
 * 200, and anything else gives null and fail().
 */
@RunWith(FreshProcessRunner.class)
public class HttpUtilTest {

    @Test
    public void theFormIsPostedEncodedAndOnlyA200IsAnAnswer() throws Exception {
        HttpServer tms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tms.createContext("/checkUpdate", exchange -> {
            byte[] form = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, form.length);
            exchange.getResponseBody().write(form);
            exchange.close();
        });
        tms.createContext("/verCodeUpdate", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        tms.start();
        try {
            String url = "http://127.0.0.1:" + tms.getAddress().getPort();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("terId", "12345678");
            params.put("userName", "张 三&x=1");
            params.put("clientSn", null);
            final List<String> results = new ArrayList<>();
            HttpUtil.IResult result = new HttpUtil.IResult() {
                @Override
                public void showmsg(int msgType) {
                }

                @Override
                public void ok() {
                    results.add("ok");
                }

                @Override
                public void fail() {
                    results.add("fail");
                }
            };

            assertEquals("terId=12345678&userName=%E5%BC%A0+%E4%B8%89%26x%3D1&clientSn=",
                    HttpUtil.TMSpost(url + "/checkUpdate", params, result));
            assertNull(HttpUtil.TMSpost(url + "/verCodeUpdate", params, result));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("ok", "fail"), results);
        } finally {
            tms.stop(0);
        }
    }
}
