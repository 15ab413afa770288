package ch.joins.workaround.support;

import android.content.Context;

public class Utils {

    private static Context currentActivityContext;

    public static void setCurrentActvityContext(Context context) {
        currentActivityContext = context;
    }
}
