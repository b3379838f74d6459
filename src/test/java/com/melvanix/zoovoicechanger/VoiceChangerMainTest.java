/*
 * Runs VoiceChangerMain end to end under Robolectric. A scripted microphone feeds every
 * AudioRecord, and the tests press buttons, dialog buttons and menu items, then inspect files in
 * the ZooVoiceChanger folder, the bytes written to shadowed AudioTracks, toasts, backgrounds and
 * started intents. The microphone's semaphore paces the activity's background threads, since each
 * released permit lets one read deliver a buffer. waitFor then polls until a file length or a
 * played count shows that the thread has caught up. The helpers chain the usual steps: record,
 * then play to produce .output.wav, then share or open the navigator.
 */
package com.melvanix.zoovoicechanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VoiceChangerMainTest {

	/** The microphone: each permit lets one read through, a square wave of +-level. */
	static class Mic implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * There are no permits at first, so no read returns data until a test releases one. After
		 * 5 s without a permit the read returns ERROR_INVALID_OPERATION instead of blocking for
		 * good.
		 */
		final Semaphore frames = new Semaphore(0);
		/**
		 * Marked volatile because the test thread sets it while the reading thread uses it.
		 */
		volatile short level = 10000;

		@Override
		public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
			try {
				if (!frames.tryAcquire(5, TimeUnit.SECONDS))
					return AudioRecord.ERROR_INVALID_OPERATION;
			} catch (InterruptedException e) {
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
			for (int i = 0; i < size / 2; i++) {
				// Alternates +level and -level, low byte first: 10000 is written as 0x10 0x27 and
				// -10000 as 0xF0 0xD8.
				short s = (short) (i % 2 == 0 ? level : -level);
				buffer[offset + 2 * i] = (byte) s;
				buffer[offset + 2 * i + 1] = (byte) (s >> 8);
			}
			return size;
		}
	}

	Mic mic = new Mic();
	ActivityController<VoiceChangerMain> controller;
	VoiceChangerMain main;
	File dir;

	@Before
	public void setUp() {
		// Set before the activity is built, so any AudioRecord the activity makes reads from this
		// microphone.
		ShadowAudioRecord.setSource(mic);
		controller = Robolectric.buildActivity(VoiceChangerMain.class).setup();
		main = controller.get();
		dir = new File(Environment.getExternalStorageDirectory(), "ZooVoiceChanger");
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for up to 1000 tries, about 10 s, then asserts, so a thread that never
		// catches up fails the test instead of hanging it.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Records the given number of microphone buffers, 4000 bytes each at 8000 Hz. */
	File record(int buffers) throws InterruptedException {
		return record(buffers, 4000);
	}

	File record(int buffers, int bufferBytes) throws InterruptedException {
		main.findViewById(R.id.btn_rec).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Recording...", shadowOf(dialog).getTitle());
		File raw = new File(dir, ".record_temp.raw");
		mic.frames.release(buffers);
		// For example, 3 buffers of 4000 bytes must reach the file as 12000 bytes before stop is
		// pressed, so the recording holds every released buffer.
		waitFor(() -> raw.length() == buffers * bufferBytes);
		dialog.findViewById(R.id.stop).performClick();
		assertFalse(dialog.isShowing());
		return raw;
	}

	/**
	 * The fourteen animal buttons, in the same order as the pictures they show.
	 */
	static final int[] ANIMALS = {R.id.btn_fx1, R.id.btn_fx2, R.id.btn_fx3, R.id.btn_fx4, R.id.btn_fx5, R.id.btn_fx6,
			R.id.btn_fx7, R.id.btn_fx8, R.id.btn_fx9, R.id.btn_fx10, R.id.btn_fx11, R.id.btn_fx12, R.id.btn_fx13, R.id.btn_fx14};

	@Test
	public void startShowsMainScreen() {
		for (int id : ANIMALS)
			assertTrue(main.findViewById(id) instanceof ImageButton);
		for (int id : new int[] {R.id.btn_rec, R.id.btn_play, R.id.btn_realtime, R.id.btn_parrot, R.id.btn_share, R.id.btn_preferences})
			assertTrue(main.findViewById(id).isEnabled());
		assertTrue(main.findViewById(R.id.fx_imageView) instanceof ImageView);
		assertEquals(R.drawable.hut, background(R.id.linearLayout_imageView));
		assertEquals(R.drawable.cat_200, background(R.id.fx_imageView));
		SharedPreferences prefs = main.getSharedPreferences("MyPref", Activity.MODE_PRIVATE);
		// Starting the activity clears the first-run flag.
		assertFalse(prefs.getBoolean("First Time Ever", true));
		// At start the rate is 8000 Hz, the first of the rates that are later offered to the
		// settings screen.
		assertEquals(8000, VoiceChangerMain.sampleRate);
	}

	@Test
	public void animalButtonsShowTheirPictures() {
		int[] pictures = {R.drawable.cat_200, R.drawable.cock_200, R.drawable.cow_200, R.drawable.dog_200,
				R.drawable.elephant_200, R.drawable.goat_200, R.drawable.horse_200, R.drawable.monkey_200,
				R.drawable.pig_200, R.drawable.wolf_200, R.drawable.duck_200, R.drawable.lion_200,
				R.drawable.donkey_200, R.drawable.frog_200};
		// Going from last to first makes every click change the picture, since the screen opens on
		// the first animal's picture.
		for (int i = ANIMALS.length - 1; i >= 0; i--) {
			main.findViewById(ANIMALS[i]).performClick();
			assertEquals(pictures[i], background(R.id.fx_imageView));
		}
	}

	@Test
	public void recordWritesMicrophoneToRawFile() throws Exception {
		File raw = record(3);
		byte[] bytes = Files.readAllBytes(raw.toPath());
		// +10000, -10000 as 16-bit little-endian samples
		assertArrayEquals(new byte[] {0x10, 0x27, (byte) 0xF0, (byte) 0xD8}, Arrays.copyOf(bytes, 4));
		assertTrue(main.findViewById(R.id.btn_play).isEnabled());
		assertTrue(main.findViewById(R.id.btn_realtime).isEnabled());
	}

	/** Plays the recording: waits for processing, then for the player's completion. */
	File play() throws InterruptedException {
		// A reported duration of 1000 ms lets the shadow player finish within the 2 s of looper
		// time idled below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		main.findViewById(R.id.btn_play).performClick();
		assertFalse(main.findViewById(R.id.btn_rec).isEnabled());
		Dialog progress = ShadowDialog.getLatestDialog();
		// Idling inside the poll lets the dismiss posted by the processing thread run on the main
		// looper.
		waitFor(() -> { idle(); return !progress.isShowing(); });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return new File(dir, ".output.wav");
	}

	static short sample(byte[] bytes, int index) {
		return (short) ((bytes[2 * index] & 0xff) | (bytes[2 * index + 1] << 8));
	}

	@Test
	public void playProcessesRecordingWithChosenAnimal() throws Exception {
		// btn_fx4 is the dog, whose raw clip is read below.
		main.findViewById(R.id.btn_fx4).performClick();
		record(4);
		byte[] out = Files.readAllBytes(play().toPath());
		assertTrue(main.findViewById(R.id.btn_rec).isEnabled());
		ByteBuffer header = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(out, 0, 4));
		// 4 buffers of 4000 bytes give 16000 data bytes: 16036 in the RIFF size and 44 + 16000
		// bytes for the whole file.
		assertEquals(36 + 16000, header.getInt(4));
		assertEquals("WAVEfmt ", new String(out, 8, 8));
		assertEquals(8000, header.getInt(24));
		assertEquals(16, header.getShort(34));
		assertEquals(16000, header.getInt(40));
		assertEquals(44 + 16000, out.length);
		// The loud voice opens the gain within two frames; the third frame is the dog's clip itself.
		byte[] dog = new byte[16000];
		main.getResources().openRawResource(R.raw.dog).read(dog);
		byte[] data = Arrays.copyOfRange(out, 44, out.length);
		// The gain starts at zero, so the first output sample is silent whatever the voice.
		assertEquals(0, sample(data, 0));
		// Output samples 4000 to 5999, bytes 8000 to 11999, match the dog clip to within 1.
		for (int i = 4000; i < 6000; i++)
			assertEquals(sample(dog, i), sample(data, i), 1);
		// Another animal, even tapped twice, is processed anew rather than replaying the dog.
		main.findViewById(R.id.btn_fx1).performClick();
		main.findViewById(R.id.btn_fx1).performClick();
		assertFalse(Arrays.equals(out, Files.readAllBytes(play().toPath())));
	}

	@Test
	public void playWithoutRecordingShowsToast() {
		main.findViewById(R.id.btn_play).performClick();
		// With nothing recorded, play shows the noFileToSave toast.
		assertEquals(main.getString(R.string.noFileToSave), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSavesNamedCopyAndOpensChooser() throws Exception {
		main.findViewById(R.id.btn_share).performClick();
		// Before any recording exists, share shows noFileToShare.
		assertEquals(main.getString(R.string.noFileToShare), ShadowToast.getTextOfLatestToast());
		record(3);
		File output = play();
		// A name made only of blanks is refused with noFileNameToShare.
		share("  ");
		assertEquals(main.getString(R.string.noFileNameToShare), ShadowToast.getTextOfLatestToast());
		share("my voice");
		// The space in "my voice" becomes a hyphen in the saved name, and the saved file is a
		// byte-for-byte copy of .output.wav.
		File saved = new File(dir, "my-voice.wav");
		assertArrayEquals(Files.readAllBytes(output.toPath()), Files.readAllBytes(saved.toPath()));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("audio/wav", send.getType());
		assertEquals(saved.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	void share(String name) {
		main.findViewById(R.id.btn_share).performClick();
		// The dialog's custom view is the EditText that takes the name.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(name);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the posted save and the chooser start run before the caller checks them.
		idle();
	}

	/** What the speaker plays, one entry per AudioTrack.write. */
	final List<byte[]> played = Collections.synchronizedList(new ArrayList<byte[]>());

	void listen() {
		// The listener runs on the playing thread, which is why played is a synchronized list that
		// the test thread reads.
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.add(bytes));
	}

	static boolean silent(byte[] bytes) {
		for (byte b : bytes)
			if (b != 0)
				return false;
		return true;
	}

	/** Lets the microphone deliver the given buffers and waits until as many have been played. */
	void speak(int buffers, int level) throws InterruptedException {
		mic.level = (short) level;
		// The target is taken before the permits are released, so only buffers from this call
		// count.
		int total = played.size() + buffers;
		mic.frames.release(buffers);
		waitFor(() -> played.size() == total);
	}

	@Test
	public void liveTurnsLoudVoiceIntoAnimalUntilStopped() throws Exception {
		listen();
		View live = main.findViewById(R.id.btn_realtime);
		live.performClick();
		assertFalse(main.findViewById(R.id.btn_rec).isEnabled());
		// A second of lead-in is 8000 samples, which ends inside buffer 3 (samples 6144 to 8191),
		// so buffers 3 and 4 carry sound.
		speak(5, 10000);
		// Buffers of 2048 samples; the clip starts after a second of lead-in silence.
		assertFalse(silent(played.get(3)));
		assertFalse(silent(played.get(4)));
		speak(6, 100);
		// After six quiet buffers, buffers 9 and 10 are silent because the gain has fallen to
		// zero.
		assertTrue(silent(played.get(9)));
		assertTrue(silent(played.get(10)));
		live.performClick();
		assertTrue(main.findViewById(R.id.btn_rec).isEnabled());
		// After stopping, waits for the worker to end, then offers three more microphone buffers
		// and checks that none of them is played.
		Thread.sleep(300);
		int stopped = played.size();
		mic.frames.release(3);
		Thread.sleep(200);
		assertEquals(stopped, played.size());
	}

	int background(int id) {
		// Gives the id of the drawable resource that the background was created from.
		return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void parrotAnswersAfterSpeechThenQuiet() throws Exception {
		listen();
		View parrot = main.findViewById(R.id.btn_parrot);
		parrot.performClick();
		// 1.5 s at 8000 Hz is 5 buffers of 2048 samples: the 6th loud one means the user speaks.
		speak(8, 10000);
		idle();
		// The record button shows as pressed while speech is heard.
		assertEquals(R.drawable.btn_custom_pressed, background(R.id.btn_rec));
		for (int i = 0; i < 8; i++)
			assertTrue(silent(played.get(i)));
		speak(1, 100);
		idle();
		// One quiet buffer starts the answer: record goes back to normal and play shows as
		// pressed.
		assertEquals(R.drawable.btn_custom_normal, background(R.id.btn_rec));
		assertEquals(R.drawable.btn_custom_pressed, background(R.id.btn_play));
		assertFalse(silent(played.get(8)));
		// It answers for 3 s (11 buffers, the shortest), then falls silent again.
		speak(12, 100);
		idle();
		assertFalse(silent(played.get(17)));
		// Buffer 17 still sounds; by buffers 19 and 20 the answer is over, and play is back to
		// normal.
		assertTrue(silent(played.get(19)));
		assertTrue(silent(played.get(20)));
		assertEquals(R.drawable.btn_custom_normal, background(R.id.btn_play));
		parrot.performClick();
		assertTrue(main.findViewById(R.id.btn_rec).isEnabled());
	}

	@Test
	public void parrotThatCannotPlaySwitchesOff() {
		// Every AudioTrack.play throws IllegalStateException, so the parrot reports the rate as
		// unavailable and switches itself off.
		ShadowAudioTrack.enableIllegalStateOnPlay(true);
		main.findViewById(R.id.btn_parrot).performClick();
		assertEquals(main.getString(R.string.sampleRateNotAvailable), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_custom_normal, background(R.id.btn_parrot));
		assertTrue(main.findViewById(R.id.btn_rec).isEnabled());
	}

	@Test
	public void tappingPicturePlaysAnimalForThreeSeconds() throws Exception {
		listen();
		main.findViewById(R.id.fx_imageView).performClick();
		assertFalse(main.findViewById(R.id.btn_rec).isEnabled());
		// 46 buffers of 512 samples at 8000 Hz: 2.9 s
		waitFor(() -> { idle(); return main.findViewById(R.id.btn_rec).isEnabled(); });
		// Each write is 512 samples, so 46 writes are 46 × 512 = 23552 samples, and the last write
		// still carries sound.
		assertEquals(46, played.size());
		assertFalse(silent(played.get(45)));
	}

	void menu(int item) {
		main.findViewById(R.id.btn_preferences).performClick();
		// The preferences button opens the options menu, from which the item is picked.
		shadowOf(main).clickMenuItem(item);
		idle();
	}

	@Test
	public void settingsChosenRateIsUsedByNextRecording() throws Exception {
		menu(R.id.menu_pref);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(UserSettingAct.class.getName(), started.intent.getComponent().getClassName());
		String pkg = main.getPackageName();
		assertArrayEquals(new String[] {"8000", "16000", "32000"},
				started.intent.getStringArrayExtra(pkg + ".sampleRatesList"));
		assertTrue(started.intent.getBooleanExtra(pkg + ".isFreeVersion", false));
		ActivityController<UserSettingAct> settings = Robolectric.buildActivity(UserSettingAct.class, started.intent).setup();
		ListPreference rates = (ListPreference) settings.get().findPreference("sample_rates");
		assertEquals("8000", rates.getValue());
		rates.setValue("16000");
		// Pausing the settings screen finishes it.
		settings.pause();
		assertTrue(settings.get().isFinishing());
		// Delivers RESULT_OK for the settings request; the next recording then runs at 16000 Hz.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		// At 16000 Hz a buffer is 8000 bytes, twice the 4000 at 8000 Hz, so two buffers give 16000
		// data bytes.
		record(2, 8000);
		byte[] out = Files.readAllBytes(play().toPath());
		assertEquals(16000, ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).getInt(24));
		assertEquals(44 + 2 * 8000, out.length);
	}

	Intent clickAbout(int button) {
		menu(R.id.menu_about);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void aboutShowsVersionAndOpensRatingMoreAppsAndFeedback() {
		menu(R.id.menu_about);
		CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
		// The message is the version line followed by the about text.
		assertEquals("Version: 1.0\n" + main.getString(R.string.about_message), message.toString());
		Intent rating = clickAbout(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW, rating.getAction());
		assertEquals(main.getString(R.string.info_url_rating), rating.getDataString());
		// Positive opens the rating page, negative the more-apps page, and neutral a mail to the
		// service address.
		assertEquals(main.getString(R.string.info_url_moreapp), clickAbout(AlertDialog.BUTTON_NEGATIVE).getDataString());
		Intent mail = clickAbout(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {main.getString(R.string.service_mail)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void navigatorListsVoicesSavedThroughShare() throws Exception {
		menu(R.id.menu_navigator);
		// With no saved voice, the navigator menu item shows noFileToPlay.
		assertEquals(main.getString(R.string.noFileToPlay), ShadowToast.getTextOfLatestToast());
		record(3);
		play();
		share("one");
		share("two");
		// Takes the second share's chooser off the queue, so the next started activity is the
		// navigator.
		shadowOf(main).getNextStartedActivity();
		menu(R.id.menu_navigator);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(NavAct.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra(main.getPackageName() + ".isFreeVersion", false));
		ListView list = Robolectric.buildActivity(NavAct.class, started).setup().get().getListView();
		assertEquals(2, list.getCount());
		// Both shared names are listed, sorted, each with .wav added.
		assertEquals(Arrays.asList("one.wav", "two.wav"), Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)));
	}

	@Test
	public void freeVersionShowsBannerAndExitSavesPreferences() {
		LinearLayout bottom = (LinearLayout) main.findViewById(R.id.linearLayout_bottom);
		// The free version puts an AdView first in the bottom bar.
		assertTrue(bottom.getChildAt(0) instanceof AdView);
		main.findViewById(R.id.btn_fx3).performClick();
		SharedPreferences prefs = main.getSharedPreferences("MyPref", Activity.MODE_PRIVATE);
		prefs.edit().putInt("Theme Index", 5).commit();
		controller.pause().stop().destroy();
		// Exit stores the last voice effect, 2 for btn_fx3 as a zero-based index, and resets Theme
		// Index to 0.
		assertEquals(2, prefs.getInt("Last Voice Effect", -1));
		assertFalse(prefs.getBoolean("First Time Ever", true));
		assertEquals(0, prefs.getInt("Theme Index", -1));
		assertTrue(main.isFinishing());
	}
}
