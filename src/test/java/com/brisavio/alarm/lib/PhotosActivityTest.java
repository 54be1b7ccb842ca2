/*
 * Robolectric tests of PhotosActivity cover browsing, selecting and deleting, sharing to one app,
 * and sharing several photos. Before each test, setUp writes three 4x4 PNG files: two in
 * PhotoStorage.getPhotosPath() and one in PhotoStorage.getPhotosDir. Their last-modified times are
 * one, two and three days after the epoch, and only then is the activity launched. The helpers
 * drive the grid through its adapter and listeners, and they read the latest dialog or started
 * intent from Robolectric shadows. tearDown releases ImageLoaderProvider after every test.
 */
package com.brisavio.alarm.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.brisavio.alarm.R;

import java.io.*;
import java.util.Arrays;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import unnamed.ImageLoaderProvider;
import unnamed.PhotoStorage;

@RunWith(RobolectricTestRunner.class)
public class PhotosActivityTest
{
	/**
	 * This is the package expected on the single-app share intent; sharesToOneApp registers a fake
	 * activity under it.
	 */
	static final String TWITTER = "com.twitter.android";
	File newest, middle, oldest;
	PhotosActivity activity;
	GridView grid;

	@Before
	public void setUp() throws Exception
	{
		File pictures = new File(PhotoStorage.getPhotosPath());
		// The days argument sets the modification time, so new.png (3) is newest even though the
		// files sit in two folders; mid.jpg holds PNG bytes despite its name.
		oldest = photo(pictures, "old.png", 1);
		middle = photo(PhotoStorage.getPhotosDir(RuntimeEnvironment.getApplication()), "mid.jpg", 2);
		newest = photo(pictures, "new.png", 3);
		activity = Robolectric.setupActivity(PhotosActivity.class);
		grid = activity.findViewById(R.id.gridGallery);
	}

	@After
	public void tearDown()
	{
		ImageLoaderProvider.release();
	}

	@Test
	public void browses() throws Exception
	{
		// The grid lists photos by descending modification time across both folders: newest,
		// middle, oldest.
		assertEquals(3, grid.getCount());
		for (int i = 0; i < 3; i++)
			assertEquals(Arrays.asList(newest, middle, oldest).get(i), grid.getItemAtPosition(i));
		ImageView thumb = (ImageView) view(0);
		// Thumbnails arrive asynchronously, so this polls up to 100 times, 50 ms apart (about 5
		// s), and idles the main looper each time so posted results are applied.
		for (int i = 0; i < 100 && thumb.getDrawable() == null; i++)
		{
			Thread.sleep(50);
			idle();
		}
		assertNotNull(thumb.getDrawable());

		// Opening position 1 shows mid.jpg. Each click on the image moves to the next photo and
		// wraps from old.png back to new.png.
		grid.performItemClick(view(1), 1, 1);
		View image = viewer();
		assertEquals("mid.jpg", image.getContentDescription());
		image.performClick();
		assertEquals("old.png", image.getContentDescription());
		image.performClick();
		assertEquals("new.png", image.getContentDescription());

		click(R.id.btnClose);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void selectsAndDeletes()
	{
		View bar = activity.findViewById(R.id.actionLayout);
		// A long click selects the item and shows the action bar; view(0) builds a fresh view, so
		// its isSelected shows that the adapter keeps the selection.
		View first = select(0);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(first.isSelected() && view(0).isSelected());
		// A plain click on the only selected item deselects it, and the bar hides once nothing is
		// selected.
		grid.performItemClick(first, 0, 0);
		assertEquals(View.GONE, bar.getVisibility());
		assertFalse(first.isSelected());

		select(0);
		select(2);
		// Delete asks for confirmation; ok() accepts it, leaving only mid.jpg, and the viewer
		// stays on that single photo after a click.
		click(R.id.delete);
		ok();
		assertFalse(newest.exists() || oldest.exists());
		assertTrue(middle.exists());
		assertEquals(1, grid.getCount());
		grid.performItemClick(view(0), 0, 0);
		View image = viewer();
		image.performClick();
		assertEquals("mid.jpg", image.getContentDescription());
	}

	@Test
	public void sharesToOneApp() throws Exception
	{
		// With nothing selected, sharing shows share_warning.
		click(R.id.twitter);
		assertEquals(activity.getString(R.string.share_warning), message());

		// The Facebook package is not installed, so the dialog names the app, and OK opens its
		// Play Store page.
		select(1);
		click(R.id.facebook);
		assertEquals(activity.getString(R.string.app_missing, "Facebook"), message());
		ok();
		assertEquals("https://play.google.com/store/apps/details?id=com.facebook.katana",
				shadowOf(activity).getNextStartedActivity().getDataString());

		ComponentName twitter = new ComponentName(TWITTER, "Share");
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		pm.addActivityIfNotPresent(twitter);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("image/*");
		pm.addIntentFilterForActivity(twitter, filter);
		click(R.id.twitter);
		assertEquals(Uri.fromFile(middle), chosen(TWITTER).getParcelableExtra(Intent.EXTRA_STREAM));

		// With two photos selected, the Twitter share warns first and starts nothing until OK;
		// after OK it still sends only mid.jpg.
		select(2);
		click(R.id.twitter);
		assertEquals(activity.getString(R.string.share_only_one_photo), message());
		assertNull(shadowOf(activity).getNextStartedActivity());
		ok();
		assertEquals(Uri.fromFile(middle), chosen(TWITTER).getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void sharesAll()
	{
		// Share sends ACTION_SEND_MULTIPLE with no package and the URIs in grid order.
		select(0);
		select(2);
		click(R.id.share);
		Intent sent = chosen(null);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		assertEquals(Arrays.asList(Uri.fromFile(newest), Uri.fromFile(oldest)),
				sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * Unwraps the inner intent of the next started chooser and checks its package, where null
	 * means unrestricted; if nothing was started, getAction throws NullPointerException.
	 */
	Intent chosen(String pkg)
	{
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(pkg, sent.getPackage());
		return sent;
	}

	View select(int p)
	{
		View v = view(p);
		// Calls the long-click listener directly and returns the same view, so the caller can
		// check its selected state.
		grid.getOnItemLongClickListener().onItemLongClick(grid, v, p, p);
		return v;
	}

	View view(int p)
	{
		// A null convertView makes the adapter build a new view, not the one shown on screen.
		return grid.getAdapter().getView(p, null, grid);
	}

	View viewer()
	{
		// The photo viewer is the first child of the latest dialog's content frame.
		return ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	void click(int id)
	{
		activity.findViewById(id).performClick();
	}

	String message()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	void ok()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets work posted by the button's handler, such as deletion or the started
		// activity, finish before the assertions run.
		idle();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static File photo(File dir, String name, long days) throws Exception
	{
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The time is in milliseconds since the epoch: 3 days gives 259,200,000.
		file.setLastModified(days * 86400000L);
		return file;
	}
}
