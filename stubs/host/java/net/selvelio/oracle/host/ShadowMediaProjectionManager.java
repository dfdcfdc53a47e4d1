/*
 * Robolectric stand-in for the system's MediaProjection grant (android.media.projection
 * .MediaProjectionManager.getMediaProjection, which Robolectric answers with null). An accepted
 * consent result (RESULT_OK with its Intent) gives a real MediaProjection backed by a stand-in
 * system session: it starts at once, reports the full display as the captured content once a
 * virtual display is made (ShadowMediaProjection tells it, as the display service does), and
 * reports onStop when stopped, as the system does.
 */
package net.selvelio.oracle.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.util.DisplayMetrics;
import android.view.Display;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {
    @RealObject private MediaProjectionManager manager;

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) return null;
        Context context = ReflectionHelpers.getField(manager, "mContext");
        IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        boolean[] stopped = new boolean[1];
        IMediaProjection session = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "start": case "registerCallback":
                            callback[0] = (IMediaProjectionCallback) args[0];
                            return null;
                        case "notifyVirtualDisplayCreated":
                            // The whole display is what this grant captures.
                            if (callback[0] != null) {
                                DisplayMetrics metrics = new DisplayMetrics();
                                context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
                                callback[0].onCapturedContentResize(metrics.widthPixels, metrics.heightPixels);
                            }
                            return null;
                        case "stop":
                            if (!stopped[0] && callback[0] != null) { stopped[0] = true; callback[0].onStop(); }
                            return null;
                        case "isValid": case "canProjectVideo": return !stopped[0];
                        case "canProjectAudio": case "canProjectSecureVideo": return false;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "getTaskId": return -1;
                        case "asBinder": return new Binder();
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "StandInMediaProjection";
                        default: return null;
                    }
                });
        return new MediaProjection(context, session);
    }
}
