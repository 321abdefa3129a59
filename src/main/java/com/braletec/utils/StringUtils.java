package com.braletec.utils;

/**
 * 字符串工具类
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 是否全为数字
     */
    public static boolean isDigital(String str) {
        return !isEmpty(str) && str.matches("[0-9]+");
    }

    /**
     * 字符串按默认编码的字节长度
     */
    public static int length(String str) {
        return str == null ? 0 : BytesUtils.getBytes(str).length;
    }

    /**
     * 补齐字符串到 len 长度
     *
     * @param mode 0 左补，其他 右补
     */
    public static String paddingString(String src, int len, String pad, int mode) {
        if (src == null) {
            src = "";
        }
        if (src.length() >= len || isEmpty(pad)) {
            return src;
        }
        StringBuilder padding = new StringBuilder();
        while (padding.length() < len - src.length()) {
            padding.append(pad);
        }
        String fill = padding.substring(0, len - src.length());
        return mode == 0 ? fill + src : src + fill;
    }
}
