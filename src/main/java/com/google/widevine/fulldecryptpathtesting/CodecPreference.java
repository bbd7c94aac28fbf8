/*
 * Fills a ListPreference with decoder choices. A default entry from string resources comes first,
 * followed by every decoder in the full codec list that supports CodecHandler.MIME_TYPE. Entry
 * values are codec names, and the shown entries describe each codec's supported types.
 */
package com.google.widevine.fulldecryptpathtesting;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;

import java.util.ArrayList;

/**
 * Dynamically generates a list of codecs
 */
public class CodecPreference extends ListPreference {
    private static final String TAG = "FDPT_CodecPreference";

    public CodecPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
      ArrayList<String> descriptions = new ArrayList<>();
      ArrayList<String> names = new ArrayList<>();
      // ALL_CODECS lists every codec on the device, not only those meant for regular
      // buffer-to-buffer use.
      MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);

      MediaCodecInfo[] infos = mediaCodecList.getCodecInfos();
      names.add(context.getString(R.string.default_codec));
      descriptions.add(context.getString(R.string.default_codec_description));
      for (MediaCodecInfo info : infos) {
        if (info.isEncoder()) {
          // Only decoders are listed.
          continue;
        }
        StringBuilder sb = new StringBuilder();
        // A description reads like "name:  video/avc video/hevc", with every supported type
        // listed. It is kept only if one of the types matches the wanted MIME type.
        sb.append(info.getName() + ": ");
        boolean hasMimeType = false;
        for (String type : info.getSupportedTypes()) {
          if (CodecHandler.MIME_TYPE.equals(type)) {
            hasMimeType = true;
          }
          sb.append(" " + type);
        }
        if (hasMimeType) {
          names.add(info.getName());
          descriptions.add(sb.toString());
          Log.d(TAG, sb.toString());
        }
      }
      // Both lists are filled in step, so each description sits at the same index as its codec
      // name.
      setEntries(descriptions.toArray(new CharSequence[descriptions.size()]));
      setEntryValues(names.toArray(new CharSequence[names.size()]));
    }

    public CodecPreference(Context context) {
      this(context, null);
    }

  }
