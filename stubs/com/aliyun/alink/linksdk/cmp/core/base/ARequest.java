// Stand-in written for this project: replaces the Aliyun IoT LinkKit SDK
// (base class of requests).
package com.aliyun.alink.linksdk.cmp.core.base;

public class ARequest {
}
