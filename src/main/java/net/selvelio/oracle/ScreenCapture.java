/*
 * Mirrors the default display into an ImageReader through a MediaProjection virtual display, and
 * turns the newest captured image into a JPEG on request. All mutable capture state (reader,
 * display, held image, content size, quality) is changed only inside tasks posted to one
 * background handler thread, so begin, pause, quality, frame and close run in the order they were
 * posted. Projection callbacks arrive on the main looper and are forwarded into that thread,
 * except onStop. The owner learns of size changes and failures through Events. close must be
 * called to release the display, reader, projection and thread.
 */
package net.selvelio.oracle;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

final class ScreenCapture implements AutoCloseable {
    private final Service service; private final Events events; private final Handler handler;
    private final HandlerThread thread = new HandlerThread("OracleCapture"); private final MediaProjection projection;
    /**
     * contentWidth and contentHeight start as the real display size and later take whatever
     * onCapturedContentResize reports. width and height are the scaled reader size, are read from
     * other threads, and become 0 while paused.
     */
    private int contentWidth, contentHeight, density; private volatile boolean regionConfirmed;
    volatile int width, height; private int quality=1; private VirtualDisplay display; private ImageReader reader; private Image latest;
    /**
     * Set on the calling thread in close and checked at the start of the posted tasks, so work
     * queued before close does nothing.
     */
    private volatile boolean closed;

    /**
     * resized fires once the reader or content size has settled; stopped fires when the projection
     * stops or when reconfiguring fails.
     */
    interface Events { void resized(); void stopped(); }
    /**
     * Called on the capture thread; milliseconds is the time spent copying and encoding.
     */
    interface Frame { void ready(byte[] jpeg, long milliseconds); void unavailable(); }

    ScreenCapture(Service service, int result, Intent grant, Events events) throws Exception {
        this.service=service; this.events=events;
        Display defaultDisplay=((DisplayManager)service.getSystemService(Service.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
        if (defaultDisplay==null) throw new IllegalStateException("Display unavailable");
        // Real metrics include system decorations, so the initial content size is the full
        // physical display.
        DisplayMetrics metrics=new DisplayMetrics(); defaultDisplay.getRealMetrics(metrics);
        if (metrics.widthPixels<1 || metrics.heightPixels<1 || metrics.densityDpi<1) throw new IllegalStateException("Display dimensions unavailable");
        contentWidth=metrics.widthPixels; contentHeight=metrics.heightPixels; density=metrics.densityDpi;
        // Before Android 14 no onCapturedContentResize arrives, so the region counts as confirmed
        // at once. From Android 14, fullDisplay stays false until the first resize callback.
        regionConfirmed=Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
        // The thread must be running before the handler is built on its looper.
        thread.start(); handler=new Handler(thread.getLooper());
        // If the projection cannot be obtained, the started thread is quit before rethrowing. A
        // null result is turned into an IllegalStateException so it takes the same path.
        try {
            MediaProjection created=((MediaProjectionManager)service.getSystemService(Service.MEDIA_PROJECTION_SERVICE)).getMediaProjection(result,grant);
            if (created==null) throw new IllegalStateException("Capture permission unavailable");
            projection=created;
        } catch (RuntimeException unavailable) { thread.quitSafely(); throw unavailable; }
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onCapturedContentResize(int capturedWidth, int capturedHeight) {
                handler.post(() -> {
                    // Sizes outside 1 to 16384 are ignored. An unchanged size still confirms the
                    // region and notifies the owner. A changed size rebuilds the reader only while
                    // capture runs; otherwise the next begin uses it.
                    if (closed || capturedWidth < 1 || capturedHeight < 1 || capturedWidth > 16384 || capturedHeight > 16384) return;
                    boolean changed=contentWidth!=capturedWidth || contentHeight!=capturedHeight;
                    contentWidth=capturedWidth; contentHeight=capturedHeight; regionConfirmed=true;
                    if (reader!=null && changed) resize(); else events.resized();
                });
            }
            // Runs on the main thread, not the capture thread.
            @Override public void onStop() { events.stopped(); }
        }, new Handler(Looper.getMainLooper()));
    }

    /**
     * Packs width into the high 32 bits and height into the low 32, so 1080x2400 gives
     * (1080<<32)|2400 and both sizes compare as one value.
     */
    long geometry() { return ((long)contentWidth<<32)|(contentHeight&0xffffffffL); }
    boolean fullDisplay() {
        // True only once the content size is confirmed and equals the current real display size;
        // any other content size gives false.
        if (!regionConfirmed || closed) return false;
        Display current=((DisplayManager)service.getSystemService(Service.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
        if (current==null) return false;
        DisplayMetrics metrics=new DisplayMetrics(); current.getRealMetrics(metrics);
        return contentWidth==metrics.widthPixels && contentHeight==metrics.heightPixels;
    }

    void begin() {
        handler.post(() -> {
            // An existing reader means capture is already running, so repeated begin calls do
            // nothing.
            if (closed || reader!=null) return;
            try {
                prepareReader();
                // The virtual display is created once. After a pause it is reused by resizing it
                // and pointing it at the new reader's surface.
                if (display==null) display=projection.createVirtualDisplay("Selvelio Oracle screen sharing", width, height, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
                else { display.resize(width,height,density); display.setSurface(reader.getSurface()); }
                events.resized();
            } catch (RuntimeException failed) { events.stopped(); }
        });
    }

    void pause() {
        handler.post(() -> {
            if (closed || reader==null) return;
            try {
                // The surface is detached before the reader closes, and the virtual display is
                // kept for the next begin.
                display.setSurface(null);
                if (latest!=null) { latest.close(); latest=null; }
                // Zero width and height mark the paused state for readers of these fields.
                reader.close(); reader=null; height=0; width=0;
            } catch (RuntimeException failed) { events.stopped(); }
        });
    }

    void quality(int requested) {
        // Levels outside 1 to 3 are dropped before posting. An unchanged level does nothing, and a
        // change while running rebuilds the reader at the new size.
        if (requested<1 || requested>3) return;
        handler.post(() -> {
            if (closed || quality==requested) return;
            quality=requested;
            if (reader!=null) resize();
        });
    }

    private void prepareReader() {
        // The longer side is capped at 960, 1440 or 1920 pixels for quality 1, 2 or 3, and is
        // never scaled up. For 1080x2400 at quality 1, scale is 960/2400 = 0.4, which gives a
        // 432x960 reader.
        int limit=quality==1?960:(quality==2?1440:1920);
        double scale=Math.min(1.0,limit/(double)Math.max(contentWidth,contentHeight));
        width=Math.max(1,(int)Math.round(contentWidth*scale)); height=Math.max(1,(int)Math.round(contentHeight*scale));
        // RGBA_8888 gives the four bytes per pixel that frame checks for. At most three images can
        // be held at once.
        reader=ImageReader.newInstance(width,height,PixelFormat.RGBA_8888,3);
        reader.setOnImageAvailableListener(available -> {
            // Images from a reader that has since been replaced are ignored.
            if (closed || available!=reader) return;
            try {
                // Only the newest image is kept. Closing the previous one first keeps held images
                // within the reader's limit of three.
                if (latest!=null) { latest.close(); latest=null; }
                latest=available.acquireLatestImage();
            } catch (IllegalStateException stale) { events.stopped(); }
        }, handler);
    }

    private void resize() {
        try {
            // The held image belongs to the old reader, so it is released before that reader is
            // replaced.
            if (latest!=null) { latest.close(); latest=null; }
            ImageReader previous=reader; prepareReader();
            display.resize(width,height,density); display.setSurface(reader.getSurface());
            // The old reader is closed only after the display has switched to the new surface.
            if (previous!=null) previous.close(); events.resized();
        } catch (RuntimeException failed) { events.stopped(); }
    }

    void frame(Frame callback) {
        handler.post(()->{
            // Frames come only from the image already held; no new capture is requested.
            if (closed || latest==null) { callback.unavailable(); return; }
            // The bitmap is recycled in finally on success and failure. The held image stays open,
            // so the same frame can be encoded again.
            long started=SystemClock.elapsedRealtime(); Bitmap bitmap=null;
            try {
                Image image=latest; Image.Plane plane=image.getPlanes()[0];
                int imageWidth=image.getWidth(), imageHeight=image.getHeight(), stride=plane.getRowStride();
                // Frames whose size, pixel count or row layout fall outside these bounds end in
                // unavailable instead of reaching the copy.
                if (imageWidth<1 || imageHeight<1 || imageWidth>1920 || imageHeight>1920 || imageWidth*imageHeight>3_686_400 || plane.getPixelStride()!=4 || stride<imageWidth*4 || stride>imageWidth*4+65536) throw new IllegalStateException("Invalid capture frame");
                ByteBuffer buffer=plane.getBuffer().duplicate(); byte[] packed=new byte[imageWidth*imageHeight*4];
                // Rows may be padded, so each row is copied from offset y*stride and the padding
                // is skipped. With width 432 and stride 1792, each row keeps 1728 bytes and drops
                // 64.
                for (int y=0;y<imageHeight;y++) { ((Buffer)buffer).position(y*stride); buffer.get(packed,y*imageWidth*4,imageWidth*4); }
                // ARGB_8888 bitmaps hold bytes in R,G,B,A order, so the packed RGBA rows copy in
                // unchanged.
                bitmap=Bitmap.createBitmap(imageWidth,imageHeight,Bitmap.Config.ARGB_8888); bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(packed));
                ByteArrayOutputStream output=new ByteArrayOutputStream();
                // JPEG quality follows the capture level: 40, 65 or 85.
                bitmap.compress(Bitmap.CompressFormat.JPEG,quality==1?40:(quality==2?65:85),output);
                byte[] jpeg=output.toByteArray();
                // Encoded output under 4 bytes or over 4 MiB is reported as unavailable.
                if (jpeg.length<4 || jpeg.length>4_194_304) throw new IllegalStateException("Invalid frame size");
                callback.ready(jpeg,SystemClock.elapsedRealtime()-started);
            } catch (RuntimeException unavailable) { callback.unavailable(); }
            finally { if (bitmap!=null) bitmap.recycle(); }
        });
    }

    @Override public void close() {
        // closed is set at once, so later calls and queued tasks stop. Teardown is posted, so it
        // runs after tasks already queued, and the thread quits only after the projection is
        // stopped.
        if (closed) return; closed=true;
        handler.post(()->{
            if (latest!=null) { latest.close(); latest=null; }
            if (display!=null) { display.release(); display=null; }
            if (reader!=null) { reader.close(); reader=null; }
            projection.stop(); thread.quitSafely();
        });
    }
}
