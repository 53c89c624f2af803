/** Stand-in for Glide's GlideDrawable: the drawable Glide hands to targets. */
package com.bumptech.glide.load.resource.a;

import android.graphics.drawable.Drawable;

public abstract class b extends Drawable {
}
