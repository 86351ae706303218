// Stand-in written for this project: replaces the Aliyun IoT LinkKit SDK
// (result of LinkKit.init).
package com.aliyun.alink.linkkit.api;

import com.aliyun.alink.linksdk.tools.AError;

public interface ILinkKitConnectListener {
    void onError(AError error);

    void onInitDone(Object data);
}
