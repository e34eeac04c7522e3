package com.talrinix.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrinix.sdk.R;
import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.helper.LrHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Toast with a custom layout. The static field tracks the last one built, and each new toast
 * cancels it first, so only one is on screen at a time.
 */
public class PushToast extends Toast {
    private static final String LOG_TAG = PushToast.class.getSimpleName();

    private static PushToast toast;

    /**
     * Construct an empty Toast object.  You must call {@link #setView} before you
     * can call {@link #show}.
     *
     * @param context The context to use.
     */
    public PushToast(Context context) {
        super(context);
    }

    /**
     * close toast
     */
    public static void cancelToast() {
        if (null != toast) {
            toast.cancel();
        }
    }

    /**
     * close toast
     */
    @Override
    public void cancel() {
        // Exceptions from the platform toast are logged and swallowed so a failed cancel never
        // reaches the caller.
        try {
            super.cancel();
        } catch (Exception e) {
            DeveloperLog.LogE("PushToast::cancel", e);
        }
    }

    /**
     * show toast
     */
    @Override
    public void show() {
        try {
            // Same as cancel: a failing show is printed and swallowed.
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化toast显示内容
     */
    private static void initToast(Context context, String title, String body) {
        try {
            // The previous toast is cancelled before the field is overwritten. After that it could
            // no longer be reached or cancelled.
            cancelToast();

            // The application context keeps the toast from holding on to the caller's Activity.
            context = context.getApplicationContext();
            toast = new PushToast(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.toast_layout, null);

            TextView textView = view.findViewById(R.id.toast_title);
            if (textView != null) {
                textView.setText(title);
            }

            textView = view.findViewById(R.id.toast_body);
            if (textView != null) {
                textView.setText(body);
            }

            toast.setView(view);
        } catch (Exception e) {
            DeveloperLog.LogE("PushToash::initToast exception", e);
        }
    }

    private static void showToast(Context context, String title, String body, int value) {
        DeveloperLog.LogD(LOG_TAG, String.format("showToast start, title: %s, body: %s", title, body));

        initToast(context, title, body);

        // Any value other than LENGTH_LONG is shown as short.
        if (value == Toast.LENGTH_LONG) {
            toast.setDuration(Toast.LENGTH_LONG);
        } else {
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        // Fixed placement at top centre, offset 10 pixels across and down.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 10, 10);
        toast.show();

        DeveloperLog.LogD(LOG_TAG, String.format("showToast end, title: %s, body: %s", title, body));
    }

    private static void initToast(Context context, ToastInfo info) {
        try {
            cancelToast();

            context = context.getApplicationContext();
            toast = new PushToast(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.toast_layout, null);

            // alpha
            if (info.alpha > 0 && info.alpha < 1) {
                view.setAlpha(info.alpha);
            }

            // background
            if (info.bgColor != 0) {
                view.setBackgroundColor(info.bgColor);
            }

            // toast title
            if (!TextUtils.isEmpty(info.title)) {
                TextView textView = view.findViewById(R.id.toast_title);
                if (textView != null) {
                    textView.setText(info.title);
                    textView.setTextColor(info.titleColor);
                    // setTextSize(float) takes scaled pixels, matching the sp defaults in
                    // ToastInfo.
                    textView.setTextSize(info.titleSize);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    DeveloperLog.LogD(LOG_TAG, "title textview not found");
                }
            }

            // toast body
            if (!TextUtils.isEmpty(info.body)) {
                TextView textView = view.findViewById(R.id.toast_body);
                if (textView != null) {
                    textView.setText(info.body);
                    textView.setTextColor(info.bodyColor);
                    textView.setTextSize(info.bodySize);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    DeveloperLog.LogD(LOG_TAG, "body textview not found");
                }
            }

            // toast icon
            if (!TextUtils.isEmpty(info.imgUri)) {
                ImageView imageView = view.findViewById(R.id.toast_image);
                Uri imgUri = Uri.parse(info.imgUri);
                if (imageView != null && imgUri != null) {
                    imageView.setImageURI(imgUri);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    DeveloperLog.LogD(LOG_TAG, "image view not found");
                }
            }

            toast.setView(view);
        } catch (Exception e) {
            DeveloperLog.LogD(LOG_TAG, "initToast exception, " + e.getLocalizedMessage());
        }
    }

    private static void showToast(Context context, ToastInfo info) {
        DeveloperLog.LogD(LOG_TAG, "showToast start");

        initToast(context, info);

        // info.duration is passed as is, unlike showText, which maps every value to short or long.
        toast.setDuration(info.duration);
        toast.setGravity(info.gravity, info.xoffset, info.yoffset);
        toast.show();

        DeveloperLog.LogD(LOG_TAG, "showToast end");
    }

    /**
     * show toast
     *
     * @param context
     * @param type    type of message
     * @param title   title of message
     * @param body    body of message
     * @param value   toast length, Toast.LENGTH_LONG for a long toast
     */
    public static void showText(final Context context, int type, final String title, final String body,
                                final int value) {
        // The toast is built and shown on the UI thread. The tracking report below is sent at once
        // from the calling thread, not after the toast appears.
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(context, title, body, value);
            }
        });

        sendPushTrack("sdk_push_message", type);
    }

    public static void show(final Context context, ToastInfo info) {
        // updateStyle changes and returns the same object, so the caller's ToastInfo is modified
        // too. Cached style values override whatever the caller set.
        final ToastInfo newInfo = updateStyle(info);

        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(context, newInfo);
            }
        });

        sendPushTrack("sdk_push_message", newInfo.type);
    }

    /**
     * Builds an event object with event, tid and a nested data object whose remarks field carries
     * the type as a decimal string.
     */
    private static void sendPushTrack(String event, int type) {
        try {
            JSONObject msgObject = new JSONObject();
            WebViewUtils.appendEventData(msgObject, "event", event);
            WebViewUtils.appendEventData(msgObject, "tid", "sdk");

            JSONObject messageObject = new JSONObject();
            WebViewUtils.appendEventData(messageObject, "remarks", Integer.toString(type));
            WebViewUtils.appendEventData(msgObject, "data", messageObject);

            LrHelper.report(null, msgObject);
        } catch (JSONException e) {
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    private static ToastInfo updateStyle(ToastInfo info) {
        NotificationStyleConfigCache.NotificationStyleConfig config = NotificationStyleConfigCache.getNotificationStyleConfig();
        if (config != null) {
            if (config.getTitleSize() != null) {
                info.titleSize = config.getTitleSize();
            }
            if (config.getTitleColor() != null) {
                info.titleColor = config.getTitleColor();
            }
            if (config.getBodySize() != null) {
                info.bodySize = config.getBodySize();
            }
            if (config.getBodyColor() != null) {
                info.bodyColor = config.getBodyColor();
            }
            if (config.getGravity() != null) {
                info.gravity = config.getGravity();
            }
            if (config.getAlpha() != null) {
                info.alpha = config.getAlpha();
            }
            if (config.getXoffset() != null) {
                info.xoffset = config.getXoffset();
            }
            if (config.getYoffset() != null) {
                info.yoffset = config.getYoffset();
            }
            if (config.getBgColor() != null) {
                info.bgColor = config.getBgColor();
            }
        }
        return info;
    }

    /**
     * Mutable options for show(). The defaults match the fixed style used by showText: black text,
     * top-centre gravity and 10-pixel offsets.
     */
    public static class ToastInfo {
        public String title;    // toast title
        public String body;     // toast body

        public int type;        // toast type

        public int titleColor = Color.BLACK;
        public int bodyColor = Color.BLACK;
        public int bgColor = Color.TRANSPARENT;

        public int duration = Toast.LENGTH_SHORT; // toast 持续时间
        public int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; // toast 位置
        public int xoffset = 10;
        public int yoffset = 10;

        public String imgUri = "";

        public float titleSize = 16; // sp
        public float bodySize = 14;  // sp

        public float alpha = 1;
    }
}
