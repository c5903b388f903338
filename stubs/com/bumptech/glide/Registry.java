/*
 * Stand-in for Glide's Registry: which factory opens which kind of model.
 * b(modelClass, dataClass, factory) replaces what was registered for that model and data class
 * (GlideModuleImpl registers OkHttpUrlLoader.Factory for GlideUrl to InputStream).
 */
package com.bumptech.glide;

import com.bumptech.glide.load.c.ModelLoaderFactory;

import java.util.HashMap;
import java.util.Map;

public final class Registry {

    private final Map<String, ModelLoaderFactory<?, ?>> factories = new HashMap<>();

    Registry() {
    }

    public synchronized <M, D> Registry b(Class<M> modelClass, Class<D> dataClass, ModelLoaderFactory<M, D> factory) {
        factories.put(keyOf(modelClass, dataClass), factory);
        return this;
    }

    @SuppressWarnings("unchecked")
    synchronized <M, D> ModelLoaderFactory<M, D> get(Class<M> modelClass, Class<D> dataClass) {
        return (ModelLoaderFactory<M, D>) factories.get(keyOf(modelClass, dataClass));
    }

    private static String keyOf(Class<?> modelClass, Class<?> dataClass) {
        return modelClass.getName() + "->" + dataClass.getName();
    }
}
