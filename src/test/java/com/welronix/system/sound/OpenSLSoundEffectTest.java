package com.welronix.system.sound;

import static org.junit.Assert.*;

import com.welronix.host.Host;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenSLSoundEffectTest {
	private static boolean within(double seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				return false;
			}
			Thread.sleep(5);
		}
		return true;
	}

	@Test
	public void soundEffectHasItsFileLengthAndPlaysPausesAndStops() throws Exception {
		Host.start();
		// menu_music.ogg holds 44100 frames at 22050 Hz: 2 seconds.
		SoundEffect music = SoundEffect.getSoundEffectNamed("menu_music.ogg");
		assertTrue(music instanceof OpenSLSoundEffect);
		assertEquals(2.0f, music.getDuration(), 0.001f);

		SoundEffectInstance instance = music.instantiate();
		instance.setLoop(true);
		assertFalse(instance.getPlaying());
		instance.play();
		assertTrue(instance.getPlaying());
		assertTrue(within(10, () -> instance.getCurrentTime() > 0.05f));

		instance.pause();
		assertFalse(instance.getPlaying());
		float pausedAt = instance.getCurrentTime();
		Thread.sleep(100);
		assertEquals(pausedAt, instance.getCurrentTime(), 0.001f);

		instance.play();
		assertTrue(instance.getPlaying());
		assertTrue(instance.getCurrentTime() >= pausedAt);

		instance.stop();
		assertFalse(instance.getPlaying());
		assertEquals(0, instance.getCurrentTime(), 0);

		// x1.ogg (3307 frames, 0.15 s) plays for its length and stops by itself.
		SoundEffectInstance blip = SoundEffect.getSoundEffectNamed("x1.ogg").instantiate();
		long start = System.nanoTime();
		blip.play();
		assertTrue(within(10, () -> !blip.getPlaying()));
		assertTrue((System.nanoTime() - start) / 1e9 >= 0.14);
	}
}
