package com.braletec.cashier.interfaces;

import android.os.Bundle;

import java.util.List;

/**
 * PBOC 流程中需要界面处理的步骤，由读卡界面实现，PbocController 回调
 */
public interface PBOCCallBack {

    /**
     * 请求输入金额
     */
    void onPBOCRequestAmount();

    /**
     * 请求确认卡号
     */
    void onPBOCConfirmCardInfo(Bundle pbocData);

    /**
     * 请求输入联机密码
     */
    void onPBOCRequestInputPIN();

    /**
     * 多应用选择
     */
    void onPBOCSelectApplication(List<String> aidList);

    /**
     * IC卡读取失败，降级刷卡
     */
    void onPBOCFallBack();
}
