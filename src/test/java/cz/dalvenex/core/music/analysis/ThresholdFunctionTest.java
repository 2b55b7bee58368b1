package cz.dalvenex.core.music.analysis;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class ThresholdFunctionTest {

    /** Each threshold is the mean of its window, the window clamped at the ends; later calls only extend the list. */
    @Test
    public void thresholdsAverageAClampedWindowAndGrowWithTheFlux() {
        ArrayList<Float> flux = new ArrayList<Float>(Arrays.asList(1f, 2f, 3f, 4f, 5f, 6f)), thresholds = new ArrayList<Float>();
        ThresholdFunction f = new ThresholdFunction(4, 0.5f);
        f.calculate(flux, thresholds);
        assertEquals(Arrays.asList(1f, 1.25f, 1.5f, 2f, 2.25f, 2.5f), thresholds);
        flux.add(7f);
        f.calculate(flux, thresholds);
        assertEquals(Arrays.asList(1f, 1.25f, 1.5f, 2f, 2.25f, 2.5f, 3f), thresholds);
    }
}
