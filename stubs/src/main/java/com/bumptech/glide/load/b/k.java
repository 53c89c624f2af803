/** Stand-in for Glide's Resource: holds one loaded value. */
package com.bumptech.glide.load.b;

public interface k<T> {
    /** The value held. */
    T b();
}
