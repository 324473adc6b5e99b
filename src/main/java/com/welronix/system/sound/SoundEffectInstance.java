package com.welronix.system.sound;

import com.welronix.util.Point3D;

/**
 * Playback state kept on the Java side. Subclasses override the setters to also push each value
 * into their backend. Volume and pitch default to 1.
 */
public abstract class SoundEffectInstance
{
	protected float volume=1;
	protected boolean loop;
	protected float pitch=1;
	protected int priority;
	protected final Point3D position=new Point3D();
	protected final Point3D velocity=new Point3D();
	
	/**
	 * Gets this SoundEffectInstance's SoundEffect.
	 * @return SoundEffect associated with this SoundEffectInstance.
	 */
	public abstract SoundEffect getSoundEffect();

	public abstract boolean getPlaying();

	/**
	 * Plays the SoundEffectInstance.
	 */
	public abstract void play();

	/**
	 * Pauses the SoundEffectInstance.
	 */
	public abstract void pause();

	/**
	 * Stops the SoundEffectInstance.
	 */
	public abstract void stop();

	/**
	 * Gets the volume of the SoundEffectInstance.
	 * @return volume
	 */
	public float getVolume()
	{
		return this.volume;
	}

	/**
	 * Sets the volume of this SoundEffectInstance.
	 * @param volume new volume.
	 */
	public void setVolume(float volume)
	{
		this.volume=volume;
	}

	/**
	 * @return Whether or not to repeat the SoundEffectInstance.
	 */
	public boolean getLoop()
	{
		return loop;
	}

	/**
	 * Sets whether or not to repeat the SoundEffectInstance.
	 * @param loop whether or not to repeat
	 */
	public void setLoop(boolean loop)
	{
		this.loop=loop;
	}

	/**
	 * @return current priority of the instance.
	 */
	public int getPriority()
	{
		return priority;
	}

	/**
	 * Sets the instance's priority.
	 * @param priority new priority
	 */
	public void setPriority(int priority)
	{
		this.priority=priority;
	}

	/**
	 * @return current pitch
	 */
	public float getPitch()
	{
		return pitch;
	}

	/**
	 * Sets the new pitch
	 * @param pitch new value for the pitch
	 */
	public void setPitch(float pitch)
	{
		this.pitch=pitch;
	}

	/**
	 * Gets the position of the instance, in the supplied output argument.
	 * @param output stores the result
	 * @return output
	 */
	public Point3D getPosition(Point3D output)
	{
		output.set(position.x,position.y,position.z);
		return output;
	}

	/**
	 * Sets the instance's position.
	 * @param newPosition position to use.
	 */
	public void setPosition(Point3D newPosition)
	{
		this.position.set(newPosition.x,newPosition.y,newPosition.z);
	}

	/**
	 * Gets the instance's current velocity in the given argument.
	 * @param output stores the result.
	 * @return output
	 */
	public Point3D getVelocity(Point3D output)
	{
		output.set(velocity.x,velocity.y,velocity.z);
		return output;
	}

	/**
	 * Sets the instance's velocity.
	 * @param newVelocity new velocity
	 */
	public void setVelocity(Point3D newVelocity)
	{
		this.velocity.set(newVelocity.x,newVelocity.y,newVelocity.z);
	}

	/**
	 * @return The current playback time of the instance
	 */
	public float getCurrentTime()
	{
		return 0;
	}

	/**
	 * Seeks to the given time
	 * @param time
	 */
	public void setCurrentTime(float time)
	{
	}

	/**
	 * Each value goes through its overridable setter, so subclasses that do not override this
	 * method still push every value.
	 */
	public void setConfiguration(SoundEffectInstanceConfiguration configuration)
	{
		setLoop(configuration.loop);
		setVolume(configuration.volume);
		setPitch(configuration.pitch);
		setPosition(configuration.position);
		setVelocity(configuration.velocity);
		setPriority(configuration.priority);
	}

	public SoundEffectInstanceConfiguration getConfiguration(SoundEffectInstanceConfiguration configuration)
	{
		configuration.loop=loop;
		configuration.pitch=pitch;
		configuration.volume=volume;
		configuration.priority=priority;
		configuration.position.set(position.x, position.y, position.z);
		configuration.velocity.set(velocity.x, velocity.y, velocity.z);
		return configuration;
	}

	/**
	 * Does nothing when the state already matches. Passing false pauses rather than stops.
	 */
	public void setPlaying(boolean playing)
	{
		if(getPlaying()!=playing)
		{
			if(playing)
			{
				play();
			}
			else
			{
				pause();
			}
		}
	}

	/**
	 * This is used by cleanup code in SoundEffect to make sure that addedToPlayingList stays synced.
	 */
	void setAddedToPlayingList(boolean addedToPlayingList)
	{
		this.addedToPlayingList = addedToPlayingList;
	}
	
	private boolean addedToPlayingList;
	
	// When play is called, set addedToPlayingList to true and add this instance to SoundEffect's collection of all playing instances.
	// When the sound stops playing, set addedToPlayingList to false and remove the instance from that collection.
	// Only do that if addedToPlayingList is actually getting changed, so that that collection
	// doesn't process any changes unless it isn't in the correct state.
	void setShouldBeInPlayingList(boolean shouldBe)
	{
		if(addedToPlayingList!=shouldBe)
		{
			addedToPlayingList = shouldBe;
			synchronized(SoundEffect.playingInstances)
			{
				if (shouldBe)
				{
					SoundEffect.playingInstances.add(this);
				}
				else
				{
					SoundEffect.playingInstances.remove(this);
				}
			}
		}
	}
}
