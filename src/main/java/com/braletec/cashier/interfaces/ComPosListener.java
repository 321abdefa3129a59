package com.braletec.cashier.interfaces;

/**
 * 外接收银机（串口/蓝牙/HTTP/MQTT）交易请求的处理接口，由 CommPosService 实现
 */
public interface ComPosListener {

    /**
     * 是否正在处理上一笔交易
     */
    boolean isServiceBusy();

    /**
     * 处理一笔交易请求，返回应答 JSON
     *
     * @param transData  请求 JSON
     * @param timeOutSec 等待交易结果的秒数
     */
    String onTrans(String transData, int timeOutSec);
}
