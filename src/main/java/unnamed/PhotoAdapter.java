/*
 * Shows a list of photo paths as square, center-cropped thumbnails and keeps a set of selected
 * entries beside it. getView tints every thumbnail whose entry is in the set. toggleSelection
 * flips one entry and repaints the tapped view at once, and getSelectedUris and deleteSelected
 * read the set back. The selection-mode flag is only stored here for callers, and release clears
 * both the flag and the set.
 */
package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** Square thumbnails of the shared photo list, with a selection of photos. */
public class PhotoAdapter extends BaseAdapter
{
	private final Context		context;
	/**
	 * The caller's list is kept as is and never copied; String.valueOf of each entry must be a
	 * file path, as the File entries from PhotoStorage.loadPhotos give.
	 */
	private final List		photos;
	/**
	 * Entries are matched by equals and hashCode, so equal entries in the list share one selection
	 * state.
	 */
	private final Set<Object>	selected	= new HashSet<Object>();
	private boolean			selectionMode;

	public PhotoAdapter(Context context, List photos)
	{
		this.context = context;
		this.photos = photos;
	}

	@Override
	public int getCount()
	{
		return photos.size();
	}

	@Override
	public Object getItem(int position)
	{
		return photos.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids follow the position, so they shift once deleteSelected removes entries.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView view = (ImageView) convertView;
		if (view == null)
		{
			view = new ImageView(context)
			{
				@Override
				protected void onMeasure(int widthSpec, int heightSpec)
				{
					// Passing the width spec as the height makes each cell as tall as it is wide:
					// a 120 px column gives a 120 px high thumbnail.
					super.onMeasure(widthSpec, widthSpec);
				}
			};
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// This runs for recycled views too, so a tint left over from another position is set or
		// cleared again.
		mark(view, selected.contains(photos.get(position)));
		ImageLoaderProvider.get(context).displayImage("file://" + photos.get(position), view);
		return view;
	}

	private void mark(View view, boolean on)
	{
		view.setSelected(on);
		if (on)
			((ImageView) view).setColorFilter(0x8033b5e5, PorterDuff.Mode.SRC_ATOP);
		else
			((ImageView) view).clearColorFilter();
	}

	public void setSelectionMode(boolean selectionMode)
	{
		this.selectionMode = selectionMode;
	}

	public boolean isSelectionMode()
	{
		return selectionMode;
	}

	public void toggleSelection(View view, int position)
	{
		Object photo = photos.get(position);
		// remove returns false when the entry is absent, and only then is it added, so one call
		// flips membership.
		if (!selected.remove(photo))
			selected.add(photo);
		if (view instanceof ImageView)
			mark(view, selected.contains(photo));
	}

	public boolean hasSelection()
	{
		return !selected.isEmpty();
	}

	public ArrayList<Uri> getSelectedUris()
	{
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// Walking the list rather than the set keeps the URIs in list order.
		for (Object photo : photos)
			if (selected.contains(photo))
				uris.add(Uri.fromFile(new File(String.valueOf(photo))));
		return uris;
	}

	/** Deletes the selected files, drops them from the list and ends the selection. */
	public void deleteSelected()
	{
		for (Iterator it = photos.iterator(); it.hasNext();)
		{
			Object photo = it.next();
			File file = new File(String.valueOf(photo));
			// An entry leaves the list when its file was deleted or was already missing; if a
			// delete fails the entry stays, and its selection is still cleared by release.
			if (selected.contains(photo) && (file.delete() || !file.exists()))
				it.remove();
		}
		release();
	}

	public void release()
	{
		selected.clear();
		selectionMode = false;
	}
}
