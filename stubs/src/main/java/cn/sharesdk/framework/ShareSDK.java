// A stand-in for ShareSDK's SDK, for local runs and tests: the entry point that hands out the
// share platforms (WeChat, WeChat Moments, QQ), each of which passes a share to its client app.
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

    private static final String TAG = "ShareSDK";

    private static Context context;

    public static void initSDK(Context ctx) {
        context = ctx.getApplicationContext();
        Log.d(TAG, "initSDK");
    }

    public static Platform getPlatform(String name) {
        return getPlatform(context, name);
    }

    public static Platform getPlatform(Context ctx, String name) {
        Context app = context != null ? context : (ctx != null ? ctx.getApplicationContext() : null);
        if (Wechat.NAME.equals(name)) {
            return new Wechat(app);
        } else if (WechatMoments.NAME.equals(name)) {
            return new WechatMoments(app);
        } else if (QQ.NAME.equals(name)) {
            return new QQ(app);
        }
        return null;
    }
}
