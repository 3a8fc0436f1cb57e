// A stand-in for ShareSDK's SDK, for local runs and tests: what a WeChat share reports when the
// WeChat client app is not installed.
package cn.sharesdk.wechat.utils;

public class WechatClientNotExistException extends Exception {

    public WechatClientNotExistException() {
        super("WeChat client is not installed");
    }
}
