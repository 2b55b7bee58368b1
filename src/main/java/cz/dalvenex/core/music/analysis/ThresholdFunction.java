/*
 * Computes an adaptive threshold for each spectral flux value: the mean of the flux in a window
 * centred on that index, times the multiplier. It works incrementally, starting at
 * thresholds.size() and appending only for new flux entries, so it can be called again as the flux
 * list grows. Entries already computed are never recomputed, even when their window was cut short
 * at the list's end.
 */
package cz.dalvenex.core.music.analysis;

import java.util.ArrayList;

public class ThresholdFunction {

    private final int historySize;
    private final float multiplier;

    public ThresholdFunction(final int historySize, final float multiplier) {
        this.historySize = historySize;
        this.multiplier = multiplier;
    }

    public void calculate(final ArrayList<Float> spectralFlux, final ArrayList<Float> thresholds) {

        final int totalSize = spectralFlux.size();
        int leftF;
        int rightF;
        float acc;
        for (int i = thresholds.size(); i < totalSize; i++) {

            acc = 0.0f;

            // The window reaches historySize / 2 on each side, clamped to the list. For example,
            // with historySize 10 at i=2 and a long list, the window is 0..7, which is 8 values.
            leftF = Math.max(0, i - (historySize / 2));
            rightF = Math.min(totalSize - 1, i + (historySize / 2));

            for(int j = leftF; j <= rightF; j++) {
                acc += spectralFlux.get(j);
            }

            // The mean of the window: for historySize 10 at i=20, the window 15..25 holds 11
            // values and is divided by 11.
            acc = acc / (rightF - leftF + 1);

            thresholds.add(acc * multiplier);
        }


    }
}
