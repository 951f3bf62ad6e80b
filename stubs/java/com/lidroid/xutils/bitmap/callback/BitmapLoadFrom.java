// Stand-in for xUtils' BitmapLoadFrom: tells a load callback where the bitmap came from.
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
    MEMORY_CACHE,
    URI
}
