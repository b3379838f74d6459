/*
 * Shows the .wav recordings of one external-storage folder as a list, plays the entry that is
 * tapped and handles the long-press menu. onCreate fixes the folder, binds an ArrayAdapter to the
 * voices list and fills it through updateList. Each later change refills that same list and
 * notifies the adapter, so positions from taps and menus index the sorted names on screen. A
 * single MediaPlayer is held in mPlayer; stopPlaying releases it before each new tap and in
 * onStop.
 */
package com.melvanix.zoovoicechanger;

import android.app.ListActivity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the voices saved in the ZooVoiceChanger folder: a tap plays one, a long press deletes or
 * shares it.
 */
public class NavAct extends ListActivity {

	private static final String AUDIO_RECORDER_FOLDER = "ZooVoiceChanger";
	private File dir = null;
	/**
	 * The adapter wraps this very list, so updateList clears and refills it in place and never
	 * replaces it.
	 */
	private ArrayList<String> voices = new ArrayList<String>();
	private MediaPlayer mPlayer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigator);
		dir = new File(Environment.getExternalStorageDirectory().getPath(), AUDIO_RECORDER_FOLDER);
		setListAdapter(new ArrayAdapter<String>(this, R.layout.row, R.id.rowtext, voices));
		registerForContextMenu(getListView());
		updateList();
	}

	// Hidden files, such as the working .output.wav, are left out.
	private void updateList() {
		voices.clear();
		String[] names = dir.list();
		// File.list returns null when the folder is missing or unreadable, and the list then stays
		// empty.
		if (names != null) {
			for (String name : names) {
				if (!name.startsWith(".") && name.endsWith(".wav"))
					voices.add(name);
			}
			Collections.sort(voices);
		}
		((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Releases the previous player first, so a second tap stops the first voice instead of
		// mixing the two.
		stopPlaying();
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(new File(dir, voices.get(position)).getAbsolutePath());
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			// A file that cannot be opened or prepared leaves no player behind and plays nothing.
			stopPlaying();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.menu_list, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		File file = new File(dir, voices.get(info.position));
		if (item.getItemId() == R.id.delete) {
			file.delete();
			// Rereading the folder after the delete makes the list show what is on disk, so rows
			// below the deleted one move up by one.
			updateList();
			Toast.makeText(getApplicationContext(), R.string.delete_done, Toast.LENGTH_SHORT).show();
			return true;
		}
		if (item.getItemId() == R.id.share) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("audio/wav");
			i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
			startActivity(Intent.createChooser(i, getString(R.string.menu_share)));
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onStop() {
		stopPlaying();
		super.onStop();
	}

	private void stopPlaying() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
}
