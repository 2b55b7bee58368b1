package cz.dalvenex.core;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import cz.dalvenex.core.music.AudioProvider;

/**
 * Creates the AudioProvider singleton and initialises the image loader before any screen runs.
 */
public class App extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			new AudioProvider(this);
		} catch (InstantiationException e) {
			// Already made by an earlier start in this process.
		}
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
