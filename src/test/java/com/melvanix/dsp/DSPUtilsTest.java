/*
 * Pins DSPUtils by example: upsampling fills in even steps between neighbouring inputs, the plain
 * maximum is signed, the absolute maximum of Short.MIN_VALUE comes out as Short.MAX_VALUE, and
 * phase keeps the quadrant of a negative real part.
 */
package com.melvanix.dsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DSPUtilsTest {

	DSPUtils dsp = new DSPUtils();

	@Test
	public void upSamplingInterpolatesBetweenNeighbours() {
		float[] out = new float[4];
		// With len 2, three inputs give four outputs; the third input only serves as the right
		// neighbour of the second.
		dsp.UpSample2(new float[] {0, 2, 4}, out, 2);
		assertArrayEquals(new float[] {0, 1, 2, 3}, out, 0);
		out = new float[8];
		dsp.UpSample4(new float[] {0, 4, 8}, out, 2);
		assertArrayEquals(new float[] {0, 1, 2, 3, 4, 5, 6, 7}, out, 0);
	}

	@Test
	public void maxValueIsTheHighestSignedSample() {
		assertEquals(3, dsp.getMaxValue(new short[] {-20000, 3, 2}));
	}

	@Test
	public void clippedSampleGivesTheHighestAbsoluteValue() {
		assertEquals(Short.MAX_VALUE, dsp.getMaxAbsValue(new short[] {100, Short.MIN_VALUE}));
	}

	@Test
	public void phaseKeepsTheQuadrantOfNegativeRealParts() {
		float[] phase = new float[1];
		dsp.Phase(new float[] {-1, 1}, phase, 1);
		assertEquals(3 * Math.PI / 4, phase[0], 1e-6);
	}
}
