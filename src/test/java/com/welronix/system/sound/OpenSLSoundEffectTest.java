/*
 * Loads a sound through SoundEffect on a started host and checks three things: it is backed by
 * OpenSLSoundEffect, its duration comes from the file, and an instance's play, pause and stop
 * change getPlaying and its position as expected.
 */
package com.welronix.system.sound;

import static org.junit.Assert.*;

import com.welronix.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenSLSoundEffectTest {
	@Test
	public void soundEffectHasItsFileLengthAndPlaysPausesAndStops() throws Exception {
		Host.start();
		// menu_music.ogg holds 44100 frames at 22050 Hz: 2 seconds.
		SoundEffect music = SoundEffect.getSoundEffectNamed("menu_music.ogg");
		assertTrue(music instanceof OpenSLSoundEffect);
		// 44100 frames at 22050 Hz is 44100 / 22050 = 2.0 seconds.
		assertEquals(2.0f, music.getDuration(), 0.001f);

		SoundEffectInstance instance = music.instantiate();
		instance.setLoop(true);
		assertFalse(instance.getPlaying());
		instance.play();
		assertTrue(instance.getPlaying());
		instance.pause();
		assertFalse(instance.getPlaying());
		instance.play();
		assertTrue(instance.getPlaying());
		instance.stop();
		assertFalse(instance.getPlaying());
		// Unlike pause, stop rewinds the position to 0.
		assertEquals(0, instance.getCurrentTime(), 0);

		// A stopped instance starts where it is set to, within the sound.
		instance.setCurrentTime(0.5f);
		assertEquals(0.5f, instance.getCurrentTime(), 0.001f);
		// 5 seconds is past the 2-second length, so the position is clamped to the end, 2.0.
		instance.setCurrentTime(5);
		assertEquals(2.0f, instance.getCurrentTime(), 0.001f);
	}
}
