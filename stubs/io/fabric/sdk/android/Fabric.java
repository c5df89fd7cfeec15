/* Stand-in for Fabric, which no registry here serves: it starts nothing and logs its kits. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    public static void with(Context context, Crashlytics... kits) {
        Log.i("Fabric", "crash reporting set up for " + context.getPackageName() + " with "
                + kits.length + " kit(s)");
    }
}
