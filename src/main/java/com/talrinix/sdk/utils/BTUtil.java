/*
 * Static holder for the Application; setApplication must be called before getApplication, which
 * returns null until then.
 */
package com.talrinix.sdk.utils;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application the SDK was initialized with.
 */
public class BTUtil {
    private static Application sApplication;

    public static void setApplication(Context context) {
        // Keeps the application context rather than the given one, so this static field never
        // holds an activity.
        sApplication = (Application) context.getApplicationContext();
    }

    public static Application getApplication() {
        return sApplication;
    }
}
