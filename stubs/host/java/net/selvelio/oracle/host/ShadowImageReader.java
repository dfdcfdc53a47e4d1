/*
 * Robolectric stand-in for the capture device's frames (android.media.ImageReader, whose images
 * Robolectric cannot fill in either graphics mode). A reader with a listener gets a frame at once
 * and again on each deliver(): the decor view of the resumed activity, drawn on the main thread as
 * Robolectric draws it, scaled to the reader's size and offered as one RGBA_8888 image (pixel
 * stride 4, row stride width * 4) through the listener on its handler.
 */
package net.selvelio.oracle.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.camera2.MultiResolutionImageReader;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ImageReader.class)
public class ShadowImageReader {
    private static final List<ShadowImageReader> live = new CopyOnWriteArrayList<>();
    @RealObject private ImageReader reader;
    private int width, height, format, maxImages;
    private Surface surface;
    private volatile ImageReader.OnImageAvailableListener listener;
    private volatile Handler handler;
    private volatile ByteBuffer newest;
    private volatile boolean closed;

    /** A new frame of the screen for every open reader with a listener. */
    public static void deliver() {
        for (ShadowImageReader open : live) open.produce();
    }

    @Implementation
    protected void __constructor__(int width, int height, int format, int maxImages, long usage,
            MultiResolutionImageReader parent) {
        if (width < 1 || height < 1 || maxImages < 1) throw new IllegalArgumentException("Invalid reader size");
        this.width = width;
        this.height = height;
        this.format = format;
        this.maxImages = maxImages;
        live.add(this);
    }

    @Implementation protected int getWidth() { return width; }
    @Implementation protected int getHeight() { return height; }
    @Implementation protected int getImageFormat() { return format; }
    @Implementation protected int getMaxImages() { return maxImages; }

    @Implementation
    protected synchronized Surface getSurface() {
        if (surface == null) surface = new Surface();
        return surface;
    }

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        Looper looper = handler != null ? handler.getLooper() : Looper.myLooper();
        if (listener != null && looper == null) throw new IllegalArgumentException("handler is null but the current thread is not a looper");
        this.handler = looper == null ? null : new Handler(looper);
        this.listener = listener;
        if (listener != null) produce();
    }

    @Implementation
    protected Image acquireLatestImage() {
        if (closed) throw new IllegalStateException("ImageReader is closed");
        ByteBuffer pixels = newest;
        newest = null;
        return pixels == null ? null : new Frame(width, height, pixels);
    }

    @Implementation
    protected void close() {
        closed = true;
        listener = null;
        live.remove(this);
    }

    private void produce() {
        Runnable draw = () -> {
            if (closed || listener == null) return;
            newest = screen();
            handler.post(() -> {
                ImageReader.OnImageAvailableListener current = listener;
                if (!closed && current != null) current.onImageAvailable(reader);
            });
        };
        // Views are drawn on the main thread only.
        if (Looper.myLooper() == Looper.getMainLooper()) draw.run();
        else new Handler(Looper.getMainLooper()).post(draw);
    }

    private ByteBuffer screen() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Collection<Activity> resumed = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED);
        View view = resumed.isEmpty() ? null : resumed.iterator().next().getWindow().getDecorView();
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            canvas.scale(width / (float) view.getWidth(), height / (float) view.getHeight());
            view.draw(canvas);
        }
        // ARGB_8888 pixels copy out in R, G, B, A byte order.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        bitmap.copyPixelsToBuffer(pixels);
        bitmap.recycle();
        pixels.rewind();
        return pixels;
    }

    private static final class Frame extends Image {
        private final int width, height;
        private final ByteBuffer pixels;
        private final long timestamp = SystemClock.elapsedRealtimeNanos();
        private volatile boolean open = true;

        Frame(int width, int height, ByteBuffer pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }

        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { open = false; }

        @Override public Plane[] getPlanes() {
            if (!open) throw new IllegalStateException("Image is already closed");
            return new Plane[] {new Plane() {
                @Override public int getRowStride() { return width * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return pixels; }
            }};
        }
    }
}
