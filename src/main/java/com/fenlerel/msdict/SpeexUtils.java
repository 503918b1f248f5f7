/*
 * Decodes a whole Ogg Speex stream into memory and plays it. decode reads the Ogg pages, rebuilds
 * packets from their segments, sets up the decoder from the first packet and decodes each packet
 * after the second into 16-bit PCM. createAudioTrack then sizes a static AudioTrack to fit that
 * PCM, writes all of it and starts playback, returning null if reading fails.
 */
package com.fenlerel.msdict;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.xiph.speex.SpeexDecoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Plays Ogg Speex audio: decodes it to PCM and plays that through an AudioTrack. */
public class SpeexUtils {

    public static AudioTrack createAudioTrack(InputStream inputStream) {
        try {
            SpeexDecoder decoder = new SpeexDecoder();
            byte[] pcm = decode(inputStream, decoder);
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, decoder.getSampleRate(),
                    decoder.getChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
            track.write(pcm, 0, pcm.length);
            track.play();
            return track;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Reads the Ogg pages: the first packet is the Speex header, the second the comments. */
    static byte[] decode(InputStream inputStream, SpeexDecoder decoder) throws IOException {
        DataInputStream in = new DataInputStream(inputStream);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // An Ogg page header is 27 bytes long, and its byte 26 holds the number of segment lengths
        // that follow it.
        byte[] header = new byte[27];
        byte[] buffer = new byte[4096];
        int packets = 0;
        int framesPerPacket = 1;
        try {
            while (true) {
                in.readFully(header);
                byte[] segments = new byte[header[26] & 0xff];
                in.readFully(segments);
                for (byte segment : segments) {
                    int length = segment & 0xff;
                    in.readFully(buffer, 0, length);
                    packet.write(buffer, 0, length);
                    // A 255-byte segment means the packet continues in the next segment and a
                    // shorter one ends it, so segments of 255, 255 and 10 make one packet of 520
                    // bytes.
                    if (length == 255) {
                        continue;
                    }
                    byte[] data = packet.toByteArray();
                    packet.reset();
                    if (packets == 0) {
                        // The decoder is initialised from little-endian ints in the header packet,
                        // and the int at offset 64 gives the frames per packet, raised to at least
                        // 1.
                        decoder.init(readInt(data, 40), readInt(data, 36), readInt(data, 48), false);
                        framesPerPacket = Math.max(1, readInt(data, 64));
                    } else if (packets > 1) {
                        decoder.processData(data, 0, data.length);
                        // Calling processData with the packet decodes its first frame; each
                        // further call with false decodes the next frame from the same bits, and
                        // all the frames are then taken out together.
                        for (int i = 1; i < framesPerPacket; i++) {
                            decoder.processData(false);
                        }
                        byte[] decoded = new byte[decoder.getProcessedDataByteSize()];
                        pcm.write(decoded, 0, decoder.getProcessedData(decoded, 0));
                    }
                    packets++;
                }
            }
        } catch (EOFException e) {
            return pcm.toByteArray();
        }
    }

    private static int readInt(byte[] data, int offset) {
        // Reads four bytes little-endian, so 0x40, 0x1F, 0, 0 give 8000; the top byte needs no
        // mask because the shift by 24 drops its sign bits.
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | data[offset + 3] << 24;
    }
}
