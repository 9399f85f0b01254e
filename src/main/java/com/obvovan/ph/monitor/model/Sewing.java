/*
 * Pairs one stored SewingParameter with the IConnectSewing that reaches that machine. The address,
 * MAC and model getters and the three capability checks all read the current parameter, so
 * replacing it through setParameter changes their answers at once. Every network method passes its
 * arguments straight to the connection and returns its result. Methods that declare
 * InterruptedException pass it on from the connection. The fetched SewingInfo and the two list
 * flags are plain fields that callers set; nothing in this class fills them.
 */
package com.obvovan.ph.monitor.model;

import com.obvovan.ph.network.data.SewingParameter;
import com.obvovan.ph.network.data.embinfo.SewingEmbInfo;
import com.obvovan.ph.network.data.embstatus.SewingEmbStatus;
import com.obvovan.ph.network.data.info.SewingInfo;
import com.obvovan.ph.network.data.notification.EpArn;
import com.obvovan.ph.network.data.status.SewingStatus;
import com.obvovan.ph.network.network.IConnectSewing;

/**
 * One machine as the app sees it: what is stored of it, its connection, what it told about
 * itself, and whether it is chosen in the device list.
 */
public class Sewing {
    /** Monitor versions from this one on also serve the progress images of PR machines. */
    private static final int MONITOR_VERSION_ABLE = 2;

    /**
     * This field is not final, because setParameter may swap it. A null parameter makes every
     * getter below throw NullPointerException.
     */
    private SewingParameter parameter;
    /**
     * The connection is fixed for the object's life, so all network calls go to this one
     * connection even after setParameter.
     */
    private final IConnectSewing connect;
    /**
     * This stays null until a caller stores a value through setSewingInfo.
     */
    private SewingInfo sewingInfo;
    /**
     * Both flags start false. They are separate, and neither setter changes the other.
     */
    private boolean selectedDevice;
    private boolean clickedDevice;

    public Sewing(SewingParameter parameter, IConnectSewing connect) {
        this.parameter = parameter;
        this.connect = connect;
    }

    public SewingParameter getParameter() { return parameter; }
    public void setParameter(SewingParameter parameter) { this.parameter = parameter; }
    public SewingInfo getSewingInfo() { return sewingInfo; }
    public void setSewingInfo(SewingInfo sewingInfo) { this.sewingInfo = sewingInfo; }
    public boolean isSelectedDevice() { return selectedDevice; }
    public void setSelectedDevice(boolean selectedDevice) { this.selectedDevice = selectedDevice; }
    public boolean isClickedDevice() { return clickedDevice; }
    public void setClickedDevice(boolean clickedDevice) { this.clickedDevice = clickedDevice; }
    public String getIpAddress() { return parameter.getIpAddress(); }
    public String getMacAddress() { return parameter.getMacAddress(); }
    public String getModelName() { return parameter.getModelName(); }

    /** The model as analytics records it. */
    public String getSewingModelforGA() { return parameter.getModelName(); }

    /** Only machines that serve monitoring can be chosen. */
    public boolean isAvailableDevice() { return parameter.getMonitorVersion() > 0; }

    /** The machine serves a progress image of a multi-needle design. */
    public boolean hasMonitorPRImage() { return parameter.getMonitorPRVersion() > 0; }

    /**
     * This is true from monitor version 2 on: version 1 gives false, version 3 gives true.
     * isAvailableDevice already accepts version 1, so a machine can be selectable without passing
     * this check.
     */
    public boolean isMonitorDeviceFromABleVersion() { return parameter.getMonitorVersion() >= MONITOR_VERSION_ABLE; }

    /**
     * The flag is handed through unchanged. MonitorMainPresenter passes true both when status
     * polling is canceled and when an embroidery info fetch is stopped.
     */
    public void cancelHttpAction(boolean isResultCanceled) { connect.cancelHttpAction(isResultCanceled); }
    /**
     * This returns a SewingParameter, not a SewingInfo; getSewingInfoDataAsync is the method that
     * returns the latter.
     */
    public SewingParameter getSewingInfoAsync() throws InterruptedException { return connect.getSewingInfoAsync(); }
    public SewingInfo getSewingInfoDataAsync() { return connect.getSewingInfoDataAsync(); }
    /**
     * MonitorMainPresenter calls this and getSewingEmbStatusAsync once per polling round. It
     * catches SewingNetworkException from each of them separately.
     */
    public SewingStatus getSewingStatusAsync() { return connect.getSewingStatusAsync(); }
    public SewingEmbInfo getSewingEmbInfoAsync() throws InterruptedException { return connect.getSewingEmbInfoAsync(); }
    public SewingEmbStatus getSewingEmbStatusAsync() { return connect.getSewingEmbStatusAsync(); }
    public boolean getSewingEmbImageAsync(String filePath) throws InterruptedException { return connect.getSewingEmbImageAsync(filePath); }
    public boolean getSewingEmbProgImageAsync(String filePath) throws InterruptedException { return connect.getSewingEmbProgImageAsync(filePath); }
    public boolean putSewingHoopImageAsync(String filePath, String jsonParams) throws InterruptedException { return connect.putSewingHoopImageAsync(filePath, jsonParams); }
    public boolean postSewingMdcImageAsync(String filePath, String jsonParams) throws InterruptedException { return connect.postSewingMdcImageAsync(filePath, jsonParams); }
    public boolean postSewingEmbroideriesAsync(String filePath) throws InterruptedException { return connect.postSewingEmbroideriesAsync(filePath); }
    public boolean postSewingPushNotifyAsync(String jsonParams) throws InterruptedException { return connect.postSewingPushNotifyAsync(jsonParams); }
    /**
     * Unlike the other post calls, this one returns an EpArn and declares no InterruptedException.
     * isOem is passed on as given.
     */
    public EpArn postSewingPushTokenAsync(String jsonParams, boolean isOem) { return connect.postSewingPushTokenAsync(jsonParams, isOem); }
}
