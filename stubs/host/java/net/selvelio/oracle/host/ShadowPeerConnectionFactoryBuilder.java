/*
 * Robolectric stand-in for WebRTC's native layer (org.webrtc.PeerConnectionFactory.Builder from
 * io.getstream:stream-webrtc-android): builds a real PeerConnectionFactory without native code.
 */
package net.selvelio.oracle.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.PeerConnectionFactory;

@Implements(value = PeerConnectionFactory.Builder.class, isInAndroidSdk = false)
public class ShadowPeerConnectionFactoryBuilder {
    @Implementation
    protected PeerConnectionFactory createPeerConnectionFactory() {
        return ReflectionHelpers.callConstructor(PeerConnectionFactory.class,
                ClassParameter.from(long.class, 1L));
    }
}
