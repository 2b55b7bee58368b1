package cz.dalvenex.core.music.analysis;

import com.badlogic.gdx.audio.io.Mpg123Decoder;

import java.util.Arrays;

/**
 * Magnitude spectra of a song, one per hopSize samples, each over the last sampleWindowSize
 * samples. Channels are mixed to mono and samples scaled to -1..1.
 */
public class SpectrumProvider {

    private final Mpg123Decoder decoder;
    private final FFT fft;
    private final float[] samples, windowed, hamming;
    private final short[] pcm;
    private final int hopSize, channels;
    private boolean started = false;

    public SpectrumProvider(Mpg123Decoder decoder, int sampleWindowSize, int hopSize, boolean useHamming) {
        this.decoder = decoder;
        this.hopSize = hopSize;
        channels = decoder.getChannels();
        samples = new float[sampleWindowSize];
        windowed = new float[sampleWindowSize];
        pcm = new short[sampleWindowSize * channels];
        fft = new FFT(sampleWindowSize, decoder.getRate());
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
        int wanted = (samples.length - keep) * channels, read = 0, n;
        while (read < wanted && (n = decoder.readSamples(pcm, read, wanted - read)) > 0) {
            read += n;
        }
        if (read == 0) {
            return null;
        }
        Arrays.fill(pcm, read, wanted, (short) 0);
        for (int i = keep; i < samples.length; i++) {
            float sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += pcm[(i - keep) * channels + c];
            }
            samples[i] = sum / channels / 32768f;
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
