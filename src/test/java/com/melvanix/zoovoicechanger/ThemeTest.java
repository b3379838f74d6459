/*
 * Drives Theme frame by frame with constant-level input and compares its output with the raw cat
 * clip decoded here, so every expectation is a clip sample times a gain. The tests cover the gain
 * ramp for loud and quiet input, upsampling of the clip to 16000 and 32000 Hz, the silent lead-in
 * of live mode, and the parrot's states, which getStatus reports as 0, 1 and 2.
 */
package com.melvanix.zoovoicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.view.LayoutInflater;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

	Context context = RuntimeEnvironment.getApplication();

	/**
	 * Decodes the whole raw resource as 16-bit little-endian samples, the same reference that the
	 * output is compared against.
	 */
	short[] clip() throws IOException {
		InputStream in = context.getResources().openRawResource(R.raw.cat);
		byte[] bytes = new byte[in.available()];
		in.read(bytes);
		short[] samples = new short[bytes.length / 2];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
		return samples;
	}

	Theme theme(int sampleRate) throws IOException {
		Theme theme = new Theme("ThCat", R.raw.cat, sampleRate, R.drawable.cat_200);
		theme.Init(context, sampleRate);
		return theme;
	}

	static float[] level(int size, float value) {
		float[] frame = new float[size];
		Arrays.fill(frame, value);
		return frame;
	}

	@Test
	public void gainRisesWithLoudInputAndFallsWithQuiet() throws IOException {
		short[] clip = clip();
		Theme theme = theme(8000);
		float[] out = new float[1000];
		// 100 ms windows of 800 samples and a 200-sample tail: two gain steps of 0.2 a frame.
		theme.ProcessFbF(level(1000, 5000), out, 1000, 8000, 0.5f);
		assertEquals(0, out[0], 0);
		// The gain climbs linearly inside each 800-sample window: it is 0.1 halfway through the
		// first window and 0.2 at its end.
		assertEquals(0.1f * clip[400], out[400], 1);
		assertEquals(0.2f * clip[800], out[800], 1);
		theme.ProcessFbF(level(1000, 5000), out, 1000, 8000, 0.5f);
		theme.ProcessFbF(level(1000, 5000), out, 1000, 8000, 0.5f);
		theme.ProcessFbF(level(1000, -5000), out, 1000, 8000, 0.5f);
		// After three loud frames the fourth, even at -5000, plays the clip at full level from
		// clip[3000], so each call moves the clip on by the frame length.
		for (int i = 0; i < 1000; i++)
			assertEquals(clip[3000 + i], out[i], 1);
		// A peak at the threshold itself counts as quiet.
		for (int k = 0; k < 3; k++)
			theme.ProcessFbF(level(1000, 0x0CCC), out, 1000, 8000, 0.5f);
		assertNotEquals(0, out[100], 0);
		theme.ProcessFbF(level(1000, 0x0CCC), out, 1000, 8000, 0.5f);
		// By the fourth quiet frame the gain has reached zero at sample 100, and the frame is
		// still silent at its last sample.
		assertEquals(0, out[100], 0);
		assertEquals(0, out[999], 0);
	}

	@Test
	public void clipIsUpSampledToTheRecordingRate() throws IOException {
		short[] clip = clip();
		float[] out = new float[1000];
		Theme wide = theme(16000);
		// Starting cnt at 1 makes the first frame come out at full level, so samples can be
		// compared one to one.
		wide.cnt = 1f;
		wide.ProcessFbF(level(1000, 5000), out, 1000, 16000, 0.5f);
		assertEquals(clip[0], out[0], 1);
		// At 16000 Hz each clip sample spans two outputs, the odd ones lying halfway between
		// neighbours, so 1000 outputs use 500 clip samples and the next call starts at clip[500].
		assertEquals(0.5f * clip[0] + 0.5f * clip[1], out[1], 1);
		assertEquals(0.5f * clip[499] + 0.5f * clip[500], out[999], 1);
		wide.ProcessFbF(level(1000, 5000), out, 1000, 16000, 0.5f);
		assertEquals(clip[500], out[0], 1);
		Theme high = theme(32000);
		high.cnt = 1f;
		high.ProcessFbF(level(1000, 5000), out, 1000, 32000, 0.5f);
		// At 32000 Hz the factor is 4: out[4] is clip[1], and out[6] lies halfway between clip[1]
		// and clip[2].
		assertEquals(clip[1], out[4], 1);
		assertEquals(0.5f * clip[1] + 0.5f * clip[2], out[6], 1);
		Theme other = theme(44100);
		other.cnt = 1f;
		other.ProcessFbF(level(1000, 5000), out, 1000, 44100, 0.5f);
		// 44100 Hz is not 8000 times 1, 2 or 4, and here the output stays silent.
		assertEquals(0, out[500], 0);
	}

	@Test
	public void liveClipStartsAfterOneSecondOfSilence() throws IOException {
		short[] clip = clip();
		Theme theme = new Theme("ThCat", R.raw.cat, 8000, R.drawable.cat_200);
		theme.InitRT(context, 8000);
		theme.cnt = 1f;
		float[] out = new float[3000];
		theme.ProcessFbF(level(3000, 5000), out, 3000, 8000, 0.5f);
		assertEquals(0, out[2999], 0);
		theme.ProcessFbF(level(3000, 5000), out, 3000, 8000, 0.5f);
		assertEquals(0, out[999], 0);
		// out[1001] being clip[1] puts clip[0] at out[1000], so the clip first sounds 4000 samples
		// into the stream.
		assertEquals(clip[1], out[1001], 1);
	}

	/** Speaks for the given frames of 100 ms, then counts the frames that the parrot answers. */
	static int answerFrames(Theme theme, int loudFrames) {
		float[] out = new float[800];
		for (int k = 0; k < loudFrames; k++) {
			// Analysis updates the state before processing writes the frame; while the speech goes
			// on, the parrot stays silent.
			theme.AnalyzeParrot(level(800, 2000), out, 800, 8000, 0.5f);
			theme.ProcessParrot(level(800, 2000), out, 800, 8000, 0.5f);
			assertEquals(0, out[1], 0);
		}
		int frames = 0;
		do {
			theme.AnalyzeParrot(level(800, 0x0666), out, 800, 8000, 0.5f);
			theme.ProcessParrot(level(800, 0x0666), out, 800, 8000, 0.5f);
			frames++;
		} while (theme.getStatus() == 2);
		assertEquals(0, out[1], 0);
		// The frame in which the answer ends is not counted.
		return frames - 1;
	}

	@Test
	public void parrotWaitsForSpeechThenAnswersThreeToSevenSeconds() throws IOException {
		Theme theme = theme(8000);
		float[] out = new float[800];
		// 1.5 s is 15 frames: the 16th loud one means the user speaks.
		for (int k = 0; k < 15; k++)
			theme.AnalyzeParrot(level(800, 2000), out, 800, 8000, 0.5f);
		assertEquals(0, theme.getStatus());
		theme.AnalyzeParrot(level(800, 2000), out, 800, 8000, 0.5f);
		// The state is 0 while waiting and 1 once speech is heard; it becomes 2 as soon as a quiet
		// frame follows and the answer begins.
		assertEquals(1, theme.getStatus());
		theme.AnalyzeParrot(level(800, 0), out, 800, 8000, 0.5f);
		assertEquals(2, theme.getStatus());
		theme.ProcessParrot(level(800, 0), out, 800, 8000, 0.5f);
		assertNotEquals(0, out[1], 0);
		// A short speech still gets 3 s, a long one is cut at 7 s.
		assertEquals(30, answerFrames(theme(8000), 16));
		// 16 loud frames, 1.6 s of speech, still get 30 answer frames, while 100 frames, 10 s of
		// speech, are cut to 70.
		assertEquals(70, answerFrames(theme(8000), 100));
	}

	@Test
	public void themedButtonInflatesFromALayout() throws ClassNotFoundException {
		// Inflation calls the two-argument constructor with an AttributeSet, so this passes only
		// if ThBtn has that constructor.
		assertEquals(ThBtn.class, LayoutInflater.from(context)
				.createView(context, ThBtn.class.getName(), null, Robolectric.buildAttributeSet().build()).getClass());
	}
}
