/* Stand-in for androidx core's ContextCompat, for building and testing only. */
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    protected ContextCompat() { }

    public static Drawable getDrawable(Context context, int id) { return context.getDrawable(id); }
}
