/*
 * Lazily created singleton that lets an activity's window draw into the display cutout (notch) on
 * Android 9, API 28, and later; on older versions setDisplayInNotch leaves the window unchanged.
 */
package com.talrinix.sdk.notch;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public class NotchScreenManager {

    private NotchScreenManager() {
    }

    /**
     * The holder class loads on the first getInstance call, giving lazy, thread-safe creation
     * without locking.
     */
    private static final class NotchHolder {
        private static final NotchScreenManager INSTANCE = new NotchScreenManager();
    }

    public static NotchScreenManager getInstance() {
        return NotchHolder.INSTANCE;
    }

    /**
     * Lets the activity's content extend into the display cutout (notch).
     */
    public void setDisplayInNotch(Activity activity) {
        // layoutInDisplayCutoutMode exists only from API 28; the edited attributes must be written
        // back with setAttributes for the window to apply them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(params);
        }
    }
}
