/*
 * Robolectric stand-in for the system's MediaProjection grant (android.media.projection
 * .MediaProjection.createVirtualDisplay): after Robolectric makes the virtual display, the
 * projection's session is told of it, as the display service does, so it can report the captured
 * content's size (see ShadowMediaProjectionManager).
 */
package net.selvelio.oracle.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.hardware.display.VirtualDisplay;
import android.hardware.display.VirtualDisplayConfig;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    @RealObject private MediaProjection projection;

    @Implementation
    protected VirtualDisplay createVirtualDisplay(VirtualDisplayConfig.Builder builder,
            VirtualDisplay.Callback callback, Handler handler) throws RemoteException {
        VirtualDisplay display = reflector(Real.class, projection).createVirtualDisplay(builder, callback, handler);
        if (display != null) projection.getProjection().notifyVirtualDisplayCreated(display.getDisplay().getDisplayId());
        return display;
    }

    @ForType(MediaProjection.class)
    interface Real {
        @Direct
        VirtualDisplay createVirtualDisplay(VirtualDisplayConfig.Builder builder,
                VirtualDisplay.Callback callback, Handler handler);
    }
}
