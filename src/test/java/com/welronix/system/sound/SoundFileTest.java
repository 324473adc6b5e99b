/*
 * Decodes an Ogg sound to 16-bit PCM and checks its sample rate, channel count and frame count,
 * and the RMS level of the decoded samples. It also checks that seeking back decodes
 * byte-identical frames.
 */
package com.welronix.system.sound;

import static org.junit.Assert.*;

import com.welronix.host.Host;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundFileTest {
	@Test
	public void oggIsDecodedToThePcmTheFileHolds() throws Exception {
		Host.start();
		// sounds/x1.ogg (soxi): 1 channel, 22050 Hz, 3307 samples, RMS amplitude 0.287.
		SoundFile file = new SoundFile("x1.ogg");
		assertEquals(22050, file.getSampleRate());
		assertEquals(1, file.getChannelCount());
		assertEquals(3307, file.getDuration());

		// Holds 4000 mono 16-bit frames, more than the file's 3307, so readFrames stops short and
		// returns the real count.
		byte[] pcm = new byte[4000 * 2];
		assertEquals(3307, file.readFrames(pcm, 0, 4000));
		assertEquals(3307, file.tell());
		double sum = 0;
		for (int i = 0; i < 3307; i++) {
			// Little-endian 16-bit: the low byte is masked to unsigned, and the high byte keeps
			// its sign when shifted. The result is cast to short and scaled to -1..1.
			double sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)) / 32768.0;
			sum += sample * sample;
		}
		assertEquals(0.287, Math.sqrt(sum / 3307), 0.01);

		// Seeking back decodes the same frames again.
		file.seek(1000);
		byte[] again = new byte[500 * 2];
		assertEquals(500, file.readFrames(again, 0, 500));
		// Mono 16-bit frames are 2 bytes each, so frame 1000 starts at byte 2000, and 500 frames
		// end at byte 3000.
		assertArrayEquals(Arrays.copyOfRange(pcm, 2000, 3000), again);
		file.close();
	}
}
