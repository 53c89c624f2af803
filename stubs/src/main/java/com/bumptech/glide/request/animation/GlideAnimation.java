/** Stand-in for Glide's GlideAnimation: how a loaded resource enters its target (no animation here). */
package com.bumptech.glide.request.animation;

public interface GlideAnimation<R> {
}
