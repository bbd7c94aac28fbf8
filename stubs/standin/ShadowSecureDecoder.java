/*
 * Stand-in for the phone's secure AVC decoder (MediaCodec), as a Robolectric shadow on top of
 * Robolectric's own codec: queueSecureInputBuffer decrypts the sample in place with the session's
 * key, checks its CRC against the hash set for that frame, then queues it as Robolectric's codec does.
 */
package standin;

import android.media.MediaCodec;
import android.media.MediaCrypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class ShadowSecureDecoder extends ShadowMediaCodec {
    @RealObject private MediaCodec mCodec;

    @Implementation
    protected void native_queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info,
                                                 long presentationTimeUs, int flags) {
        MediaCrypto crypto = ReflectionHelpers.getField(mCodec, "mCrypto");
        int size = 0;
        for (int i = 0; i < info.numSubSamples; i++) {
            size += info.numBytesOfClearData[i] + info.numBytesOfEncryptedData[i];
        }
        ByteBuffer buffer = getBuffer(true, index);
        byte[] sample = new byte[size];
        buffer.position(offset);
        buffer.get(sample);
        try {
            WidevineDevice.get().decryptAndCheck(ShadowWidevineCrypto.session(crypto), info, sample);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        buffer.position(offset);
        buffer.put(sample);
        native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }
}
