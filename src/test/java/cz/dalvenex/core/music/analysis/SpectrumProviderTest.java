/*
 * Decodes a one-second 440 Hz tone and checks that SpectrumProvider yields a spectrum every 512
 * samples. Each spectrum's largest bin must be the tone's bin.
 */
package cz.dalvenex.core.music.analysis;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.audio.io.Mpg123Decoder;
import com.badlogic.gdx.files.FileHandle;

import org.junit.Test;

public class SpectrumProviderTest {

    /** tone440.mp3: one second of a 440 Hz sine, 44.1 kHz mono. */
    @Test
    public void spectraOfAToneComeEveryHopAndPeakAtItsFrequency() {
        Mpg123Decoder decoder = new Mpg123Decoder(new FileHandle("src/test/resources/tone440.mp3"));
        SpectrumProvider provider = new SpectrumProvider(decoder, 1024, 512, true);
        int peak = provider.getFFT().freqToIndex(440);
        int count = 0;
        for (float[] spectrum = provider.nextSpectrum(); spectrum != null; spectrum = provider.nextSpectrum()) {
            count++;
            // Only spectra 11 to 79 are checked, leaving out those near the start and end.
            if (count > 10 && count < 80) {
                int max = 0;
                for (int i = 1; i < spectrum.length; i++) {
                    if (spectrum[i] > spectrum[max]) max = i;
                }
                assertEquals("spectrum " + count, peak, max);
            }
        }
        // The expected count is samples over 512: 1 s × 44100 / 512 ≈ 86, give or take 2.
        assertEquals(decoder.getLength() * decoder.getRate() / 512, count, 2);
    }
}
