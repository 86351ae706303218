// Stand-in for the FastBle library, written for this project: only what the app uses.
package com.clj.fastble.scan;

/** Scan rule: an optional MAC filter, the autoConnect flag used by connect, and the scan length. */
public class BleScanRuleConfig {

    private String deviceMac;
    private boolean autoConnect;
    private long scanTimeOut = 10000;

    public String getDeviceMac() {
        return deviceMac;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {

        private String deviceMac;
        private boolean autoConnect;
        private long scanTimeOut = 10000;

        public Builder setDeviceMac(String mac) {
            this.deviceMac = mac;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long millis) {
            this.scanTimeOut = millis;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.deviceMac = deviceMac;
            config.autoConnect = autoConnect;
            config.scanTimeOut = scanTimeOut;
            return config;
        }
    }
}
