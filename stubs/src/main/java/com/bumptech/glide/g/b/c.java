/** Stand-in for Glide's SimpleTarget: receives the loaded resource. */
package com.bumptech.glide.g.b;

public interface c<T> {
    void a(T resource, com.bumptech.glide.g.a.c<? super T> animation);
}
