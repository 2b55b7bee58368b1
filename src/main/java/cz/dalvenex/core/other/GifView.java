/*
 * A view that decodes the raw resource eq as an animated Movie when it is constructed. It draws
 * the Movie twice, once at the top-left corner and once aligned to the bottom-right corner. Each
 * draw picks the frame from the uptime clock modulo the movie's duration, then invalidates itself,
 * so it redraws continuously.
 */
package cz.dalvenex.core.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import cz.dalvenex.core.R;

import java.io.IOException;
import java.io.InputStream;

public class GifView extends View {
    private Movie movie;
    private int duration;

    public GifView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        createMovie();
    }

    public GifView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        createMovie();
    }

    public GifView(final Context context) {
        super(context);
        createMovie();
    }

    private void createMovie() {
        // Forces software rendering for this view, since Movie drawing is not supported on
        // hardware-accelerated canvases.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        InputStream in = getContext().getResources().openRawResource(R.raw.eq);
        movie = Movie.decodeStream(in);
        try {
            in.close();
        } catch (IOException e) {
            Utils.log(getClass(), e);
        }
        // decodeStream returns null when decoding fails, and onDraw then draws nothing.
        if (movie != null) {
            duration = movie.duration();
            // A zero duration, as for a single-frame image, becomes 1 so that the modulo in onDraw
            // never divides by zero.
            if (duration == 0) {
                duration = 1;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.movie != null) {
            // For example, with duration 1200 and uptime 5000, the frame shown is at 200 ms.
            movie.setTime((int) (SystemClock.uptimeMillis() % duration));
            movie.draw(canvas, 0, 0);
            movie.draw(canvas, this.getWidth() - movie.width(), this.getHeight() - movie.height());
            // Invalidating from onDraw schedules the next draw, which keeps the animation running.
            this.invalidate();
        }
    }
}
