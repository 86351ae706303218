// Stand-in written for this project: replaces the Aliyun IoT LinkKit SDK
// (an incoming message; data holds the payload byte[]).
package com.aliyun.alink.linksdk.cmp.core.base;

public class AMessage {
    public Object data;
}
