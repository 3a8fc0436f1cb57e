/*
 * Shows a dialog with a grid of three share targets, WeChat chat, WeChat Moments and QQ, and
 * shares the url, title, content and optional image given to the constructor through ShareSDK.
 * onCreate inflates the layout, attaches ShareGridAdapter and then fills iconItems in
 * createShareIcon; the adapter reads that list directly, so grid position follows list order. Each
 * cell's click handler builds ShareParams from the dialog fields and chooses the platform by the
 * item's id. A successful share on any target dismisses the dialog and shows a toast. Every
 * listener casts context to CommonWebViewActivity to post to the UI thread, so the dialog must be
 * built with that activity.
 */
package com.evrovan.zhongyibang.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.activities.CommonWebViewActivity;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("CutPasteId")
public class ShareDialog extends Dialog implements View.OnClickListener {
    
    private static final String TAG = "ShareDialog";

    Context context;
    
    String url;
    
    String title;
    
    String content = "";
    
    String imageUrl = "";
    
    /**
     * Filled once by createShareIcon; list index equals grid position and is what getView looks
     * up.
     */
    ArrayList<ShareIconItem> iconItems = new ArrayList<ShareDialog.ShareIconItem>();
    
    GridView shareGridview;
    
    ShareGridAdapter gridAdapter;
    
    /**
     * Item ids compared in the cell click handler to pick the platform; each must stay distinct.
     */
    private final int SHARE_TO_WEIXIN = 1;
    
    private final int SHARE_TO_WEIXIN_FRIENDS = 2;
    
    private final int SHARE_TO_QQ = 3;
    
    /**
     * 分享内容的容器
     */
    private static class ShareInfoContent {
        
        public String title;
        
        public String content;
        
        public String imageUrl;
        
        
    }
    
    LinearLayout.LayoutParams params;
    
    /**
     * Stores the share data as given; a null imageUrl is tolerated later, since the image is only
     * set when non-empty.
     */
    public ShareDialog(Context context,String url,String title,String content, String imageUrl) {
        super(context, R.style.dialog);
        this.context = context;
        this.url = url;
        this.title = title;
        this.content = content;
        this.imageUrl = imageUrl;
        // Tapping outside the dialog closes it.
        this.setCanceledOnTouchOutside(true);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls, which look inside this layout.
        setContentView(R.layout.share_dialog);
        shareGridview = (GridView)findViewById(R.id.share_gridview);
        gridAdapter = new ShareGridAdapter();
        shareGridview.setAdapter(gridAdapter);
        // The dialog itself handles the cancel row; the share cells get their own listeners in
        // getView.
        findViewById(R.id.linear_cancel_share).setOnClickListener(this);
        // Adds WeChat, Moments and QQ in that order, giving grid positions 0, 1 and 2.
        createShareIcon();
    }

    /**
     * 创建分享的item项
     * 
     */
    private void createShareIcon() {
        // 微信
        ShareIconItem itemWeixin = new ShareIconItem();
        // The id is what the click handler tests, so title and icon can change without changing
        // behaviour.
        itemWeixin.setId(SHARE_TO_WEIXIN);
        itemWeixin.setTitle(context.getResources().getString(R.string.details_share_tab_weixin));
        itemWeixin.setShareIcon(context.getResources().getDrawable(R.drawable.weixin_icon));
        iconItems.add(itemWeixin);
        // 朋友圈
        ShareIconItem itemWeixinFriends = new ShareIconItem();
        itemWeixinFriends.setId(SHARE_TO_WEIXIN_FRIENDS);
        itemWeixinFriends.setTitle(context.getResources().getString(R.string.details_share_tab_qq_friends));
        itemWeixinFriends.setShareIcon(context.getResources().getDrawable(R.drawable.weixin_friends));
        iconItems.add(itemWeixinFriends);
        // QQ
        ShareIconItem itemQQ = new ShareIconItem();
        itemQQ.setId(SHARE_TO_QQ);
        itemQQ.setTitle(context.getResources().getString(R.string.details_share_tab_qq));
        itemQQ.setShareIcon(context.getResources().getDrawable(R.drawable.qq_icon));
        iconItems.add(itemQQ);
    }

    @Override
    public void onClick(View v) {
        // Only the cancel row is registered with this listener, so every other id falls through to
        // the empty default.
        switch (v.getId()) {
            case R.id.linear_cancel_share:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * 分享的icon项
     * 
     */
    private static class ShareIconItem{
        
        int id;
        
        String title;
        
        Drawable shareIcon;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Drawable getShareIcon() {
            return shareIcon;
        }

        public void setShareIcon(Drawable shareIcon) {
            this.shareIcon = shareIcon;
        }
        
        
    }
    
    /**
     * 分享按钮的适配器
     * 
     */
    class ShareGridAdapter extends BaseAdapter {
        View convertView;

        @Override
        public int getCount() {
            // Returns 0 when the list is null; otherwise one cell per item.
            return (null != iconItems ? iconItems.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            return (null != iconItems ? iconItems.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, since items have no other stable key here.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The item is taken before binding and captured by the click listener below, so each
            // cell shares its own target.
            final ShareIconItem iconItem = iconItems.get(position);
                // A new cell is inflated only when the grid has no recycled view to offer; the
                // holder caches its children.
                if (convertView == null) {
                    this.convertView = convertView;
                    ViewHolder holder = new ViewHolder();
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.share_icon_item, null);
                    holder.shareTitle = (TextView) convertView
                            .findViewById(R.id.share_title);
                    holder.shareIcon = (ImageView) convertView
                            .findViewById(R.id.share_icon);
                    holder.flShareIcon = (FrameLayout) convertView.findViewById(R.id.fl_share_icon);
                    convertView.setTag(holder);
                }
                // Works for both new and recycled cells, since each cell's tag is set when it is
                // inflated.
                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.shareTitle.setText(iconItem.getTitle());
                holder.shareIcon.setBackgroundDrawable(iconItem.getShareIcon());
                // A new listener replaces any earlier one, because a recycled cell may have shown
                // a different item.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int id = iconItem.getId();
                        Platform.ShareParams sp = new Platform.ShareParams();
                        // The same link is used as both the share link and the title link.
                        sp.setUrl(url);
                        sp.setTitleUrl(url);
                        // An image is added only when imageUrl is neither null nor empty.
                        if (imageUrl!=null && !"".equals(imageUrl)) {
                            sp.setImageUrl(imageUrl);
                        }
                        if (id == SHARE_TO_WEIXIN) {
                            MobClickAgentUtil.onEvent(context, "share_weixin");
                            sp.setTitle(title);
                            sp.setText(content);
                            sp.setShareType(4);
                            Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                            wechat.share(sp);
                            wechat.setPlatformActionListener(new PlatformActionListener() {
                                @Override
                                public void onError(Platform platform, int action, Throwable throwable) {
                                    if (throwable instanceof WechatClientNotExistException) {
                                        ((CommonWebViewActivity)context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, "微信客户端还未安装", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                                @Override
                                public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
                                    ((CommonWebViewActivity)context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismiss();
                                            Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    
                                }
                                @Override
                                public void onCancel(Platform platform, int action) {
                                    
                                }
                            });
                        } else if (id == SHARE_TO_WEIXIN_FRIENDS) {
                            MobClickAgentUtil.onEvent(context, "share_friends");
                            // Moments gets a single title joining title and content with "-":
                            // title "A" and content "B" give "A-B"; no separate text is set.
                            sp.setTitle(title + "-" + content);
                            sp.setShareType(4);
                            Platform moments = ShareSDK.getPlatform(WechatMoments.NAME);
                            moments.share(sp);
                            moments.setPlatformActionListener(new PlatformActionListener() {
                                @Override
                                public void onError(Platform platform, int action, Throwable throwable) {
                                    // Same handling as the WeChat chat case: only a missing client
                                    // is reported to the user.
                                    if (throwable instanceof WechatClientNotExistException) {
                                        ((CommonWebViewActivity)context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, "微信客户端还未安装", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                                @Override
                                public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
                                    ((CommonWebViewActivity)context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismiss();
                                            Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    
                                }
                                @Override
                                public void onCancel(Platform platform, int action) {
                                    
                                }
                            });
                        } else if (id == SHARE_TO_QQ) {// QQ分享
                           MobClickAgentUtil.onEvent(context, "share_qq");
                           sp.setTitle(title); // 标题
                           sp.setText(content); // 内容
                           // Unlike the WeChat cases, QQ is looked up with the context, and its
                           // client is checked before sharing.
                           Platform qq = ShareSDK.getPlatform(context, QQ.NAME);
                           // With the client present, the share goes ahead; otherwise nothing is
                           // sent and only the toast below is shown.
                           if (qq.isClientValid()) {
                               qq.share(sp);
                               qq.setPlatformActionListener(new PlatformActionListener() {
                                   @Override
                                   public void onError(Platform platform, int action, Throwable throwable) {
                                   }
                                   @Override
                                   public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
                                       ((CommonWebViewActivity)context).runOnUiThread(new Runnable() {
                                           @Override
                                           public void run() {
                                               dismiss();
                                               Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
                                           }
                                       });
                                       
                                   }
                                   @Override
                                   public void onCancel(Platform platform, int action) {
                                       
                                   }
                               });
                           } else {
                               ((CommonWebViewActivity)context).runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                       Toast.makeText(context, "QQ客户端还未安装", Toast.LENGTH_SHORT).show();
                                   }
                               });
                           }
                        }
                    }
                });
            // Returns the bound cell, new or recycled, with its click handler replaced.
            return convertView;
        }
    }
    /**
     * Caches a cell's child views in its tag so getView looks them up only when the cell is first
     * inflated.
     */
    class ViewHolder {
        TextView shareTitle;
        ImageView shareIcon;
        FrameLayout flShareIcon;

    }

}
