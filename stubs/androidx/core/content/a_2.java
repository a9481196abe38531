// Shim for androidx.core's obfuscated name a_2 (androidx.core.content.ContextCompat), handing on to the real androidx.core.
package androidx.core.content;

import android.content.Context;

public class a_2 {
    public static int b(Context context, int id) { return ContextCompat.getColor(context, id); }
}
