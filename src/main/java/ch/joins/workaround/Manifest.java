/*
 * Holds the name of the app's custom C2D message permission as a constant.
 */
package ch.joins.workaround;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="ch.joins.workaround.permission.C2D_MESSAGE";
    }
}
