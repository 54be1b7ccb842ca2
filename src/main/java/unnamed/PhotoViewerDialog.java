/*
 * A full-screen dialog that holds one ImageView. Each tap loads the next entry of the shared list,
 * and after the last entry it goes back to the first.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

/** Shows one photo of the list full screen; a tap shows the next. */
public class PhotoViewerDialog extends Dialog
{
	private final List	photos;
	private final ImageView	image;
	private int		position;

	public PhotoViewerDialog(Context context, List photos, int position)
	{
		// The ImageView has to exist before showPhoto runs below.
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.photos = photos;
		image = new ImageView(context);
		image.setBackgroundColor(Color.BLACK);
		image.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The field is named through the outer instance because the constructor parameter
				// of the same name would otherwise be captured, and every tap would show the same
				// photo.
				showPhoto(PhotoViewerDialog.this.position + 1);
			}
		});
		setContentView(image);
		showPhoto(position);
	}

	private void showPhoto(int index)
	{
		// Wraps past the end: with 3 photos, index 3 becomes 0. The list must not be empty.
		position = index % photos.size();
		File file = new File(String.valueOf(photos.get(position)));
		image.setContentDescription(file.getName());
		ImageLoaderProvider.get(getContext()).displayImage("file://" + file.getPath(), image);
	}
}
