// Stand-in for the WeCom (WeChat Work) SDK's IWWAPI interface, which no registry serves: whether
// the WeCom app is installed and usable, and registering the app's schema with it.
package com.tencent.wework.api;

public interface IWWAPI {
    boolean registerApp(String schema);

    boolean isWWAppInstalled();

    boolean isWWAppSupportAPI();
}
