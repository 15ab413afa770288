/*
 * Holds one Context in a static field, replaced on each setCurrentActivityContext call.
 */
package ch.joins.workaround.support;

import android.content.Context;

public class Utils {

    private static Context currentActivityContext;

    public static void setCurrentActivityContext(Context context) {
        currentActivityContext = context;
    }
}
