/*
 * Static helpers shared across the app. They provide debug logging under one tag with the calling
 * class name as a prefix, time formatting, progress percentages, a yes/no dialog, and string
 * lookup by resource name. They also hold shared Universal Image Loader options for album covers;
 * the album art URI prefix is kept in coverPath.
 */
package cz.dalvenex.core.other;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import cz.dalvenex.core.R;

import java.util.concurrent.TimeUnit;

public class Utils {
    public final static String TAG = "cz.dalvenex.play";
    public final static String coverPath = "content://media/external/audio/albumart/";

    /**
     * These decode options ask for mutable bitmaps and feed the decoding options of bgOptions.
     */
    public final static BitmapFactory.Options opt;
    static {
        opt = new BitmapFactory.Options();
        opt.inMutable = true;
    }

    /**
     * Shows the unknown-album placeholder while loading and on failure, clears the view first, and
     * fades the image in over 200 ms. getDefaultImageLoaderOptions returns it.
     */
    public final static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnFail(R.drawable.unknown_album)
            .showImageOnLoading(R.drawable.unknown_album)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .resetViewBeforeLoading(true)
            .displayer(new FadeInBitmapDisplayer(200))
            .build();

    /**
     * Has no loading placeholder and does not reset the view, so the previous image stays until
     * the new one arrives.
     */
    public final static DisplayImageOptions currentOptions = new DisplayImageOptions.Builder()
            .showImageOnFail(R.drawable.unknown_album)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new FadeInBitmapDisplayer(200))
            .build();

    /**
     * Kept as an unbuilt Builder with EXACTLY scaling and the mutable decode options.
     * getBgImageLoaderOptions returns this same instance on every call.
     */
    public final static DisplayImageOptions.Builder bgOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .decodingOptions(opt);

    public static final String[] reservedWords = {"All", "Favourites", "Most played", "Recently added"};

    public static void log(final Class clazz, final String string) {
        Log.d(TAG, clazz.getName() + " - " + string);
    }

    public static void log(final Class clazz, final String string, Throwable ex) {
        Log.d(TAG, clazz.getName() + " - " + string, ex);
    }

    /**
     * The message is obj.toString(), so obj must be non-null.
     */
    public static void log(final Class clazz, final Object obj) {
        log(clazz, obj.toString());
    }

    public static void log(final Class clazz, final Object obj, Throwable ex) {
        log(clazz, obj.toString(), ex);
    }

    public static String formatTimeFromMillis(final long milliseconds) {
        return formatTimeFromMillis(milliseconds, false);
    }

    /**
     * Minutes and seconds are taken modulo 60, so 3725000 ms gives 01:02:05.
     */
    public static String formatTimeFromMillis(final long milliseconds, final boolean showHour) {
        if (showHour) {
            return String.format("%02d:%02d:%02d",
                    TimeUnit.HOURS.convert(milliseconds, TimeUnit.MILLISECONDS),
                    TimeUnit.MINUTES.convert(milliseconds, TimeUnit.MILLISECONDS) % 60,
                    TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60);
        }

        // Under an hour the format is mm:ss, so 125000 ms gives 02:05. An hour or more switches to
        // the hour format automatically.
        return (TimeUnit.HOURS.convert(milliseconds, TimeUnit.MILLISECONDS) > 0) ?
                formatTimeFromMillis(milliseconds, true) :
                String.format("%02d:%02d",
                        TimeUnit.MINUTES.convert(milliseconds, TimeUnit.MILLISECONDS),
                        TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60);
    }

    /**
     * A position as a percentage of the song, as the progress bars show it: duration 200000 and
     * position 50000 give 50000 / 2000 = 25. An unknown length (under 100 ms, such as 0) shows no
     * progress.
     */
    public static int progressPercent(final int position, final int duration) {
        // The under-100 check also keeps duration / 100 from being 0, which would throw
        // ArithmeticException.
        return duration < 100 ? 0 : position / (duration / 100);
    }

    /**
     * The "no" button has no listener and only dismisses the dialog.
     */
    public static void confirmationDialog(final Context ctx, final int messageResource, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                .setMessage(messageResource)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    public static DisplayImageOptions getDefaultImageLoaderOptions() {
        return options;
    }

    public static DisplayImageOptions.Builder getBgImageLoaderOptions() {
        return bgOptions;
    }

    public static String getStringResourceByName(final Context ctx, final String aString){
        String packageName = ctx.getPackageName();
        // getIdentifier returns 0 when no string resource has this name. The method then returns
        // the name itself, so a missing "xyz" gives back "xyz".
        int resId = ctx.getResources().getIdentifier(aString, "string", packageName);
        if (resId != 0) {
            return ctx.getString(resId);
        }

        return aString;
    }
}
