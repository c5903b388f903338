package com.velbevik;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.f.e;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.b.b.f;
import com.bumptech.glide.load.b.i;
import com.bumptech.glide.load.c.g;

import java.io.InputStream;

public class GlideModuleImpl extends com.bumptech.glide.d.a_2 {
    @Override
    public void a(Context context, Glide context2, Registry registry) {
        registry.b(g.class, InputStream.class, new OkHttpUrlLoader.Factory());
    }

    @Override
    public void a(Context context, GlideBuilder builder) {
        builder.a(new f(context));
        builder.a(new com.bumptech.glide.f.e()
                .a(DecodeFormat.PREFER_ARGB_8888).d().i().b(com.bumptech.glide.load.b.i.b).h());
    }
}
