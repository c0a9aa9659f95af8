/*
 * Shows a bottom share sheet and sends a web-page link to WeChat. The constructor builds the
 * dialog and registers the app with the WeChat API. showShareDialog fills the dialog with a fresh
 * share view and showDialog displays it; without the first call the sheet is empty. Tapping a
 * WeChat option dismisses the dialog and calls shareToWeChat for Moments or a chat, while the
 * repost options call VideoActions and update the view's icon.
 */
package com.bellafen.app.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.VideoActions;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class WeChatShareHelper {

    private ShareDialog dialog;

    private Context context;
    private IWXAPI api;

    public WeChatShareHelper(Context context) {
        dialog = new ShareDialog(context);
        api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");
        this.context = context;
    }

    /**
     * Each call replaces the dialog's share view with a newly inflated one. A null isRepost throws
     * NullPointerException when unboxed.
     */
    public void showShareDialog(Boolean isRepost, String id, String title, Bitmap cover) {
        dialog.populateShareView(isRepost, id, title, cover);
    }

    public void setDialogCancelable(boolean value) {
        dialog.setCancelable(value);
    }

    public void setDialogCanceledOnTouchOutside(boolean value) {
        dialog.setCanceledOnTouchOutside(value);
    }

    public void showDialog() {
        dialog.show();
    }

    /**
     * 分享到微信
     *
     * @param id       用于生成分享链接的id
     * @param title    分享的标题
     * @param coverImg 封面图，缩放后用作缩略图
     * @param toMoments true为微信朋友圈，false为好友会话
     */
    private void shareToWeChat(String id, String title, Bitmap coverImg, boolean toMoments) {
        // Without WeChat installed, only a toast is shown and nothing is sent.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
        } else {

            // 初始化WXWebpageObject和WXMediaMessage对象
            WXWebpageObject webpage = new WXWebpageObject();
            // The shared link is built from id, and the same URL is logged.
            webpage.webpageUrl = ApiUrls.shareUrl(id);
            Log.i("shareUrl", ApiUrls.shareUrl(id));
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            // Without a loaded cover, the app's icon is the thumbnail.
            Bitmap thumb = coverImg != null ? coverImg : BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            // 设置缩略图
            int width = thumb.getWidth();
            int height = thumb.getHeight();
            // 设置想要的大小
            int newWidth = 120;
            int newHeight = 120;
            // 计算缩放比例
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            // 取得想要缩放的matrix参数
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            // 得到新的图片
            Bitmap newbm = Bitmap.createBitmap(thumb, 0, 0, width, height, matrix, true);

            msg.setThumbImage(newbm);

            // 构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = createTransactionId("webpage"); // transaction字段用于唯一标识一个请求
            req.message = msg;
            req.scene = toMoments ?
                    SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

            // 调用API接口发送数据到微信
            api.sendReq(req);
        }
    }


    /**
     * Returns the type followed by the current time in milliseconds; a null type yields the time
     * alone. Two calls within the same millisecond give equal ids.
     */
    private String createTransactionId(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * A bottom-aligned, full-width dialog whose content is a white vertical container;
     * populateShareView swaps the share view inside it.
     */
    private class ShareDialog extends Dialog implements android.view.View.OnClickListener {

        private ClickHandler clickListener;
        private final String className = ShareDialog.class.getName();
        private LinearLayout container;
        private int padding;

        public ShareDialog(Context context) {
            super(context);

            // The same padding is used above and below the content.
            padding = getContext().getResources().getDimensionPixelSize(R.dimen.dimen_8_dp);
            android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

            container = new LinearLayout(getContext());
            container.setLayoutParams(params);
            container.setBackgroundColor(Color.WHITE);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setPadding(0, padding, 0, padding);

            // This must come before setContentView, because Android throws if a window feature is
            // requested after content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(container, params);

            setCancelable(true);
            setCanceledOnTouchOutside(true);

            // Bottom gravity, a transparent window background and a full-width layout make the
            // white container sit along the screen's bottom edge, animated by the DialogAnimation
            // style.
            getWindow().setGravity(Gravity.BOTTOM);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        /**
         * Inflates a new share view on each call and replaces the old one, so the repost state
         * shown follows isRepost and not earlier taps.
         */
        public void populateShareView(Boolean isRepost, final String id, final String title, final Bitmap cover) {
            View view = getLayoutInflater().inflate(R.layout.share_and_repost_layout, null);

            LinearLayout lyWeChatM = (LinearLayout) view.findViewById(R.id.ly_wechat_m);
            LinearLayout lyWeChat = (LinearLayout) view.findViewById(R.id.ly_wechat);
            final TextView tvRepost = (TextView) view.findViewById(R.id.tv_repost);
            final Button btnRepostCancel = (Button) view.findViewById(R.id.btn_repost_cancel);


            ViewGroup.LayoutParams params1 = lyWeChatM.getLayoutParams();
            ViewGroup.LayoutParams params2 = lyWeChat.getLayoutParams();
            // Each WeChat option is half the screen wide.
            params1.width = BoApplication.getScreenWidth() / 2;
            params2.width = BoApplication.getScreenWidth() / 2;
            lyWeChatM.setLayoutParams(params1);
            lyWeChat.setLayoutParams(params2);

            lyWeChatM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed first, then the share runs with the id, title and
                    // cover captured when this view was populated.
                    dismiss();
                    shareToWeChat(id, title, cover, true);

                }
            });

            lyWeChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    shareToWeChat(id, title, cover, false);
                }
            });

            // 是否已经转拍
            if (isRepost) {
                tvRepost.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        ContextCompat.getDrawable(getContext(), R.mipmap.btn_repost_pressed), null, null, null);
                btnRepostCancel.setVisibility(View.VISIBLE);
            } else {
                tvRepost.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        ContextCompat.getDrawable(getContext(), R.mipmap.btn_repost), null, null, null);
                btnRepostCancel.setVisibility(View.GONE);
            }

            tvRepost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repost and cancel change only this view's icon and button; the next
                    // populateShareView rebuilds them from its isRepost argument.
                    VideoActions.repostVideo(id);
                    tvRepost.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            ContextCompat.getDrawable(getContext(), R.mipmap.btn_repost_pressed), null, null, null);
                    btnRepostCancel.setVisibility(View.VISIBLE);
                    dismiss();
                }
            });

            btnRepostCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoActions.cancelRepost(id);
                    tvRepost.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            ContextCompat.getDrawable(getContext(), R.mipmap.btn_repost), null, null, null);
                    btnRepostCancel.setVisibility(View.GONE);
                    dismiss();
                }
            });

            container.removeAllViews();
            container.addView(view);
        }

        /**
         * Passes the clicked view's id to the ClickHandler and dismisses the dialog when it
         * returns true; without a handler, the click does nothing.
         */
        @Override
        public void onClick(View v) {
            if (this.clickListener != null) {
                if (this.clickListener.handleClick(v.getId())) {
                    dismiss();
                }
            }
        }
    }

    /**
     * A true result makes ShareDialog.onClick dismiss the dialog.
     */
    public interface ClickHandler {
        boolean handleClick(int buttonId);
    }
}
