/*
 * Shows the stored photos in a grid and lets the user view, select, delete and share them.
 * PhotoStorage supplies the files and PhotoAdapter holds them along with the current selection. A
 * long press turns on selection mode, after which taps toggle items instead of opening
 * PhotoViewerDialog. The action bar slides in or out depending on whether anything is selected.
 * Sharing either sends one photo to a named app or sends every selected photo to a chooser.
 * onDestroy releases the adapter and the shared image loader.
 */
package com.brisavio.alarm.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.R;
import unnamed.PhotoAdapter;
import unnamed.AppMissingDialog;
import unnamed.PhotoViewerDialog;
import unnamed.ImageLoaderProvider;
import unnamed.PhotoStorage;
import unnamed.AppUtils;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import unnamed.Analytics;

/**
 * Handles its own button clicks by comparing the clicked view with the fields set in onCreate.
 */
public class PhotosActivity extends Activity implements View.OnClickListener {
	private GridView galleryGrid;
	private ImageView closeButton;
	
	private LinearLayout actionLayout;
	private LinearLayout shareLayout;
	
	private ImageButton deleteButton;
	private ImageView facebookButton;
	private ImageView twitterButton;
	private ImageView instagramButton;
	private ImageView shareAllButton;

	private PhotoAdapter photoAdapter;
	
	private void shareToApp(String packageName, String appName) {
		final ArrayList<Uri> photos = photoAdapter.getSelectedUris();
		
		if(photos.size() == 0) {
			AppUtils.showMessage(this, getString(R.string.share_warning));
		} else {
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			
			boolean appInstalled = false;
			
			// A single matching package name is enough, and repeated matches only set the flag
			// again.
			List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, 0);
			if(!resInfoList.isEmpty() ) {
				for (ResolveInfo resInfo : resInfoList) {
					String pn = resInfo.activityInfo.packageName;
					if (pn.equals(packageName)) {
						appInstalled = true;
					}
				}
			}
			
			if(appInstalled) {
				if(photos.size() > 1) {

					AppUtils.showMessageThen(this, getString(R.string.share_only_one_photo), 
						new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							
							shareIntent.setPackage(packageName);
							shareIntent.putExtra(Intent.EXTRA_STREAM, photos.get(0));
							startActivity(Intent.createChooser(shareIntent, getString(R.string.share_it)));
							
							try
							{
								Analytics.getInstance().logEvent("ShareTo" + appName, 1);
							}
							catch (Throwable e)
							{
								Log.e("PhotosActivity", e.toString());
							}
						}
					} );

				} else {
					shareIntent.setPackage(packageName);
					shareIntent.putExtra(Intent.EXTRA_STREAM, photos.get(0));
					startActivity(Intent.createChooser(shareIntent, getString(R.string.share_it)));
					
					try
					{
						Analytics.getInstance().logEvent("ShareTo" + appName, 1);
					}
					catch (Throwable e)
					{
						Log.e("PhotosActivity", e.toString());
					}
				}
			} else {				
				AppMissingDialog dialog = new AppMissingDialog(PhotosActivity.this, packageName, appName);
				dialog.show();
			}
		}
	}
	
	/**
	 * The visibility check keeps repeated selections from replaying the slide-in animation.
	 * hideActions does the same for the slide-out.
	 */
	private void showActions() {
		if(actionLayout.getVisibility() != View.VISIBLE) {
			actionLayout.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.in_bottom2top);
			actionLayout.setAnimation(animation);
		}
	}
	
	private void hideActions() {
		if(actionLayout.getVisibility() != View.GONE) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.out_top2bottom);
			actionLayout.setAnimation(animation);
			actionLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sends every selected photo through ACTION_SEND_MULTIPLE and the system chooser, with no
	 * package filter. An empty selection only shows a warning.
	 */
	private void sharePhotos() {
		ArrayList<Uri> photos = photoAdapter.getSelectedUris();
		
		if(photos.size() == 0) {
			AppUtils.showMessage(this, getString(R.string.share_warning));
		} else {			
			try
			{
				Analytics.getInstance().logEvent("SharePhotos", 1);
			}
			catch (Throwable e)
			{
				Log.e("PhotosActivity", e.toString());
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.setType("image/*");
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);
			startActivity(Intent.createChooser(shareIntent, getString(R.string.share_it)));
		}
	}

	@Override
	public void onClick(View v) {
		if(v == closeButton) {
			finish();
		} else if(v == deleteButton) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(R.string.delete_photos_warning);
			dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// After deleting, the adapter is notified and also set on the grid again, and
					// the action bar is hidden.
					photoAdapter.deleteSelected();
					photoAdapter.notifyDataSetChanged();
					galleryGrid.setAdapter(photoAdapter);
					
					hideActions();
				}
			});
			
			dialog.setNegativeButton(R.string.cancelar, null);		
			
			dialog.show();
		} else if(v == facebookButton) {
			shareToApp("com.facebook.katana", "Facebook");
		} else if(v == twitterButton) {
			shareToApp("com.twitter.android", "Twitter");
		} else if(v == instagramButton) {
			shareToApp("com.instagram.android", "Instagram");
		} else if(v == shareAllButton) {
			sharePhotos();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gallery_layout);

		actionLayout = (LinearLayout) findViewById(R.id.actionLayout);		
		shareLayout = (LinearLayout) findViewById(R.id.shareLayout);
		
		closeButton = (ImageView) findViewById(R.id.btnClose);			
		closeButton.setOnClickListener(this);
		
		deleteButton = (ImageButton) findViewById(R.id.delete);
		deleteButton.setOnClickListener(this);
		
		facebookButton = (ImageView) findViewById(R.id.facebook);	
		facebookButton.setOnClickListener(this);
		
		twitterButton = (ImageView) findViewById(R.id.twitter);
		twitterButton.setOnClickListener(this);
		
		instagramButton = (ImageView) findViewById(R.id.instagram);
		instagramButton.setOnClickListener(this);
		
		shareAllButton = (ImageView) findViewById(R.id.share);
		shareAllButton.setOnClickListener(this);

		galleryGrid = (GridView) findViewById(R.id.gridGallery);
		galleryGrid.setFastScrollEnabled(true);
		
		// photos is final so the item click listener can hand the same list and the tapped
		// position to PhotoViewerDialog.
		final List<File> photos = PhotoStorage.loadPhotos(this);
		photoAdapter = new PhotoAdapter(this, photos);
		
		// Pauses loading in the shared image loader while the grid scrolls or flings, as both
		// flags are true.
		PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoaderProvider.get(this), true, true);
		galleryGrid.setOnScrollListener(listener);

		galleryGrid.setAdapter(photoAdapter);
		
		// A long press always enters selection mode and toggles the pressed item. Returning true
		// consumes the event, so the item click does not also fire.
		galleryGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

		    @Override
		    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {		    	
		    	photoAdapter.setSelectionMode(true);		    	
		    	photoAdapter.toggleSelection(view, position);
		    	
		    	if(photoAdapter.hasSelection()) {
		    		showActions();
		    	} else {
		    		hideActions();
		    	}

		        return true;
		    }
		});
		
		// Outside selection mode a tap opens the viewer at that position. Inside it, taps only
		// toggle selection, and the action bar follows hasSelection.
		galleryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(photoAdapter.isSelectionMode()) {
					photoAdapter.toggleSelection(view, position);
					
					if(photoAdapter.hasSelection()) {
			    		showActions();
			    	} else {
			    		hideActions();
			    	}
				} else {
					PhotoViewerDialog dialog = new PhotoViewerDialog(PhotosActivity.this, photos, position);
					dialog.show();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Releases the adapter, then the loader obtained from ImageLoaderProvider in onCreate.
		photoAdapter.release();
		ImageLoaderProvider.release();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		try
		{
			// Analytics sessions open here and close in onStop, matching the visible period of the
			// screen.
			Analytics.getInstance().startSession();
		}
		catch (Throwable e)
		{
			Log.e("PhotosActivity", e.toString());
		}
	}

	@Override
	protected void onStop() {
		try
		{
			Analytics.getInstance().stopSession();
		}
		catch (Throwable e)
		{
			Log.e("PhotosActivity", e.toString());
		}
		super.onStop();
	}
}
