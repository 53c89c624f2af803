/** Stand-in for Glide's ResourceTranscoder: turns a resource of one type into another. */
package com.bumptech.glide.load.resource.transcode;

import com.bumptech.glide.load.engine.Resource;

public interface ResourceTranscoder<Z, R> {
    Resource<R> transcode(Resource<Z> toTranscode);

    /** The transcoder's id. */
    String getId();
}
