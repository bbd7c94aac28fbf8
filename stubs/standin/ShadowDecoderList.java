/*
 * Stand-in for the phone's decoder list (MediaCodecList), as a Robolectric shadow: an AVC decoder
 * and its ".secure" twin with FEATURE_SecurePlayback, both with input buffers that hold the largest
 * sample of the device's resource rating tier. Their output goes to the surface, not to buffers.
 */
package standin;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@Implements(MediaCodecList.class)
public class ShadowDecoderList extends ShadowMediaCodecList {
    public static final String DECODER = "c2.standin.avc.decoder";
    public static final String SECURE_DECODER = DECODER + ".secure";

    // Robolectric empties its codec list and codecs after each test: a new phone lists its own.
    private static synchronized void install() {
        if (ShadowMediaCodecList.native_getCodecCount() > 0) {
            return;
        }
        for (String name : new String[] {DECODER, SECURE_DECODER}) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
            format.setFeatureEnabled(CodecCapabilities.FEATURE_SecurePlayback,
                    name.equals(SECURE_DECODER));
            addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(format).setProfileLevels(new CodecProfileLevel[0])
                            .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
                            .build())
                    .build());
            ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(
                    WidevineDevice.get().inputBufferSize(), 0, (in, out) -> in.position(in.limit())));
        }
    }

    @Implementation
    protected static int native_getCodecCount() {
        install();
        return ShadowMediaCodecList.native_getCodecCount();
    }
}
