/*
 * Turns the first track of an audio file into an AAC track in an MPEG-4 file. toM4A sets up an
 * extractor, a decoder for the track's mime type and an AAC encoder with the same sample rate and
 * channel count. transcode then pumps data through them in one loop until the encoder reports end
 * of stream. Each pass feeds at most one extractor sample to the decoder, holds at most one
 * decoded buffer, copies as much of it as fits into the encoder, and drains at most one encoded
 * frame to the muxer.
 */
package net.valbenor.sounds;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Converts an Opus file to AAC in an MPEG-4 file: the extractor's samples go through a decoder,
 * its PCM through an AAC encoder, and the encoded frames into the muxer.
 */
public class Playback {
    private static final String TAG = Playback.class.getSimpleName();
    /**
     * Each dequeue waits at most 10 ms, so one pass of the loop never blocks long on a single
     * codec.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * The AAC output is encoded at 96000 bits per second.
     */
    private static final int BIT_RATE = 96000;

    private Context context;

    public Playback(Context context) {
        this.context = context;
    }

    public void toM4A(String inPath, String outPath) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(inPath);
            // Only track 0 is selected and converted; any other track is ignored.
            MediaFormat inFormat = extractor.getTrackFormat(0);
            extractor.selectTrack(0);
            decoder = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inFormat, null, null, 0);

            // Sample rate and channel count are kept from the source, e.g. a 48000 Hz mono track
            // gives 48000 Hz mono AAC.
            MediaFormat outFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                    inFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), inFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            outFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            outFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            decoder.start();
            encoder.start();
            transcode(extractor, decoder, encoder, muxer);
            // The muxer is stopped only after transcode returns, which finishes the output file.
            muxer.stop();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not convert " + inPath, e);
        } finally {
            // Everything created is released on both paths; the null checks cover setup that
            // failed partway.
            extractor.release();
            if (decoder != null) decoder.release();
            if (encoder != null) encoder.release();
            if (muxer != null) muxer.release();
        }
    }

    private void transcode(MediaExtractor extractor, MediaCodec decoder, MediaCodec encoder, MediaMuxer muxer) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean extracted = false;
        boolean decoded = false;
        boolean encoded = false;
        // A decoded buffer waits here until the encoder has taken all of it.
        ByteBuffer pcm = null;
        int pcmIndex = -1;
        boolean pcmLast = false;
        long pcmTime = 0;
        // Set when the encoder announces its output format; -1 until then.
        int track = -1;

        while (!encoded) {
            if (!extracted) {
                // Input stops once the end-of-stream buffer has been queued.
                int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                    // readSampleData returns a negative size past the last sample; that pass
                    // queues an empty buffer flagged end of stream, with Math.max turning -1 into
                    // 0.
                    extracted = size < 0;
                    decoder.queueInputBuffer(index, 0, Math.max(size, 0), extractor.getSampleTime(),
                            extracted ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    extractor.advance();
                }
            }

            // A new decoded buffer is taken only once the previous one is fully handed on, and
            // never after the last one; negative status indices are passed over.
            if (pcm == null && !decoded) {
                int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index >= 0) {
                    pcm = decoder.getOutputBuffer(index);
                    // Position and limit bound the buffer to the bytes the decoder reported as
                    // valid.
                    pcm.position(info.offset);
                    pcm.limit(info.offset + info.size);
                    pcmIndex = index;
                    pcmLast = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    pcmTime = info.presentationTimeUs;
                }
            }

            if (pcm != null) {
                int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    ByteBuffer input = encoder.getInputBuffer(index);
                    ByteBuffer part = pcm.duplicate();
                    // part covers as much of pcm as fits, e.g. 8192 decoded bytes into 4096-byte
                    // encoder buffers go in two passes, and only the second carries the
                    // end-of-stream flag when pcm is the last.
                    part.limit(part.position() + Math.min(input.remaining(), pcm.remaining()));
                    int size = part.remaining();
                    input.put(part);
                    // Moving pcm past the copied bytes makes the next pass continue from there.
                    pcm.position(part.position());
                    boolean whole = !pcm.hasRemaining();
                    encoder.queueInputBuffer(index, 0, size, pcmTime,
                            (whole && pcmLast) ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    if (whole) {
                        // The decoder's buffer goes back only after all its bytes are copied,
                        // since pcm points into it until then.
                        decoder.releaseOutputBuffer(pcmIndex, false);
                        decoded = pcmLast;
                        pcm = null;
                    }
                }
            }

            int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            // The encoder announces its format before its first frame; the track must be added and
            // the muxer started before writeSampleData is called.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                // Codec config buffers are left out, as the muxer takes that data from the track
                // format; empty buffers are skipped too.
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    ByteBuffer frame = encoder.getOutputBuffer(index);
                    frame.position(info.offset);
                    frame.limit(info.offset + info.size);
                    muxer.writeSampleData(track, frame, info);
                }
                // The end-of-stream flag on an encoder output buffer ends the loop.
                encoded = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                encoder.releaseOutputBuffer(index, false);
            }
        }
    }
}
