// Stand-in written for this project: replaces the Aliyun IoT LinkKit SDK
// (response to a publish).
package com.aliyun.alink.linksdk.cmp.core.base;

public class AResponse {
    public Object data;
}
