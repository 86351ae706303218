// Stand-in written for this project: replaces the Aliyun IoT LinkKit SDK
// (connection state; the caller sends the ordinal, so keep this order).
package com.aliyun.alink.linksdk.cmp.core.base;

public enum ConnectState {
    CONNECTED,
    CONNECTING,
    CONNECTFAIL,
    DISCONNECTED
}
