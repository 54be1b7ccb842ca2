/*
 * Shows the device's audio files as a single-choice list and returns the tapped one's path and
 * display name to the caller. The list is filled only after external storage read permission is
 * granted, either at once in onCreate or after the permission request returns. Each load rebuilds
 * both parallel lists from a fresh media store query and re-checks the caller's current selection.
 */
package com.brisavio.alarm.lib.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's audio files with the one in extra "selectedPath" checked. A tap returns
 * RESULT_OK with "firedSoundPath" and "filename".
 */
public class AudioListActivity extends Activity
{
	/**
	 * Kept parallel to names: index i of paths and index i of names come from the same media store
	 * row.
	 */
	private final List<String>	paths	= new ArrayList<String>();
	private final List<String>	names	= new ArrayList<String>();
	private ListView			list;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The adapter is built from names, so the clicked position indexes both lists.
				setResult(RESULT_OK, new Intent().putExtra("firedSoundPath", paths.get(position)).putExtra("filename",
						names.get(position)));
				finish();
			}
		});
		setContentView(list);
		// Without the permission the query waits for onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			loadAudio();
		else
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Runs for any request code and any grant result.
		loadAudio();
	}

	private void loadAudio()
	{
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME }, null, null,
				MediaStore.Audio.Media.DISPLAY_NAME);
		// Cleared first so that a second load does not append duplicates.
		paths.clear();
		names.clear();
		// A null cursor leaves both lists empty, so the screen shows an empty list.
		while (cursor != null && cursor.moveToNext())
		{
			paths.add(cursor.getString(0));
			names.add(cursor.getString(1));
		}
		if (cursor != null)
			cursor.close();
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		// With no "selectedPath" extra, or a path not among the results, indexOf gives -1 and
		// nothing is checked.
		int selected = paths.indexOf(getIntent().getStringExtra("selectedPath"));
		if (selected >= 0)
			list.setItemChecked(selected, true);
	}
}
