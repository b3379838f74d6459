/*
 * Array helpers for signal processing: peak search over 16-bit samples, conversion of interleaved
 * complex pairs (real at even index, imaginary at odd) to magnitude or phase, unit phasors from
 * phases, linear-interpolation upsampling by 2 to 6, and pair-averaging downsampling by 2. The
 * methods share no state, and each writes into an output array the caller supplies and sizes.
 */
package com.melvanix.dsp;

public class DSPUtils {

//=====================================================================
//find maximum sample height
//
	public short getMaxValue(short buffer[]) {
		// An empty buffer throws here, since element 0 is read before the loop.
		short max = buffer[0];
		for (int s = 1; s < buffer.length; s++)
			if (buffer[s] > max) {
				max = buffer[s];
			}
		return max;
	}

//=====================================================================
//get max absolute value!!
//
	public short getMaxAbsValue(short buffer[]) {
		// Math.abs widens the short to int, so -32768 gives 32768, which Math.min clamps to 32767;
		// without the clamp the cast would wrap it back to -32768.
		short max = (short) Math.min(Math.abs(buffer[0]), Short.MAX_VALUE);
		for (int s = 1; s < buffer.length; s++) {
			if (Math.abs(buffer[s]) > max) {
				max = (short) Math.min(Math.abs(buffer[s]), Short.MAX_VALUE);
			}
		}
		return max;
	}

//=============================================
//Abs
//
	public void Abs(float[] in, float[] out, int len) {
		for (int i = 0; i < len; i++) {
			// Output i is the magnitude of the pair in[2i], in[2i+1], so in must hold 2*len
			// values; e.g. 3 and 4 give 5.
			out[i] = (float) Math.sqrt(in[(i * 2 + 0)] * in[(i * 2 + 0)]
					+ in[(i * 2 + 1)] * in[(i * 2 + 1)]);
		}
	}

//=============================================
//Phase
//
	public void Phase(float[] in, float[] out, int len) {
		for (int i = 0; i < len; i++) {
			// atan2 of imag and real keeps the quadrant, within -π..π.
			out[i] = (float) Math.atan2(in[(i * 2 + 1)], in[(i * 2 + 0)]);
		}
	}

//=============================================
//Exp
//
	public void ExpJ(float[] in, float[] out, int sign, int len) {
		for (int i = 0; i < len; i++) {
			// Writes cos + sign*j*sin as an interleaved pair, so out needs 2*len slots; sign -1
			// gives the conjugate.
			out[(i * 2 + 0)] = (float) Math.cos(in[i]);
			out[(i * 2 + 1)] = (float) (sign * Math.sin(in[i]));
		}
	}

//====================================================================
// UpSample2
// 
	public void UpSample2(float[] in, float[] out, int len) {
		for (int i = 0; i < len; i++) {
			// Reads in[i+1] even for the last i, so in needs len+1 values.
			out[(i * 2 + 0)] = in[i];
			out[(i * 2 + 1)] = (0.5f * in[i] + 0.5f * in[i + 1]);
		}
	}

//====================================================================
// UpSample3
// 
	public void UpSample3(float[] in, float[] out, int len) {
		for (int i = 0; i < len; i++) {
			out[(i * 3 + 0)] = in[i];
			out[(i * 3 + 1)] = (0.66f * in[i] + 0.33f * in[i + 1]);
			out[(i * 3 + 2)] = (0.33f * in[i] + 0.66f * in[i + 1]);
		}
	}

//====================================================================
// UpSample4
// 
	public void UpSample4(float[] in, float[] out, int len) {
		for (int i = 0; i < len; i++) {
			out[(i * 4 + 0)] = in[i];
			// With in[i]=0 and in[i+1]=4 the outputs are 0, 1, 2, 3; the value 4 is written by the
			// next i.
			out[(i * 4 + 1)] = (0.75f * in[i] + 0.25f * in[i + 1]);
			out[(i * 4 + 2)] = (0.5f * in[i] + 0.5f * in[i + 1]);
			out[(i * 4 + 3)] = (0.25f * in[i] + 0.75f * in[i + 1]);
		}
	}

//====================================================================
// UpSample5
// 
	public void UpSample5(float[] in, float[] out, int len) {
		for (int i = 0; i < len; i++) {
			out[(i * 5 + 0)] = in[i];
			out[(i * 5 + 1)] = (0.8f * in[i] + 0.2f * in[i + 1]);
			out[(i * 5 + 2)] = (0.6f * in[i] + 0.4f * in[i + 1]);
			out[(i * 5 + 3)] = (0.4f * in[i] + 0.6f * in[i + 1]);
			out[(i * 5 + 4)] = (0.2f * in[i] + 0.8f * in[i + 1]);
		}
	}

//====================================================================
// UpSample6
// 
	public void UpSample6(float[] in, float[] out, int len) {
		for (int i = 0; i < len; i++) {
			out[(i * 6 + 0)] = in[i];
			out[(i * 6 + 1)] = (0.83f * in[i] + 0.16f * in[i + 1]);
			out[(i * 6 + 2)] = (0.66f * in[i] + 0.33f * in[i + 1]);
			out[(i * 6 + 3)] = (0.5f * in[i] + 0.5f * in[i + 1]);
			out[(i * 6 + 4)] = (0.33f * in[i] + 0.66f * in[i + 1]);
			out[(i * 6 + 5)] = (0.16f * in[i] + 0.83f * in[i + 1]);
		}
	}

//====================================================================
// DownSample2
// 
	public void DownSample2(float[] in, float[] out, int len) {
		for (int i=0; i<len; i++) {
			// Averages adjacent pairs, halving the rate; in needs 2*len values, e.g. 2 and 6 give
			// 4.
			out[i] = 0.5f*(in[2*i]+in[2*i + 1]);
		}
	}

}
