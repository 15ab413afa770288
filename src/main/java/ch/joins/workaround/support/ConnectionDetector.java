/*
 * Keeps the Context passed to its constructor in a final field.
 */
package ch.joins.workaround.support;

import android.content.Context;

public class ConnectionDetector {

    private final Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }
}
