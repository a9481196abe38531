// Shim for Glide's obfuscated name h_2 (com.bumptech.glide.request.RequestOptions): the real RequestOptions.
package com.bumptech.glide.request;

public class h_2 extends RequestOptions {
}
