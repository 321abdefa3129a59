/*
 * Stand-in for the terminal vendor's DeviceState (com.evretec.smartposapi; no registry serves it): the state of one device, with the members DeviceMaster calls.
 */
package com.evretec.smartposapi;

public class DeviceState {
    private int stateType;
    private String stateCode;
    private String stateMsg;

    public void setStateType(int stateType) { this.stateType = stateType; }
    public void setStateCode(String stateCode) { this.stateCode = stateCode; }
    public void setStateMsg(String stateMsg) { this.stateMsg = stateMsg; }
}
