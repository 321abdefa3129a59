/*
 * Stand-in for the terminal vendor's ResponseCodeConst (com.evretec.smartposapi.systemupdate.util; no registry serves it): the text of the codes SysUpdateByProManager reports.
 */
package com.evretec.smartposapi.systemupdate.util;

import java.util.HashMap;
import java.util.Map;

public class ResponseCodeConst {
    public static final Map<String, String> map = new HashMap<String, String>();

    static {
        map.put("NC", "无法连接服务器");
        map.put("F1", "应答报文解析失败");
        map.put("F2", "无应答报文");
        map.put("F5", "更新失败");
    }
}
