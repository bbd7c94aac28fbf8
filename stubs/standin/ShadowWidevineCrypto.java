/*
 * Stand-in for the phone's Widevine MediaCrypto, as a Robolectric shadow: it remembers its DRM
 * session, so the secure decoder stand-in finds that session's keys.
 */
package standin;

import android.media.MediaCrypto;
import android.media.MediaCryptoException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MediaCrypto.class)
public class ShadowWidevineCrypto {
    private String mSession;

    @Implementation
    protected void native_setup(byte[] uuid, byte[] sessionId) throws MediaCryptoException {
        if (!ShadowWidevineDrm.isWidevine(uuid)) {
            throw new MediaCryptoException("Crypto scheme not supported");
        }
        mSession = WidevineDevice.text(sessionId);
    }

    static String session(MediaCrypto crypto) {
        return crypto == null ? null : ((ShadowWidevineCrypto) Shadow.extract(crypto)).mSession;
    }
}
