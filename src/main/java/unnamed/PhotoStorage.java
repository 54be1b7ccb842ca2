/*
 * Gathers the app's photos from two folders: a named folder under the public Pictures directory
 * and a photos folder in the app's private files directory. loadPhotos merges the image files of
 * both into one list ordered by modification time.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhotoStorage
{
	/** A folder under the public Pictures directory. */
	public static String getPhotosPath()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AlarmPhotos")
				.getPath();
	}

	/** Where AlarmService keeps the photos it takes. */
	public static File getPhotosDir(Context context)
	{
		return new File(context.getFilesDir(), "photos");
	}

	/** The image files of both folders, newest first. */
	public static List<File> loadPhotos(Context context)
	{
		List<File> photos = new ArrayList<File>();
		for (File dir : new File[] { new File(getPhotosPath()), getPhotosDir(context) })
		{
			// listFiles returns null when a folder doesn't exist or isn't a directory, and that
			// folder is then skipped.
			File[] files = dir.listFiles();
			if (files != null)
				for (File file : files)
					if (file.isFile() && file.getName().toLowerCase().matches(".*\\.(jpe?g|png)"))
						photos.add(file);
		}
		Collections.sort(photos, new Comparator<File>()
		{
			@Override
			public int compare(File a, File b)
			{
				// Arguments are swapped so the larger timestamp sorts first: files from 200 and
				// 100 ms come out as 200, then 100.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		return photos;
	}
}
