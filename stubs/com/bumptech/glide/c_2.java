// Shim for Glide's obfuscated name c_2 (com.bumptech.glide.Glide), handing on to the real Glide.
package com.bumptech.glide;

import android.content.Context;

public class c_2 {
    public static RequestManager A(Context context) { return Glide.with(context); }
}
