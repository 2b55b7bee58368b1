package cz.dalvenex.core.music.analysis;

/**
 * Radix-2 FFT of real samples giving the magnitudes of the timeSize / 2 + 1 bins from 0 Hz to half
 * the sample rate. timeSize must be a power of two.
 */
public class FFT {

    private final int timeSize;
    private final float sampleRate;
    private final float[] real, imag, cos, sin, spectrum;

    public FFT(int timeSize, float sampleRate) {
        this.timeSize = timeSize;
        this.sampleRate = sampleRate;
        real = new float[timeSize];
        imag = new float[timeSize];
        cos = new float[timeSize / 2];
        sin = new float[timeSize / 2];
        spectrum = new float[timeSize / 2 + 1];
        for (int i = 0; i < timeSize / 2; i++) {
            cos[i] = (float) Math.cos(2 * Math.PI * i / timeSize);
            sin[i] = (float) Math.sin(2 * Math.PI * i / timeSize);
        }
    }

    /**
     * Returns the magnitude spectrum of timeSize samples, unscaled: a full-scale sine on a bin gives
     * timeSize / 2. The array is reused by the next call.
     */
    public float[] spectrum(float[] samples) {
        int bits = Integer.numberOfTrailingZeros(timeSize);
        for (int i = 0; i < timeSize; i++) {
            real[Integer.reverse(i) >>> (32 - bits)] = samples[i];
            imag[i] = 0;
        }
        for (int size = 2; size <= timeSize; size *= 2) {
            int half = size / 2, step = timeSize / size;
            for (int i = 0; i < timeSize; i += size) {
                for (int k = 0; k < half; k++) {
                    float c = cos[k * step], s = sin[k * step];
                    int a = i + k, b = a + half;
                    // x[b] times e^(-2 pi i k / size)
                    float tr = real[b] * c + imag[b] * s;
                    float ti = imag[b] * c - real[b] * s;
                    real[b] = real[a] - tr;
                    imag[b] = imag[a] - ti;
                    real[a] += tr;
                    imag[a] += ti;
                }
            }
        }
        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i] = (float) Math.sqrt(real[i] * real[i] + imag[i] * imag[i]);
        }
        return spectrum;
    }

    /** Index of the bin nearest to freq Hz, clamped to the spectrum. */
    public int freqToIndex(float freq) {
        return Math.max(0, Math.min(timeSize / 2, Math.round(freq * timeSize / sampleRate)));
    }
}
