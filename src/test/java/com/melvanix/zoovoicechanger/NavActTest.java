/*
 * Runs NavAct under Robolectric over a folder that is seeded before the activity starts. It then
 * checks the listed names, the data source handed to the player on a tap, and the delete and share
 * menu actions, which are called directly with a chosen row.
 */
package com.melvanix.zoovoicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu.ContextMenuInfo;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavActTest {

	File dir = new File(Environment.getExternalStorageDirectory(), "ZooVoiceChanger");
	NavAct nav;
	ListView list;

	@Before
	public void setUp() throws Exception {
		dir.mkdirs();
		// Two hidden files, one non-wav file and two voices given out of order, so the list has to
		// filter and sort its way down to a.wav and b.wav.
		for (String name : new String[] {"b.wav", "a.wav", ".output.wav", ".record_temp.raw", "notes.txt"})
			new File(dir, name).createNewFile();
		nav = Robolectric.setupActivity(NavAct.class);
		list = nav.getListView();
	}

	@Test
	public void listsVisibleVoicesAndPlaysTheTappedOne() {
		assertEquals(2, list.getCount());
		assertEquals("a.wav", list.getItemAtPosition(0));
		assertEquals("b.wav", list.getItemAtPosition(1));
		List<DataSource> played = new ArrayList<DataSource>();
		// Captures each data source the shadow player opens; reporting a 1000 ms duration lets
		// prepare succeed, so the tapped file is really played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		shadowOf(list).performItemClick(1);
		assertEquals(DataSource.toDataSource(new File(dir, "b.wav").getAbsolutePath()), played.get(0));
	}

	/**
	 * Builds a menu item whose menu info carries the given row, so onContextItemSelected runs as
	 * it would after a long press on that row.
	 */
	static RoboMenuItem contextItem(int id, int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	@Test
	public void longPressMenuDeletesOrSharesAVoice() {
		nav.onContextItemSelected(contextItem(R.id.delete, 0));
		// Runs the posted main-thread work before the toast is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(dir, "a.wav").exists());
		assertEquals(1, list.getCount());
		assertEquals(nav.getString(R.string.delete_done), ShadowToast.getTextOfLatestToast());
		// Once a.wav is gone, row 0 is b.wav, which is the file the shared stream must point at.
		nav.onContextItemSelected(contextItem(R.id.share, 0));
		Intent chooser = shadowOf(nav).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("audio/wav", send.getType());
		assertEquals(new File(dir, "b.wav").getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}
}
