/*
 * Stand-in for the phone's media extractor (MediaExtractor), as a Robolectric shadow: it reads the
 * clip's bytes from an AssetFileDescriptor and leaves the MP4 parsing to jcodec's demuxer.
 */
package standin;

import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.TrackType;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ShadowClipExtractor {
    private final List<MediaFormat> mFormats = new ArrayList<>();
    private final List<List<Packet>> mPackets = new ArrayList<>();
    // The selected tracks' samples in time order, each as {track, packet}.
    private final List<int[]> mOrder = new ArrayList<>();
    private int mCurrent;

    @Implementation
    protected void setDataSource(AssetFileDescriptor afd) throws IOException {
        ByteBuffer clip = ByteBuffer.allocate((int) afd.getLength());
        // The descriptor stays open: the caller closes it.
        new FileInputStream(afd.getFileDescriptor()).getChannel().read(clip, afd.getStartOffset());
        clip.flip();
        MP4Demuxer demuxer =
                MP4Demuxer.createMP4Demuxer(ByteBufferSeekableByteChannel.readFromByteBuffer(clip));
        for (DemuxerTrack track : demuxer.getTracks()) {
            TrackType type = track.getMeta().getType();
            Codec codec = track.getMeta().getCodec();
            // Only H.264 tracks get Android's standard MIME string here. Other tracks get jcodec's
            // track type and codec name joined by a slash. Android's extractor reports standard
            // strings such as "audio/mp4a-latm" and adds more keys, such as codec-specific data,
            // that this format never carries.
            String mime = codec == Codec.H264 ? MediaFormat.MIMETYPE_VIDEO_AVC
                    : type.name().toLowerCase(Locale.ROOT) + "/" + codec;
            Size size = type == TrackType.VIDEO ? track.getMeta().getVideoCodecMeta().getSize() : null;
            MediaFormat format = size != null
                    ? MediaFormat.createVideoFormat(mime, size.getWidth(), size.getHeight())
                    : new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            List<Packet> packets = new ArrayList<>();
            for (Packet packet = track.nextFrame(); packet != null; packet = track.nextFrame()) {
                packets.add(packet);
            }
            mFormats.add(format);
            mPackets.add(packets);
        }
    }

    @Implementation
    protected int getTrackCount() {
        return mFormats.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return mFormats.get(index);
    }

    @Implementation
    protected void selectTrack(int index) {
        for (int i = 0; i < mPackets.get(index).size(); i++) {
            mOrder.add(new int[] {index, i});
        }
        mOrder.sort(Comparator.comparingDouble(sample -> packet(sample).getPtsD()));
    }

    private Packet packet(int[] sample) {
        return mPackets.get(sample[0]).get(sample[1]);
    }

    private Packet sample() {
        return mCurrent < mOrder.size() ? packet(mOrder.get(mCurrent)) : null;
    }

    @Implementation
    protected long getSampleSize() {
        return sample() == null ? -1 : sample().getData().remaining();
    }

    @Implementation
    protected int getSampleFlags() {
        // Only the sync flag is ever reported. Android's extractor also sets SAMPLE_FLAG_ENCRYPTED
        // on protected samples, which this stub never does.
        return sample() != null && sample().isKeyFrame() ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return sample() == null ? -1 : mOrder.get(mCurrent)[0];
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (sample() == null) {
            return -1;
        }
        ByteBuffer data = sample().getData().duplicate();
        int size = data.remaining();
        buffer.position(offset);
        buffer.put(data);
        buffer.position(offset).limit(offset + size);
        return size;
    }

    @Implementation
    protected boolean advance() {
        mCurrent++;
        return sample() != null;
    }

    @Implementation
    protected void release() {
        mFormats.clear();
        mPackets.clear();
        mOrder.clear();
    }
}
