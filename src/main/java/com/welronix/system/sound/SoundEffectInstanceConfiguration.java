/*
 * Plain holder for one instance's playback settings; all fields are public and are applied
 * together.
 */
package com.welronix.system.sound;

import com.welronix.util.Point3D;

/**
 * The settings of one sound effect instance, applied together with
 * SoundEffectInstance.setConfiguration. The defaults match a new SoundEffectInstance.
 */
public class SoundEffectInstanceConfiguration {
	public boolean loop;
	public float volume = 1;
	public float pitch = 1;
	public int priority;
	/**
	 * position and velocity are final, so they are changed in place rather than replaced.
	 */
	public final Point3D position = new Point3D();
	public final Point3D velocity = new Point3D();
}
