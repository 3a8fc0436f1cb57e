// A stand-in for ShareSDK's SDK, for local runs and tests: a share target that stands for a client
// app. share() hands the text to the client (an ACTION_SEND intent to its package) when the client
// is installed and reports the outcome to the listener later, on the main thread.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

/**
 * A subclass supplies the name and the client package. share() checks the context and the
 * installed client, then builds one text body from the text (or else the title) plus the link.
 * Both success and failure reach the listener only through a post to the main looper. The listener
 * is read when that post runs, not when share() was called.
 */
public abstract class Platform {

    private static final String TAG = "ShareSDK";

    public static final int ACTION_SHARE = 9;

    public static class ShareParams {
        private String url;
        private String titleUrl;
        private String imageUrl;
        private String title;
        private String text;
        private int shareType;

        public void setUrl(String url) {
            this.url = url;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }

    private final Context context;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private PlatformActionListener listener;

    protected Platform(Context context) {
        this.context = context;
    }

    public abstract String getName();

    /** The package of the client app that takes the share. */
    protected abstract String getClientPackage();

    /** What onError reports when the client app is not installed. */
    protected Throwable clientNotExist() {
        return new IllegalStateException(getName() + " client is not installed");
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public boolean isClientValid() {
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(getClientPackage(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void share(ShareParams sp) {
        if (context == null) {
            report(new IllegalStateException("ShareSDK.initSDK was not called"));
            return;
        }
        if (!isClientValid()) {
            report(clientNotExist());
            return;
        }
        String link = sp.url != null ? sp.url : sp.titleUrl;
        StringBuilder body = new StringBuilder();
        if (sp.text != null && !"".equals(sp.text)) {
            body.append(sp.text);
        } else if (sp.title != null) {
            body.append(sp.title);
        }
        if (link != null && !"".equals(link)) {
            if (body.length() > 0) {
                body.append('\n');
            }
            body.append(link);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(getClientPackage());
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, sp.title);
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            report(e);
            return;
        }
        Log.d(TAG, getName() + " share handed to " + getClientPackage() + ": " + sp.title);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
                }
            }
        });
    }

    private void report(final Throwable throwable) {
        Log.d(TAG, getName() + " share failed: " + throwable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(Platform.this, ACTION_SHARE, throwable);
                }
            }
        });
    }
}
