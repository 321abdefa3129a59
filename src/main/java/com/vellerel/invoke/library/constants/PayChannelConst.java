/*
 * Payment-channel codes are two-digit strings from 01 to 11 and are compared as text, so 1 does
 * not match 01. The deprecated ABC_JUHE shares 06 with JUHEPAY, so a 06 value cannot tell the two
 * apart.
 */
package com.vellerel.invoke.library.constants;

public class PayChannelConst {
    //支付宝
    public static final String ALIPAY = "02";
    //微信支付
    public static final String WECHAT = "01";
    //中国银联
    public static final String UNIONPAY = "03";
    //建行龙支付
    public static final String CCB_LONG = "04";
    //银行卡
    public static final String CARD_PAY = "05";
    //聚合支付
    public static final String JUHEPAY = "06";
    //口碑支付
    public static final String KOU_BEI = "07";
    //京东
    public static final String JING_DONG = "08";
    //翼支付
    public static final String BESTPAY = "09";
    //百度
    public static final String BAIDU = "10";
    //qq钱包
    public static final String QQ= "11";
    //农行聚合
    @Deprecated
    public static final String ABC_JUHE= "06";
}
