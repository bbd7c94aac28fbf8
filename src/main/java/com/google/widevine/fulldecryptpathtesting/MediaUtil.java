/*
 * Picks a decoder for a MIME type from the device's full codec list, optionally requiring secure
 * playback support.
 */
package com.google.widevine.fulldecryptpathtesting;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.Arrays;
import java.util.List;

public final class MediaUtil {
    private MediaUtil() {}

    /**
     * Scans codecs in list order and skips encoders. Without isSecure, the first decoder listing
     * the type wins. With it, decoders lacking FEATURE_SecurePlayback are passed over and the scan
     * continues. Returns null when nothing matches.
     */
    public static String getCodecNameForMime(String mimeType, boolean isSecure) {
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);

        for (MediaCodecInfo mediaCodecInfo : mcl.getCodecInfos()) {
            if (mediaCodecInfo.isEncoder()) {
                continue;
            }

            // contains uses String.equals, so the MIME type must match the codec's type string
            // exactly, including case.
            List<String> supportedTypes = Arrays.asList(mediaCodecInfo.getSupportedTypes());
            if (supportedTypes.contains(mimeType)) {
                if (!isSecure) {
                    return mediaCodecInfo.getName();
                }

                MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(mimeType);
                if (capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)) {
                    return mediaCodecInfo.getName();
                }
            }
        }

        return null;
    }
}
