/*
 * Stand-in for Glide (the real library can't share this package with the project's obfuscated
 * Glide names): a small working loader of images into ImageViews. Models are http(s) addresses
 * (opened by the factory the app module registers for GlideUrl, OkHttp), file paths, and file,
 * content or android.resource Uris. Requests run on a few background threads, lowest Priority rank
 * first; bitmaps are decoded at the target's size (or the original size), transformed, kept in a
 * memory cache keyed by model, size, signature and transformation, and handed to listeners and
 * targets on the main thread. Bytes fetched from a URL are kept in the disk cache folder when the
 * disk cache strategy load.b.i.b is set. The set-up comes from the generated module
 * (GeneratedAppGlideModuleImpl, looked up by name as Glide does); a() returns the bitmap pool.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.bumptech.glide.c.h;
import com.bumptech.glide.c.m;
import com.bumptech.glide.f.e;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.b.p;
import com.bumptech.glide.load.b.u;
import com.bumptech.glide.load.c.ModelLoaderFactory;
import com.bumptech.glide.load.c.g;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Glide {

    private static final String GENERATED_MODULE = "com.bumptech.glide.GeneratedAppGlideModuleImpl";
    private static final int WORKER_THREADS = 3;

    private static volatile Glide instance;

    private final Context context;
    private final File diskCacheDir;
    private final e defaultOptions;
    private final Registry registry = new Registry();
    private final com.bumptech.glide.load.b.a.e bitmapPool = new com.bumptech.glide.load.b.a.e();
    private final LruCache<String, Bitmap> memoryCache;
    private final ThreadPoolExecutor executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RequestManager requestManager;

    Glide(Context context, File diskCacheDir, e defaultOptions) {
        this.context = context;
        this.diskCacheDir = diskCacheDir;
        this.defaultOptions = defaultOptions;
        int cacheKb = (int) Math.max(1024, Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(cacheKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
        final AtomicInteger threadCount = new AtomicInteger();
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "image-loader-" + threadCount.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
        executor = new ThreadPoolExecutor(WORKER_THREADS, WORKER_THREADS, 30, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), threadFactory);
        executor.allowCoreThreadTimeOut(true);
    }

    static Glide get(Context context) {
        if (instance == null) {
            synchronized (Glide.class) {
                if (instance == null) {
                    Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                    instance = build(appContext);
                }
            }
        }
        return instance;
    }

    private static Glide build(Context appContext) {
        GeneratedAppGlideModule module = findGeneratedModule();
        GlideBuilder builder = new GlideBuilder();
        if (module != null) {
            module.a(appContext, builder);
        }
        Glide glide = builder.build(appContext);
        if (module != null) {
            module.a(appContext, glide, glide.registry);
        }
        h lifecycle = new h() {
        };
        m treeNode = new m() {
        };
        glide.requestManager = module != null
                ? module.newRequestManager(glide, lifecycle, treeNode, appContext)
                : new RequestManager(glide, lifecycle, treeNode, appContext);
        return glide;
    }

    private static GeneratedAppGlideModule findGeneratedModule() {
        try {
            Class<?> moduleClass = Class.forName(GENERATED_MODULE);
            return (GeneratedAppGlideModule) moduleClass.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException ex) {
            return null;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot create " + GENERATED_MODULE, ex);
        }
    }

    /** The bitmap pool transformations wrap their bitmaps with. */
    public com.bumptech.glide.load.b.a.e a() {
        return bitmapPool;
    }

    RequestManager requestManager() {
        return requestManager;
    }

    e defaultOptions() {
        return defaultOptions;
    }

    void submit(Runnable request) {
        executor.execute(request);
    }

    void cancel(Runnable request) {
        executor.remove(request);
    }

    void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Loads the bitmap for a model (on a worker thread). width and height are the target size,
     * Integer.MIN_VALUE for the original size.
     */
    Bitmap load(Object model, e options, int width, int height) throws p {
        if (model == null) {
            throw new p("No model to load");
        }
        Transformation<Bitmap> transformation = options.getTransformation();
        String key = cacheKey(model, options, width, height);
        boolean useMemoryCache = !options.isSkipMemoryCache();
        if (useMemoryCache) {
            Bitmap cached = memoryCache.get(key);
            if (cached != null) {
                return cached;
            }
        }
        byte[] data;
        try {
            data = read(model, options);
        } catch (IOException ex) {
            throw new p("Failed to read " + model, ex);
        }
        Bitmap bitmap = decode(data, options.getBitmapConfig(), width, height);
        if (bitmap == null) {
            throw new p("Cannot decode an image from " + model);
        }
        if (transformation != null) {
            u<Bitmap> transformed = transformation.a(context,
                    com.bumptech.glide.load.d.a.d.a(bitmap, bitmapPool), width, height);
            if (transformed == null || transformed.d() == null) {
                throw new p("Transformation " + transformation + " gave no bitmap for " + model);
            }
            bitmap = transformed.d();
        }
        if (useMemoryCache) {
            memoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    private static String cacheKey(Object model, e options, int width, int height) {
        StringBuilder key = new StringBuilder(model.toString());
        key.append('|').append(width).append('x').append(height);
        key.append('|').append(options.getBitmapConfig());
        MessageDigest digest = sha256();
        if (options.getSignature() != null) {
            options.getSignature().a(digest);
        }
        key.append('|');
        if (options.getTransformation() != null) {
            options.getTransformation().a(digest);
            key.append(options.getTransformation().getClass().getName());
        }
        key.append('|').append(hex(digest.digest()));
        return key.toString();
    }

    private byte[] read(Object model, e options) throws IOException, p {
        if (model instanceof Uri) {
            Uri uri = (Uri) model;
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
            if (scheme.equals("http") || scheme.equals("https")) {
                return readUrl(uri.toString(), options);
            }
            if (scheme.isEmpty() || scheme.equals("file")) {
                return readFile(new File(uri.getPath()));
            }
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new p("Nothing to read at " + uri);
            }
            return readFully(in);
        }
        if (model instanceof String) {
            String text = (String) model;
            String lower = text.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                return readUrl(text, options);
            }
            if (text.contains("://")) {
                return read(Uri.parse(text), options);
            }
            return readFile(new File(text));
        }
        throw new p("Cannot load a model of " + model.getClass().getName());
    }

    private static byte[] readFile(File file) throws IOException, p {
        if (!file.isFile()) {
            throw new p("No image file " + file.getPath());
        }
        return readFully(new FileInputStream(file));
    }

    private byte[] readUrl(String url, e options) throws IOException, p {
        File cacheFile = null;
        if (diskCacheDir != null && options.getDiskCacheStrategy() == com.bumptech.glide.load.b.i.b) {
            cacheFile = new File(diskCacheDir, hex(sha256(url)));
            if (cacheFile.isFile()) {
                return readFully(new FileInputStream(cacheFile));
            }
        }
        ModelLoaderFactory<g, InputStream> factory = registry.get(g.class, InputStream.class);
        if (factory == null) {
            throw new p("No loader registered for URL " + url);
        }
        byte[] data = readFully(factory.open(new g(url)));
        if (cacheFile != null) {
            writeQuietly(cacheFile, data);
        }
        return data;
    }

    /** Writes the disk cache entry; a failed write does not fail the load. */
    private static void writeQuietly(File file, byte[] data) {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return;
        }
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(data);
        } catch (IOException ex) {
            temp.delete();
            return;
        }
        if (!temp.renameTo(file)) {
            temp.delete();
        }
    }

    private static byte[] readFully(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    /** Decodes, sampling down by powers of two while the image stays at least the target size. */
    private static Bitmap decode(byte[] data, Bitmap.Config config, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int sampleSize = 1;
        if (width > 0 && height > 0 && bounds.outWidth > 0 && bounds.outHeight > 0) {
            while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = config;
        decodeOptions.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static byte[] sha256(String text) {
        return sha256().digest(text.getBytes(com.bumptech.glide.load.g.a));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            text.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return text.toString();
    }
}
