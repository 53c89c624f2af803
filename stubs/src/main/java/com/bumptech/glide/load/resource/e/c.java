/** Stand-in for Glide's ResourceTranscoder: turns a resource of one type into another. */
package com.bumptech.glide.load.resource.e;

import com.bumptech.glide.load.b.k;

public interface c<Z, R> {
    k<R> a(k<Z> toTranscode);

    /** The transcoder's id. */
    String a();
}
