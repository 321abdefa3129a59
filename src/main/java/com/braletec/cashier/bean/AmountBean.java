/*
 * Carries the settings for one amount entry: title and prompt text, input format, allowed range,
 * current amount, currency code, timeout, confirm and refund-check flags, and which payment
 * methods are offered. The offered methods live in a ten-character string of '0' and '1', one
 * position per method. Paired getters and setters read and write that string, and every setter
 * goes through setSupportPayType. The constructor seeds the string from the stored recharge switch
 * parameter, so each new bean starts from that configuration rather than from all zeros.
 */
package com.braletec.cashier.bean;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;

import java.io.Serializable;

public class AmountBean implements Serializable {
    private String title;
    private String content;
    //键盘输入格式化
    private Integer format = 2;
    /**
     * Range defaults are at most 9999999999 and at least 1, held as Long like amount; nothing in
     * this class checks amount against them.
     */
    private Long maxAmount = 9999999999L;
    private Long minAmount = 1L;
    private Long amount = 0L;
    private String currency = "156";
    private Integer timeOut = 60;
    private Boolean isConfirmAmount = false;
    private Boolean isCheckRefundAmount = false;
    //    支付方式
    private Integer payType = 0;
    /**
     * 支持支付方式
     * bit0:银行卡;
     * bit1:扫码
     * bit2:微信
     * bit3:支付宝
     * bit4:银联二维码
     * bit5:预付卡。
     * bit6:Hb扫码
     * bit7:现金
     * bit8:人脸支付
     */
    private String supportPayType = "0000000000";
    private Boolean isModifiable = true;

    public AmountBean() {
        // Switch positions don't follow the support string's order: switch positions 0, 1, 2, 3, 4
        // and 5 set support positions 0, 1, 6, 5, 7 and 8. With the default "1100000000", only
        // bank card and scan pay are turned on, giving "1100000000". A switch of "0010000000" sets
        // position 6 and gives "0000001000".
        String rechargeSwitch = ParamsUtil.getString( AppParam.System.rechargeSwitch, "1100000000" );
        LoggerUtils.d( "rechargeSwitch:" + rechargeSwitch );
        // Only '1' turns a method on, and nothing here turns one off. A non-empty switch shorter
        // than six characters makes charAt throw StringIndexOutOfBoundsException.
        if ( !StringUtils.isEmpty( rechargeSwitch ) ) {
            if ( rechargeSwitch.charAt( 0 ) == '1' ) {
                setSupportBankCard( true );
            }
            if ( rechargeSwitch.charAt( 1 ) == '1' ) {
                setSupportScanPay( true );
            }
            if ( rechargeSwitch.charAt( 2 ) == '1' ) {
                setSupportHbScanPay( true );
            }
            if ( rechargeSwitch.charAt( 3 ) == '1' ) {
                setSupportPreCard( true );
            }
            if ( rechargeSwitch.charAt( 4 ) == '1' ) {
                setSupportCash( true );
            }
            if ( rechargeSwitch.charAt( 5 ) == '1' ) {
                setSupportFacePay( true );
            }
        }
    }

    public Long getAmount() {
        return amount;
    }

    public void setAmount( Long amount ) {
        this.amount = amount;
    }

    public Long getMaxAmount() {
        return maxAmount;
    }

    public void setMaxAmount( Long maxAmount ) {
        this.maxAmount = maxAmount;
    }

    public Integer getFormat() {
        return format;
    }

    public void setFormat( Integer format ) {
        this.format = format;
    }

    public Long getMinAmount() {
        return minAmount;
    }

    public void setMinAmount( Long minAmount ) {
        this.minAmount = minAmount;
    }

    public Integer getTimeOut() {
        return timeOut;
    }

    public void setTimeOut( Integer timeOut ) {
        this.timeOut = timeOut;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent( String content ) {
        this.content = content;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency( String currency ) {
        this.currency = currency;
    }

    /**
     * Flags are boxed Booleans, so a null passed to a setter comes back as null and fails if a
     * caller unboxes it.
     */
    public Boolean isConfirmAmount() {
        return isConfirmAmount;
    }

    public void setConfirmAmount( Boolean confirmAmount ) {
        isConfirmAmount = confirmAmount;
    }

    public Boolean isCheckRefundAmount() {
        return isCheckRefundAmount;
    }

    public void setCheckRefundAmount( Boolean checkRefundAmount ) {
        isCheckRefundAmount = checkRefundAmount;
    }

    public Integer getPayType() {
        return payType;
    }

    public void setPayType( Integer payType ) {
        this.payType = payType;
    }

    /**
     * Each setter/getter pair owns one fixed position of supportPayType; a getter is true only
     * when that character is '1'.
     */
    public void setSupportBankCard( boolean support ) {
        setSupportPayType( 0, support );
    }

    public boolean getSupportBankCard() {
        return '1' == supportPayType.charAt( 0 );
    }

    public void setSupportScanPay( boolean support ) {
        setSupportPayType( 1, support );
    }

    public boolean getSupportScanPay() {
        return '1' == supportPayType.charAt( 1 );
    }

    public void setSupportWechatPay( boolean support ) {
        setSupportPayType( 2, support );
    }

    public boolean getSupportWechatPay() {
        return '1' == supportPayType.charAt( 2 );
    }

    public void setSupportAlipay( boolean support ) {
        setSupportPayType( 3, support );
    }

    public boolean getSupportAlipay() {
        return '1' == supportPayType.charAt( 3 );
    }

    public void setSupportUnionPay( boolean support ) {
        setSupportPayType( 4, support );
    }

    public boolean getSupportUnionPay() {
        return '1' == supportPayType.charAt( 4 );
    }

    public void setSupportPreCard( boolean support ) {
        setSupportPayType( 5, support );
    }

    public boolean getSupportPreCard() {
        return '1' == supportPayType.charAt( 5 );
    }

    public void setSupportHbScanPay( boolean support ) {
        setSupportPayType( 6, support );
    }

    public boolean getSupportHbScanPay() {
        return '1' == supportPayType.charAt( 6 );
    }

    public void setSupportCash( boolean support ) {
        setSupportPayType( 7, support );
    }

    public boolean getSupportCash() {
        return '1' == supportPayType.charAt( 7 );
    }

    public void setSupportFacePay( boolean support ) {
        setSupportPayType( 8, support );
    }

    public boolean getSupportFacePay() {
        return '1' == supportPayType.charAt( 8 );
    }

    /**
     * Replaces one character by deleting it and inserting '0' or '1' at the same index, so the
     * string keeps its length of ten. For example, index 7 with support true turns "0000000000"
     * into "0000000100". The index must be below the current length, or deleteCharAt throws.
     */
    private void setSupportPayType( int index, boolean support ) {
        StringBuilder stringBuilder = new StringBuilder( this.supportPayType );
        stringBuilder.deleteCharAt( index );
        if ( support ) {
            stringBuilder.insert( index, '1' );
        } else {
            stringBuilder.insert( index, '0' );
        }
        supportPayType = stringBuilder.toString();
    }

    public Boolean getModifiable() {
        return isModifiable;
    }

    public void setModifiable( Boolean modifiable ) {
        isModifiable = modifiable;
    }
}
