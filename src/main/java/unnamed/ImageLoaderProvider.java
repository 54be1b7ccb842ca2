/*
 * Hands out the single ImageLoader, setting it up on first use with memory caching and EXIF-aware
 * display. Both methods are synchronized, so set-up and destroy do not overlap.
 */
package unnamed;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** The one shared ImageLoader of the gallery. */
public class ImageLoaderProvider
{
	public static synchronized ImageLoader get(Context context)
	{
		ImageLoader loader = ImageLoader.getInstance();
		// Uses the application context, so the loader does not hold an activity.
		if (!loader.isInited())
			loader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext()).defaultDisplayImageOptions(
					new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true).build()).build());
		return loader;
	}

	public static synchronized void release()
	{
		// After destroy, the next get() sets the loader up again.
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();
	}
}
