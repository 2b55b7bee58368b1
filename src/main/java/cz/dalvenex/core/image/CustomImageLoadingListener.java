/*
 * Loads an album's cover art as a blurred background bitmap, first from a PNG in the app cache
 * directory and otherwise through Universal Image Loader, which then calls back into this
 * listener. A downloaded image goes through the blur, is written to the cache under its album id
 * and is handed to the subclass's changeBg; a failed load hands over null instead. The last
 * finished bitmap sits in a static field shared by every instance, and getCurrentBg falls back to
 * a per-instance default drawable while it is null.
 */
package cz.dalvenex.core.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import cz.dalvenex.core.R;
import cz.dalvenex.core.other.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class CustomImageLoadingListener extends SimpleImageLoadingListener
{
	/**
	 * Decode settings for cache reads, shared by all instances; each constructor call overwrites
	 * outWidth and outHeight here.
	 */
	private static BitmapFactory.Options options = new BitmapFactory.Options();
	/**
	 * Set by the most recent finishLoad of any instance; a failed load sets it to null.
	 */
	private static Bitmap currentBg = null;
	private static GaussianBlur blur = new GaussianBlur();

	private int width, height;
	private Context mCtx;

	private Bitmap defaultB = null;
	private final Object lock = new Object();

	static
	{
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		options.inPurgeable = true;
	}

	public CustomImageLoadingListener(Context ctx, int w, int h)
	{
		mCtx = ctx;
		width = w;
		height = h;

		options.outWidth = w;
		options.outHeight = h;
	}

	/**
	 * Returns current artist image, default if not in memory
	 */
	public Bitmap getCurrentBg()
	{
		if((currentBg == null))
		{
			Utils.log(getClass(),"Aktualne nemam pozadi");
			return getDefault();
		}
		else
			return currentBg;
	}

	/**
	 * Returns default bg img loaded from drawable, if not available, creates it
	 */
	protected Bitmap getDefault()
	{
		synchronized (lock)
		{
			// A recycled bitmap can no longer be drawn, so it is decoded again from the drawable.
			if((defaultB == null) || defaultB.isRecycled())
			{
				Utils.log(getClass(),"Creating new, recycled "+((defaultB == null) ? "no exist" : defaultB.isRecycled()));
				defaultB = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.background);
			}
		}
		return defaultB;
	}

	/**
	 * Saves image with @coverId, for rewrite use delete, on exception doing nothing
	 */
	private static void saveToCache(Context ctx, Bitmap img, int coverId)
	{
		Utils.log(CustomImageLoadingListener.class,"Saving to cache blurred-"+coverId);
		File cacheDir = ctx.getCacheDir();
		// The file name ties the entry to the album id, so album 42 is stored as blurred-42.
		File f = new File(cacheDir,"blurred-"+coverId);

		// do not rewrite - no need
		if(f.exists())
			return;
		Utils.log(CustomImageLoadingListener.class,"Not exists, saving");

		try
		{
			FileOutputStream out = new FileOutputStream(f);
			img.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		}
		catch (FileNotFoundException e) { e.printStackTrace(); }
		catch (IOException e) { e.printStackTrace(); }

	}

	/**
	 * Returns image from cache @coverId, with defined options - low quality
	 * Returned bitmap can be null (no cache or error)
	 */
	private static Bitmap getFromCache(Context ctx, int coverId)
	{
		Bitmap b = null;
		File cacheDir = ctx.getCacheDir();
		Utils.log(CustomImageLoadingListener.class,"Getting from cache blurred-"+coverId);
		File f = new File(cacheDir,"blurred-"+coverId);

		FileInputStream fis;
		
		try
		{
			fis = new FileInputStream(f);
		}
		catch (FileNotFoundException e)
		{
			// A missing file is the normal cache miss and yields null, which makes loadFromCache
			// fetch the image instead.
			e.printStackTrace();
			return b;
		}

		b = BitmapFactory.decodeStream(fis,null,options);

		try
		{
			fis.close();
		}
		catch (IOException e)
		{
			Utils.log(CustomImageLoadingListener.class,e);
		}

		return b;
	}

	/**
	 * Returns image id from image uri
	 * For now image id = album id
	 */
	private static int getIdFromImageUri(String imageUri)
	{
		// Takes the last path segment as the id, so .../albumart/42 gives 42; a non-numeric
		// segment makes Integer.valueOf throw NumberFormatException.
		String[] arr = imageUri.split("/");
		return Integer.valueOf(arr[arr.length-1]);
	}

	@Override
	public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage)
	{
		if(!loadedImage.isRecycled())
		{
			// The same loadedImage object that was passed to fastblur is then cached and passed on
			// as the blurred bitmap.
			blur.fastblur(loadedImage, Color.BLACK);
			saveToCache(mCtx, loadedImage, getIdFromImageUri(imageUri));
			finishLoad(imageUri, loadedImage);
		}
	}

	/**
	 * Finshes loading
	 * Sends this bitmap and sets this to be global bitmap
	 */
	private void finishLoad(String imageUri, Bitmap blurred)
	{
		// changeBg runs before currentBg is updated, so inside it getCurrentBg still returns the
		// previous background.
		changeBg(imageUri, blurred);
		currentBg = blurred;
	}

	@Override
	public void onLoadingFailed(String imageUri,View view, FailReason failReason)
	{
		// Passing null clears currentBg, so later getCurrentBg calls return the default drawable.
		finishLoad(imageUri, null);
	}
	
	public abstract void changeBg(String imageUri, Bitmap blurred);

	public void loadFromCache(int albumId)
	{
		loadFromCache(albumId, false);
	}

	public void loadFromCache(int albumId, boolean sync)
	{
		// Built in the form that getIdFromImageUri parses back, so a downloaded image is cached
		// under this same album id.
		final String imageUri = "content://media/external/audio/albumart/"+albumId;
		Bitmap b = getFromCache(mCtx, albumId);
		if(b == null)
		{
			// In sync mode the blocking load runs on the calling thread and finishes through
			// onLoadingComplete or finishLoad itself; otherwise ImageLoader later calls this
			// listener's callbacks.
			if(sync)
			{
				b = ImageLoader.getInstance().loadImageSync(imageUri, calculateSize(imageUri), Utils.getBgImageLoaderOptions().build());
				if(b == null)
					finishLoad(imageUri, null); // Launch default
				else
					onLoadingComplete(imageUri,null, b);
			}
			else
				ImageLoader.getInstance().loadImage(imageUri, calculateSize(imageUri), Utils.getBgImageLoaderOptions().build(), this);
		}
		else
			finishLoad(imageUri, b);
	}

	public ImageSize calculateSize(String uri)
	{
		return new ImageSize(0, height);
	}
}
