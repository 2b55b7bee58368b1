/*
 * Decodes the song's MP3 on a background thread and turns each 512-sample hop into a spectral flux
 * value over about 80–4000 Hz, from which a threshold series is built. Progress goes to the
 * loading handler on the render thread for the first 150 frames, and then finish is posted. From
 * frame 150 on, the threshold list is recomputed every frame under a lock. getData maps the song
 * position to a frame index through ratio and returns that frame's threshold. dispose interrupts
 * the thread.
 */
package cz.dalvenex.core.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.io.Mpg123Decoder;
import com.badlogic.gdx.files.FileHandle;

import cz.dalvenex.core.music.Song;
import cz.dalvenex.core.music.analysis.SpectrumProvider;
import cz.dalvenex.core.music.analysis.ThresholdFunction;
import cz.dalvenex.core.other.Utils;

import java.util.ArrayList;

public class TempoAnalyzer implements IAnalyzer {

    private final static int HOP_SIZE = 512;
    private static final int HISTORY_WINDOW = 100;
    private final LoadingScreen.LoadingHandler mUpdateHandler;
    private ThresholdFunction thresholdFunction;
    /**
     * Song duration per analysis frame, in Song.duration's units; getData divides the song
     * position by it to find a frame index. It stays 0 until the thread sets it.
     */
    private float ratio;
    private ArrayList<Float> threshold = new ArrayList<Float>();
    private Container container = new Container();
    private Thread t = null;
    private Song s;
    private IGameActivity ga;

    public TempoAnalyzer(LoadingScreen.LoadingHandler updateHandler, Song song, IGameActivity ga) {
        mUpdateHandler = updateHandler;
        s = song;
        thresholdFunction = new ThresholdFunction(HISTORY_WINDOW, 0.03f);
        this.ga = ga;
    }

    @Override
    public void init() {
        t = new Thread(new Runnable() {
            @Override
            public void run() {
                final Mpg123Decoder decoder = new Mpg123Decoder(new FileHandle(s.filePath));
                // The int cast makes this an integer division, so the fraction is dropped. For
                // example, 1,000,000 samples give 1953 frames, not 1953.125.
                float total = (int) Math.ceil(decoder.getLength() * decoder.getRate() * decoder.getChannels()) / HOP_SIZE;
                // Example: a duration of 180000 over 20000 frames gives ratio 9, so song position
                // 90000 reads frame 10000.
                ratio = s.duration / total;
                int i = 0;
                SpectrumProvider spectrumProvider = new SpectrumProvider(decoder, 1024, HOP_SIZE, false);
                float fft[] = spectrumProvider.nextSpectrum();
                float lastFft[] = new float[fft.length];
                ArrayList<Float> spectralFlux = new ArrayList<Float>();
                do {
                    // Integer math over the first 150 frames: i = 75 gives 50, and the value peaks
                    // at 99 when i = 149.
                    final int progress = i * 100 / 150;
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            mUpdateHandler.progressChange(progress);
                        }
                    });
                    float flux = 0;
                    // Bin indices for 80 Hz and 4000 Hz; the loop below includes both ends.
                    int start = spectrumProvider.getFFT().freqToIndex(80);
                    int end = spectrumProvider.getFFT().freqToIndex(4000);
                    for (int j = start; j <= end; j++) {
                        float value = fft[j] - lastFft[j];
                        // Keeps only rises in energy: a difference of -3 becomes 0, and a
                        // difference of 2 stays 2.
                        value = (Math.abs(value) + value) / 2;
                        flux += value;
                    }
                    spectralFlux.add(flux);
                    // Saves this spectrum for the next frame's difference. lastFft starts
                    // zeroed, so the first flux is the plain sum of the band.
                    System.arraycopy(fft, 0, lastFft, 0, fft.length);
                    i++;
                    // Loading is reported done after exactly 150 frames, however long the file is;
                    // if the stream ends sooner, finish is never posted.
                    if (i == 150) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                mUpdateHandler.finish();
                            }
                        });
                    }
                    // Before frame 150 the threshold list stays empty, so getData keeps returning
                    // the Container's previous value.
                    if (i >= 150) {
                        // getData reads the list on the game's thread.
                        synchronized (threshold) {
                            thresholdFunction.calculate(spectralFlux, threshold);
                        }
                    }
                    fft = spectrumProvider.nextSpectrum();
                } while (fft != null && !Thread.currentThread().isInterrupted());
                if (Thread.currentThread().isInterrupted()) {
                    Utils.log(getClass(), "ending on interrupt");
                }
                decoder.dispose();
            }
        });
        t.start();
    }

    @Override
    public Container getData() {
        try {
            synchronized (threshold) {
                try {
                    // A position past the analysed frames falls back to the newest threshold.
                    container.thresh = threshold.get((int) (ga.getSongPosition() / ratio));
                } catch (IndexOutOfBoundsException e) {
                    // With an empty list get(-1) throws here, and the outer catch leaves
                    // container.thresh unchanged.
                    container.thresh = threshold.get(threshold.size() - 1);
                }
            }
        } catch (Throwable e) {
            // keep the previous value while no threshold is available
        }
        // The same Container instance is returned on every call and is changed in place.
        return container;
    }

    @Override
    public void dispose() {
        if (t != null && t.isAlive()) {
            Utils.log(getClass(), "T interrupting");
            // Interrupt only sets the flag; the thread stops after its current frame.
            t.interrupt();
        }
    }

    /**
     * Reused result object; thresh is 0 until a threshold is first read.
     */
    public class Container extends IAnalyzer.Container {
        public float thresh;
    }
}
