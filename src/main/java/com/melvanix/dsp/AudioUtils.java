package com.melvanix.dsp;

import java.io.IOException;
import java.io.OutputStream;

public class AudioUtils {

//=====================================================================
//16-bit little-endian PCM bytes to short samples
//
	public void ByteToShort(byte[] in, short[] out, int len) {
		for (int i = 0; i < len; i++) {
			out[i] = (short) ((in[2 * i] & 0xff) | (in[2 * i + 1] << 8));
		}
	}

//=====================================================================
//16-bit little-endian PCM bytes to float samples, kept in the short range
//
	public void ByteToFloat(byte[] in, float[] out, int len) {
		for (int i = 0; i < len; i++) {
			out[i] = (short) ((in[2 * i] & 0xff) | (in[2 * i + 1] << 8));
		}
	}

//=====================================================================
//float samples to 16-bit little-endian PCM bytes, clipped to the short range
//
	public void FloatToByte(byte[] out, float[] in, int len) {
		for (int i = 0; i < len; i++) {
			int s = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, in[i]));
			out[2 * i] = (byte) s;
			out[2 * i + 1] = (byte) (s >> 8);
		}
	}

//=====================================================================
//short samples to 16-bit little-endian PCM bytes
//
	public void ShortToByte(byte[] out, short[] in, int len) {
		for (int i = 0; i < len; i++) {
			out[2 * i] = (byte) in[i];
			out[2 * i + 1] = (byte) (in[i] >> 8);
		}
	}

//=====================================================================
//44-byte RIFF/WAVE PCM header for totalAudioLen bytes of data
//
	public void WriteWaveFileHeader(OutputStream out, int totalAudioLen, int sampleRate, int bitsPerSample, int channels) throws IOException {
		int blockAlign = channels * bitsPerSample / 8;
		byte[] header = new byte[44];
		putString(header, 0, "RIFF");
		putInt(header, 4, totalAudioLen + 36);
		putString(header, 8, "WAVE");
		putString(header, 12, "fmt ");
		putInt(header, 16, 16);						//fmt chunk size
		header[20] = 1;								//PCM
		header[22] = (byte) channels;
		putInt(header, 24, sampleRate);
		putInt(header, 28, sampleRate * blockAlign);	//byte rate
		header[32] = (byte) blockAlign;
		header[34] = (byte) bitsPerSample;
		putString(header, 36, "data");
		putInt(header, 40, totalAudioLen);
		out.write(header, 0, 44);
	}

	private void putString(byte[] header, int offset, String s) {
		for (int i = 0; i < 4; i++) {
			header[offset + i] = (byte) s.charAt(i);
		}
	}

	private void putInt(byte[] header, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			header[offset + i] = (byte) (value >> (8 * i));
		}
	}

}
