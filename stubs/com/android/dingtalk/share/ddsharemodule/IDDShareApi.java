// Stand-in for the DingTalk share SDK's IDDShareApi interface, which no registry serves: whether
// the DingTalk app is installed and can take a share.
package com.android.dingtalk.share.ddsharemodule;

public interface IDDShareApi {
    boolean isDDAppInstalled();

    boolean isDDSupportAPI();
}
