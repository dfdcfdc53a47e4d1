/*
 * Robolectric stand-in for WebRTC's native layer (org.webrtc.PeerConnectionFactory from
 * io.getstream:stream-webrtc-android, whose libjingle_peerconnection_so the host cannot load):
 * initialize loads nothing, and createPeerConnection makes a real PeerConnection whose native
 * calls ShadowPeerConnection answers.
 */
package net.selvelio.oracle.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

@Implements(value = PeerConnectionFactory.class, isInAndroidSdk = false)
public class ShadowPeerConnectionFactory {
    @Implementation
    protected static void initialize(PeerConnectionFactory.InitializationOptions options) {}

    @Implementation
    protected void __constructor__(long nativeFactory) {}

    @Implementation
    protected PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
            PeerConnection.Observer observer) {
        PeerConnection peer = ReflectionHelpers.callConstructor(PeerConnection.class,
                ClassParameter.from(long.class, 1L));
        ShadowPeerConnection shadow = Shadow.extract(peer);
        shadow.attach(configuration, observer);
        return peer;
    }
}
