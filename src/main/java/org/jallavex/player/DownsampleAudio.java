/*
 * Converts interleaved 16-bit little-endian PCM to a lower sample rate, by default 44100 Hz stereo
 * to 16000 Hz, and passes the result to an OutputStream. Each write averages the channels of every
 * input frame and interpolates linearly between neighbouring frames, emitting one 16-bit value per
 * output sample. The fractional part of the output count carries between calls in
 * accumulatedSampleIndex. The output array is reused and grows as needed.
 */
package org.jallavex.player;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DownsampleAudio {

    byte[] buffer = new byte[4096];

    final OutputStream consumer;
    final int inSampleRate;
    final int outSampleRate;
    final int inChannels;
    final int outChannels;

    /**
     * Output samples per input frame, for example 16000 / 44100 ≈ 0.3628.
     */
    private final double sampleRatio;
    private double accumulatedSampleIndex = 0.0;


    public DownsampleAudio(OutputStream consumer) {
        this(44100, 2, 16000, 1, consumer);
    }
        public DownsampleAudio(int sampleRate, int channels, int targetSampleRate, int targetChannels, OutputStream consumer) {
        this.consumer = consumer;
        this.inSampleRate = sampleRate;
        this.inChannels = channels;
        this.outSampleRate = targetSampleRate;
        this.outChannels = targetChannels;
        sampleRatio = (targetSampleRate / (double) sampleRate);
    }

    public void takeAudio(byte[] audioData, int start, int length)  throws Exception{
    }


    public void write(byte[] audioData, int start, int length) throws Exception {

            // Frames per block: 4096 bytes of stereo is 4096/4 = 1024 frames, giving
            // about 1024*0.3628 = 371.5 output samples; the fraction carries to the next block.
            int inSamples = length / (2 * inChannels); // assuming 16-bit samples
            double exactOutSamples = accumulatedSampleIndex + inSamples * sampleRatio;
            int outSamples = (int) exactOutSamples;
            accumulatedSampleIndex = exactOutSamples - outSamples;
            int outLength = outSamples * 2; // 16-bit samples

            if (outLength > buffer.length) {
                buffer = new byte[outLength];
            }

            // slice so that absolute sample indexes are relative to start
            ByteBuffer inBuffer = ByteBuffer.wrap(audioData, start, length).slice().order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer outBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);

            for (int outSample = 0; outSample < outSamples; outSample++) {
                // Output sample 1 maps to input frame 1 / 0.3628 ≈ 2.756, so it takes about 24% of
                // frame 2 and 76% of frame 3.
                double inSampleIndex = (outSample / sampleRatio);
                int inSampleIndexInt = (int) inSampleIndex;
                double fraction = inSampleIndex - inSampleIndexInt;

                int sample1 = getAveragedSample(inBuffer, inSampleIndexInt);
                // The neighbour index is clamped to the last input frame of this block.
                int sample2 = getAveragedSample(inBuffer, Math.min(inSampleIndexInt + 1, inSamples - 1));

                int interpolatedSample = (int) ((sample1 * (1.0 - fraction)) + (sample2 * fraction));
                // Both inputs are averages of 16-bit values, so the weighted result fits in a
                // short.
                outBuffer.putShort((short) interpolatedSample);
            }

            // Only the first outLength bytes belong to this call; the array is overwritten on the
            // next one.
            consumer.write(buffer, 0, outLength);


    }

    private int getAveragedSample(ByteBuffer buffer, int sampleIndex) {
        int sum = 0;
        for (int channel = 0; channel < inChannels; channel++) {
            // Byte offset of one channel within a frame: for stereo, frame 3, channel 1 is 3 × 2 ×
            // 2 + 1 × 2 = 14.
            sum += buffer.getShort(sampleIndex * inChannels * 2 + channel * 2);
        }
        // Integer division truncates toward zero.
        return sum / inChannels;
    }
}
