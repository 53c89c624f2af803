/** Stand-in for Glide's Resource: holds one loaded value. */
package com.bumptech.glide.load.engine;

public interface Resource<Z> {
    /** The value held. */
    Z get();
}
