/*
 * Stand-in for Glide's ModelLoaderFactory (a name the project never writes; only the Registry
 * takes it): opens the data (for example an InputStream) a model (for example a GlideUrl, load.c.g)
 * stands for. The caller closes what it gets.
 */
package com.bumptech.glide.load.c;

import java.io.IOException;

public interface ModelLoaderFactory<M, D> {

    D open(M model) throws IOException;
}
