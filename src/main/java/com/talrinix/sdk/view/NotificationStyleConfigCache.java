/*
 * Keeps the most recent toast style settings, parsed from a JSON string, for later lookup through
 * a static getter. The setter parses the text into a NotificationStyleConfig and replaces the
 * cached value only when parsing succeeds, so bad input leaves the previous style in place. The
 * cache reference is created on the first successful set, and until then the getter returns null.
 * Each style field stays null unless its JSON key is present, which lets readers tell an absent
 * setting from a zero.
 */
package com.talrinix.sdk.view;

import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.helper.LrHelper;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationStyleConfigCache {

    /**
     * Null until the first successful parse; afterwards it is only replaced, never cleared.
     */
    private static AtomicReference<NotificationStyleConfig> notifyStyleConfig;

    public static void setNotificationStyleConfig(String toastMessage) {
        NotificationStyleConfig config = parseNotifyStyleConfig(toastMessage);
        // A failed parse returns here and leaves any earlier cached style untouched.
        if (config == null) {
            return;
        }
        if (notifyStyleConfig == null) {
            notifyStyleConfig = new AtomicReference<>(config);
            return;
        }
        notifyStyleConfig.set(config);
    }

    public static NotificationStyleConfig getNotificationStyleConfig() {
        if (notifyStyleConfig == null) {
            return null;
        }
        return notifyStyleConfig.get();
    }

    private static NotificationStyleConfig parseNotifyStyleConfig(String toastMessage) {
        try {
            // Text that is not a JSON object, such as an empty string, throws JSONException, which
            // is caught below.
            JSONObject toastInfo = new JSONObject(toastMessage);
            NotificationStyleConfig config = new NotificationStyleConfig();
            if (toastInfo.has("titleSize")) {
                // getDouble accepts numbers and numeric strings but throws on anything else. A
                // value such as "titleSize":"big" therefore aborts the whole parse and discards
                // every other field.
                config.setTitleSize((float) toastInfo.getDouble("titleSize"));
            }
            if (toastInfo.has("bodySize")) {
                config.setBodySize((float) toastInfo.getDouble("bodySize"));
            }
            if (toastInfo.has("titleColor")) {
                // optInt never throws: it returns 0 for values it cannot coerce and truncates
                // decimals. For example, "titleColor":"red" gives 0, "12" gives 12 and 3.9 gives
                // 3.
                config.setTitleColor(toastInfo.optInt("titleColor"));
            }
            if (toastInfo.has("bodyColor")) {
                config.setBodyColor(toastInfo.optInt("bodyColor"));
            }
            if (toastInfo.has("bgColor")) {
                config.setBgColor(toastInfo.optInt("bgColor"));
            }
            if (toastInfo.has("gravity")) {
                config.setGravity(toastInfo.optInt("gravity"));
            }
            if (toastInfo.has("xoffset")) {
                config.setXoffset(toastInfo.optInt("xoffset"));
            }
            if (toastInfo.has("yoffset")) {
                config.setYoffset(toastInfo.optInt("yoffset"));
            }
            if (toastInfo.has("alpha")) {
                // Like the sizes, alpha is stored as given, with no check on its range.
                config.setAlpha((float) toastInfo.getDouble("alpha"));
            }
            return config;
        } catch (JSONException e) {
            // Logs the raw input next to the parser message, then reports it through the SDK
            // exception channel.
            DeveloperLog.LogD("BTManager", String.format("toastMessage %s exception, %s", toastMessage, e.getLocalizedMessage()));
            LrHelper.reportSdkException(null, String.format("parseNotifyStyleConfig failed, %s", e.getLocalizedMessage()), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }

        // This is reached only after a JSONException, and the caller treats it as a signal to keep
        // the old config.
        return null;
    }

    /**
     * A holder of boxed values in which null means the JSON had no such key; it is filled only by
     * the parser above.
     */
    public static class NotificationStyleConfig {
        private Integer titleColor;
        private Integer bodyColor;
        private Integer bgColor;
        private Integer gravity;
        private Integer xoffset;
        private Integer yoffset;

        private Float titleSize;
        private Float bodySize;
        private Float alpha;

        public Integer getTitleColor() {
            return titleColor;
        }

        public void setTitleColor(Integer titleColor) {
            this.titleColor = titleColor;
        }

        public Integer getBodyColor() {
            return bodyColor;
        }

        public void setBodyColor(Integer bodyColor) {
            this.bodyColor = bodyColor;
        }

        public Integer getBgColor() {
            return bgColor;
        }

        public void setBgColor(Integer bgColor) {
            this.bgColor = bgColor;
        }

        public Integer getGravity() {
            return gravity;
        }

        public void setGravity(Integer gravity) {
            this.gravity = gravity;
        }

        public Integer getXoffset() {
            return xoffset;
        }

        public void setXoffset(Integer xoffset) {
            this.xoffset = xoffset;
        }

        public Integer getYoffset() {
            return yoffset;
        }

        public void setYoffset(Integer yoffset) {
            this.yoffset = yoffset;
        }

        public Float getTitleSize() {
            return titleSize;
        }

        public void setTitleSize(Float titleSize) {
            this.titleSize = titleSize;
        }

        public Float getBodySize() {
            return bodySize;
        }

        public void setBodySize(Float bodySize) {
            this.bodySize = bodySize;
        }

        public Float getAlpha() {
            return alpha;
        }

        public void setAlpha(Float alpha) {
            this.alpha = alpha;
        }
    }
}
