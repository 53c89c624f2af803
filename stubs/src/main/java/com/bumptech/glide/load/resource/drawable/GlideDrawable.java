/** Stand-in for Glide's GlideDrawable: the drawable Glide hands to targets. */
package com.bumptech.glide.load.resource.drawable;

import android.graphics.drawable.Drawable;

public abstract class GlideDrawable extends Drawable {
}
