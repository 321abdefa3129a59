/*
 * Translates a transaction type into the two labels shown for it: a Chinese display name at index
 * 0 and an English name at index 1. Paired enum constants share one entry by falling through to
 * the same case. Any type without its own case gets the undefined-transaction labels.
 */
package com.braletec.cashier.utils;

import com.braletec.cashier.Constants.AppConstant;

public class TransUtils {
    /**
     * 获得交易名称
     *
     * @param transType 交易代码
     * @return 交易名称和英文名称的字符数组
     */
    public static String[] getTransName(AppConstant.TransType transType) {
        // Every branch, including default, sets both slots, so a returned array never has a null
        // element.
        String[] transName = new String[2];
        try {
            // Switching on a null transType throws NullPointerException. The empty catch swallows
            // it, so null input returns null instead of a label pair.
            switch (transType) {
                case LOGON:
                    transName[0] = "签到";
                    transName[1] = "LOGIN";
                    break;
                case SETTLEMENT:
                    transName[0] = "结算";
                    transName[1] = "SETTLE";
                    break;
                case BALANCE:
                    transName[0] = "查余额";
                    transName[1] = "BALANCE";
                    break;
                case SALE:
                    transName[0] = "消费";
                    transName[1] = "SALE";
                    break;
                case REFUND:
                    transName[0] = "退货";
                    transName[1] = "REFUND";
                    break;
                // The English label VOID is shared by this case and by the pre-authorisation,
                // instalment and bonus voids, so only index 0 tells them apart.
                case VOID:
                    transName[0] = "撤销";
                    transName[1] = "VOID";
                    break;
                case PREAUTH:
                    transName[0] = "预授权";
                    transName[1] = "AUTH";
                    break;
                // This completion void and the plain pre-authorisation void below are separate
                // types; only this one has its own English name.
                case PREAUTHENDVOID:
                    transName[0] = "预授权完成撤销";
                    transName[1] = "COMPLETE VOID";
                    break;
                case ADDPREAUTH:
                    transName[0] = "追加预授权";
                    transName[1] = "PRE_ADJUST";
                    break;
                case PREAUTHVOID:
                    transName[0] = "预授权撤销";
                    transName[1] = "VOID";
                    break;
                case PREAUTHCOMPLETE:
                    transName[0] = "预授权完成";
                    transName[1] = "PRE_AUTH_COMP";
                    break;
                case INSTALMENT:
                    transName[0] = "分期付款";
                    transName[1] = "INSTALLMENT";
                    break;
                case INSTALMENTVOID:
                    transName[0] = "分期付款撤销";
                    transName[1] = "VOID";
                    break;
                case BONUSSALE:
                    transName[0] = "积分消费";
                    transName[1] = "BONUS";
                    break;
                case BONUSVOID:
                    transName[0] = "积分撤销";
                    transName[1] = "VOID";
                    break;
                case TRANSFERC2C:
                    transName[0] = "卡卡转账";
                    transName[1] = "TRANSFER";
                    break;
                case TRANSFEROUT:
                    transName[0] = "固定卡转出";
                    transName[1] = "TRANSOUT";
                    break;
                case TRANSFERPAY:
                    transName[0] = "信用卡还款";
                    transName[1] = "TRANSPAY";
                    break;
                case BILL_PAY:
                    transName[0] = "主扫支付";
                    transName[1] = "BILL_PAY";
                    break;
                case SCAN_PAY:
                    transName[0] = "扫码支付";
                    transName[1] = "SCAN_PAY";
                    break;
                case SCAN_REFUND:
                    transName[0] = "扫码退款";
                    transName[1] = "SCAN_REFUND";
                    break;
                // Each wallet type appears twice, as a ZH_ constant and a SCAN_ constant, and both
                // map to the same labels. The two scan directions share one English label and
                // differ only in the Chinese name.
                case ZH_WEIXIN_BILL:
                case SCAN_PAY_BILL_WEIXIN:
                    transName[0] = "微信主扫";
                    transName[1] = "WECHATPAY";
                    break;
                case ZH_WEIXIN_SCAN:
                case SCAN_PAY_WEIXIN:
                    transName[0] = "微信被扫";
                    transName[1] = "WECHATPAY";
                    break;
                case ZH_WEIXIN_REFUND:
                case SCAN_WEIXIN_REFUND:
                    transName[0] = "微信退款";
                    transName[1] = "WEICHAT_REFUND";
                    break;
                case ZH_ALIPAY_BILL:
                case SCAN_PAY_BILL_ZHIFUBAO:
                    transName[0] = "支付宝主扫";
                    transName[1] = "ALIPAY";
                    break;
                case ZH_ALIPAY_SCAN:
                case SCAN_PAY_ZHIFUBAO:
                    transName[0] = "支付宝被扫";
                    transName[1] = "ALIPAY";
                    break;
                case ZH_ALIPAY_REFUND:
                case SCAN_ZHIFUBAO_REFUND:
                    transName[0] = "支付宝退款";
                    transName[1] = "ALIPAY_REFUND";
                    break;
                // Unlike the wallet entries above, each UnionPay QR entry has a single constant,
                // and this group adds its own void label.
                case ZH_YINLIAN_BILL:
                    transName[0] = "云闪付主扫";
                    transName[1] = "UNIONPAY";
                    break;
                case ZH_YINLIAN_SCAN:
                    transName[0] = "云闪付被扫";
                    transName[1] = "UNIONPAY";
                    break;
                case ZH_YINLIAN_REFUND:
                    transName[0] = "云闪付退款";
                    transName[1] = "UNIONPAY_REFUND";
                    break;
                case ZH_YINLIAN_VOID:
                    transName[0] = "云闪付撤销";
                    transName[1] = "UNIONPAY_VOID";
                    break;
                case ZH_QBCP_BILL:
                    transName[0] = "数字钱包主扫";
                    transName[1] = "QBCP";
                    break;
                case ZH_QBCP_SCAN:
                    transName[0] = "数字钱包被扫";
                    transName[1] = "QBCP";
                    break;
                case ZH_QBCP_REFUND:
                    transName[0] = "数字钱包退款";
                    transName[1] = "QBCP_REFUND";
                    break;
                case FACE_SALE:
                    transName[0] = "刷脸支付";
                    transName[1] = "FACE_SALE";
                    break;
                case FACE_REFUND:
                    transName[0] = "刷脸退货";
                    transName[1] = "FACE_REFUND";
                    break;
                case PRE_SALE:
                    transName[0] = "储值卡消费";
                    transName[1] = "PRE_SALE";
                    break;
                case PRE_VOID:
                    transName[0] = "储值卡撤销";
                    transName[1] = "PRE_VOID";
                    break;
                case PRE_REFUND:
                    transName[0] = "储值卡退货";
                    transName[1] = "PRE_REFUND";
                    break;
                // Any constant without a case lands here, so a new transaction type needs its own
                // case to get a real name.
                default:
                    transName[0] = "未定义的交易";
                    transName[1] = "NOT DIFINE TRANS";
                    break;
            }
            return transName;
        } catch (Exception e) {
        }
        // Reached only when the switch throws, which in practice means a null transType.
        return null;
    }
}
