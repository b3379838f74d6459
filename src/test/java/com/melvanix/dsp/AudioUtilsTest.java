/*
 * Checks AudioUtils both ways against one fixed set of four little-endian 16-bit samples, and
 * checks the 44-byte WAVE header field by field through a little-endian ByteBuffer.
 */
package com.melvanix.dsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioUtilsTest {

	AudioUtils utils = new AudioUtils();
	byte[] pcm = {0x10, 0x27, (byte) 0xF0, (byte) 0xD8, (byte) 0xFF, 0x7F, 0x00, (byte) 0x80};

	@Test
	public void convertsLittleEndianPcmKeepingTheShortRange() {
		short[] shorts = new short[4];
		utils.ByteToShort(pcm, shorts, 4);
		assertArrayEquals(new short[] {10000, -10000, 32767, -32768}, shorts);
		float[] floats = new float[4];
		utils.ByteToFloat(pcm, floats, 4);
		assertArrayEquals(new float[] {10000, -10000, 32767, -32768}, floats, 0);
		byte[] back = new byte[8];
		utils.ShortToByte(back, shorts, 4);
		assertArrayEquals(pcm, back);
		// FloatToByte clamps and then truncates: 10000.9 becomes 10000, 40000 becomes 32767 and
		// -40000 becomes -32768, which gives the same bytes back.
		utils.FloatToByte(back, new float[] {10000.9f, -10000, 40000, -40000}, 4);
		assertArrayEquals(pcm, back);
	}

	@Test
	public void writesRiffWaveHeader() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// For 16000 data bytes of mono 16-bit audio at 16000 Hz, block align is 1 * 16 / 8 = 2,
		// byte rate is 16000 * 2 = 32000 and the RIFF size is 16000 + 36 = 16036.
		utils.WriteWaveFileHeader(out, 16000, 16000, 16, 1);
		byte[] header = out.toByteArray();
		ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(44, header.length);
		assertEquals("RIFF", new String(header, 0, 4));
		assertEquals(16036, fields.getInt(4));
		assertEquals("WAVEfmt ", new String(header, 8, 8));
		assertEquals(16, fields.getInt(16));
		assertEquals(1, fields.getShort(20));
		assertEquals(1, fields.getShort(22));
		assertEquals(16000, fields.getInt(24));
		assertEquals(32000, fields.getInt(28));
		assertEquals(2, fields.getShort(32));
		assertEquals(16, fields.getShort(34));
		assertEquals("data", new String(header, 36, 4));
		assertEquals(16000, fields.getInt(40));
	}
}
