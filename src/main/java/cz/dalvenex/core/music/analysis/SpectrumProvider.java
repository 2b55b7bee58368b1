package cz.dalvenex.core.music.analysis;

import com.badlogic.gdx.audio.io.Mpg123Decoder;

import java.util.Arrays;

/**
 * Magnitude spectra of a song, one per hopSize samples, each over the last sampleWindowSize
 * samples, taken as the decoder gives them (channels interleaved) and scaled to -1..1.
 */
public class SpectrumProvider {

    private final Mpg123Decoder decoder;
    private final FFT fft;
    private final float[] samples, windowed, hamming;
    private final short[] pcm;
    private final int hopSize;
    private boolean started = false;

    public SpectrumProvider(Mpg123Decoder decoder, int sampleWindowSize, int hopSize, boolean useHamming) {
        this.decoder = decoder;
        this.hopSize = hopSize;
        samples = new float[sampleWindowSize];
        windowed = new float[sampleWindowSize];
        pcm = new short[sampleWindowSize];
        // Interleaved channels make a stream of rate times channels samples a second.
        fft = new FFT(sampleWindowSize, decoder.getRate() * decoder.getChannels());
        hamming = useHamming ? new float[sampleWindowSize] : null;
        for (int i = 0; useHamming && i < sampleWindowSize; i++) {
            hamming[i] = (float) (0.54 - 0.46 * Math.cos(2 * Math.PI * i / (sampleWindowSize - 1)));
        }
    }

    /**
     * The first call reads a whole window, later ones move it on by hopSize samples; a window past
     * the song's end is filled with silence. Returns null once no samples are left. The array is
     * reused by the next call.
     */
    public float[] nextSpectrum() {
        int keep = started ? samples.length - hopSize : 0;
        started = true;
        System.arraycopy(samples, samples.length - keep, samples, 0, keep);
        int wanted = samples.length - keep, read = 0, n;
        while (read < wanted && (n = decoder.readSamples(pcm, read, wanted - read)) > 0) {
            read += n;
        }
        if (read == 0) {
            return null;
        }
        Arrays.fill(pcm, read, wanted, (short) 0);
        for (int i = keep; i < samples.length; i++) {
            samples[i] = pcm[i - keep] / 32768f;
        }
        for (int i = 0; i < samples.length; i++) {
            windowed[i] = hamming == null ? samples[i] : samples[i] * hamming[i];
        }
        return fft.spectrum(windowed);
    }

    public FFT getFFT() {
        return fft;
    }
}
