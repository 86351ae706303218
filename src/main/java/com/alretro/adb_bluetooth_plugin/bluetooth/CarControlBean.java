/*
 * Holds one control request as mutable fields: a type and a value as strings, plus a send count
 * and a frame serial number that stay 0 unless a constructor or setter changes them; nothing is
 * validated.
 */
package com.alretro.adb_bluetooth_plugin.bluetooth;

public class CarControlBean {
    private String controlType; //指令类型
    private String controlValue;//指令值

    /**
     * Nothing in this class increments either counter; callers must update them through the
     * setters.
     */
    private int sendTime = 0; //发送次数
    private int serialNo = 0; //指令帧序号

    public CarControlBean() {
    }


    /**
     * Leaves controlType and controlValue null.
     */
    public CarControlBean(int sendTime, int serialNo) {
        this.sendTime = sendTime;
        this.serialNo = serialNo;
    }

    public CarControlBean(int sendTime, int serialNo, String controlType, String controlValue) {
        this.sendTime = sendTime;
        this.serialNo = serialNo;
        this.controlType = controlType;
        this.controlValue = controlValue;
    }


    /**
     * 指令类型
     */
    public String getControlType() {
        return controlType;
    }
    /**
     * 指令类型
     */
    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getControlValue() {
        return controlValue;
    }

    public void setControlValue(String controlValue) {
        this.controlValue = controlValue;
    }

    public int getSendTime() {
        return sendTime;
    }

    public void setSendTime(int sendTime) {
        this.sendTime = sendTime;
    }

    public int getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }
}
