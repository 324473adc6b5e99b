/*
 * Wraps a native sound effect handle and hands out native playback instances for it, forwarding
 * each parameter change to static native methods. Loading the class installs a native listener
 * configurer into SoundEffect's shared field, starts the native engine and registers a hook that
 * releases unused native resources before the application pauses. The constructor creates the
 * native sound from a NativeResource, throws on a zero handle and registers the handle with a
 * NativeObjectDestructionReference; Instance does the same for each playback handle. Instance
 * setters first update the Java-side fields, then push the stored values to native code.
 */
package com.welronix.system.sound;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.NativeResource;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.Point3D;

class OpenSLSoundEffect extends SoundEffect
{
	/**
	 * Hands the sound handle to destroySoundEffect when the destruction reference fires; being
	 * created in a static context, this anonymous class holds no reference to any
	 * OpenSLSoundEffect object.
	 */
	private static final NativeObjectDestroyer SOUND_EFFECT_DESTROYER=new NativeObjectDestroyer()
	{
		public void destroy(long nativePointer)
		{
			destroySoundEffect(nativePointer);
		}
	};
	
	/**
	 * Same pattern for the per-instance playback handles returned by createInstance.
	 */
	private static final NativeObjectDestroyer INSTANCE_DESTROYER=new NativeObjectDestroyer()
	{
		public void destroy(long nativePointer)
		{
			destroyInstance(nativePointer);
		}
	};
	
	private static native long createSoundEffect(NativeResource resource, String name);
	
	private static native void destroySoundEffect(long soundEffect);
	
	private static native float getDuration(long soundEffect);
	
	private static native void initEngine();

	private static native void releaseUnusedResources();
	
	private static native long createInstance(long soundEffect);
	
	private static native void destroyInstance(long instance);
	
	private static native void play(long instance);
	
	private static native void stop(long instance);
	
	private static native void pause(long instance);
	
	private static native void setCurrentTime(long instance,float time);

	private static native float getCurrentTime(long instance);

	private static native boolean getPlaying(long instance);
	
	private static native void setVolume(long instance,float volume);
	
	private static native void setPitch(long instance,float pitch);
	
	private static native void setPriority(long instance,int priority);
	
	private static native void setLoop(long instance,boolean loop);
	
	private static native void setPosition(long instance,float x,float y,float z);
	
	private static native void setVelocity(long instance,float x,float y,float z);
	
	/**
	 * Sets every instance parameter in one native call; Instance.setConfiguration uses it instead
	 * of six separate native setters.
	 */
	private static native void setConfiguration(long instance,float volume,float pitch,boolean loop,int priority,float x,float y,float z,float dx,float dy,float dz);
	
	/**
	 * Native handle from createSoundEffect; nonzero once the constructor returns, because a zero
	 * handle throws.
	 */
	private final long soundEffect;
	
	static
	{
		// Installs the shared configurer so SoundEffect's listener setters reach native code from
		// now on; this block runs when SoundEffect's static initializer loads this class through
		// Class.forName.
		configurer=new OpenSLListener();
		initEngine();
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable()
		{
			@Override
			public void run()
			{
				releaseUnusedResources();
			}
		});
	}
	
	public OpenSLSoundEffect(String name)
	{
		// Duration starts at 0 and is filled in from native code once the handle exists.
		super(name,0);
		NativeResource resource=new NativeResource(name);
		soundEffect=createSoundEffect(resource,name);
		if(soundEffect==0)
		{
			throw new RuntimeException("Native Initialization Failed");
		}
		// The reference object is not kept; it is constructed only for its registration of the
		// handle with SOUND_EFFECT_DESTROYER.
		new NativeObjectDestructionReference(this,soundEffect,SOUND_EFFECT_DESTROYER);
		setDuration(getDuration(soundEffect));
	}
	
	@Override
	public SoundEffectInstance instantiate()
	{
		return new Instance();
	}
	
	private static class OpenSLListener implements ListenerConfigurer
	{
		@Override
		public native void setListenerPosition(float x,float y,float z);

		@Override
		public native void setListenerVelocity(float x,float y,float z);

		@Override
		public native void setListenerOrientation(float forwardX,float forwardY,float forwardZ,float upX,float upY,float upZ);

		@Override
		public native void setDefaultReferenceDistance(float distance);
	}
	
	/**
	 * Non-static so each instance can read the outer soundEffect handle and return its outer sound
	 * from getSoundEffect.
	 */
	private class Instance extends SoundEffectInstance
	{
		private final long instance;
		
		public Instance()
		{
			instance=createInstance(soundEffect);
			if(instance==0)
			{
				throw new RuntimeException("Native Initialization Failed");
			}
			new NativeObjectDestructionReference(this,instance,INSTANCE_DESTROYER);
		}
		
		@Override
		public SoundEffect getSoundEffect()
		{
			return OpenSLSoundEffect.this;
		}

		@Override
		public boolean getPlaying()
		{
			return OpenSLSoundEffect.getPlaying(instance);
		}

		@Override
		public void play()
		{
			// With master audio off this does nothing, so the instance also stays out of
			// SoundEffect.playingInstances; when it plays it is added there so interruptions and
			// disabling can pause or stop it, and cleanup removes it once native code reports it
			// stopped.
			if(Sound.getMasterAudioEnabled())
			{
				OpenSLSoundEffect.play(instance);
				setShouldBeInPlayingList(true);
			}
		}

		@Override
		public void pause()
		{
			OpenSLSoundEffect.pause(instance);
		}

		@Override
		public void stop()
		{
			OpenSLSoundEffect.stop(instance);
		}

		@Override
		public void setVolume(float volume)
		{
			this.volume=volume;
			OpenSLSoundEffect.setVolume(instance,volume);
		}

		@Override
		public float getCurrentTime()
		{
			return OpenSLSoundEffect.getCurrentTime(instance);
		}

		@Override
		public void setCurrentTime(float time)
		{
			OpenSLSoundEffect.setCurrentTime(instance,time);
		}

		@Override
		public void setVelocity(Point3D newVelocity)
		{
			// The superclass stores a copy first, and the native call then reads that stored copy;
			// the same order holds in the other setters below.
			super.setVelocity(newVelocity);
			OpenSLSoundEffect.setVelocity(instance,velocity.x,velocity.y,velocity.z);
		}

		@Override
		public void setPosition(Point3D newPosition)
		{
			super.setPosition(newPosition);
			OpenSLSoundEffect.setPosition(instance,position.x,position.y,position.z);
		}

		@Override
		public void setPitch(float newPitch)
		{
			super.setPitch(newPitch);
			OpenSLSoundEffect.setPitch(instance,pitch);
		}

		@Override
		public void setPriority(int newPriority)
		{
			super.setPriority(newPriority);
			OpenSLSoundEffect.setPriority(instance,priority);
		}

		@Override
		public void setLoop(boolean newLoop)
		{
			super.setLoop(newLoop);
			OpenSLSoundEffect.setLoop(instance,loop);
		}

		@Override
		public void setConfiguration(SoundEffectInstanceConfiguration configuration)
		{
			this.loop=configuration.loop;
			this.volume=configuration.volume;
			this.pitch=configuration.pitch;
			this.priority=configuration.priority;
			this.position.set(configuration.position.x,configuration.position.y,configuration.position.z);
			this.velocity.set(configuration.velocity.x,configuration.velocity.y,configuration.velocity.z);
			// Fields are assigned directly rather than through the overridden setters, so native
			// code receives one combined call instead of six.
			OpenSLSoundEffect.setConfiguration(instance, getVolume(), pitch, loop, priority, position.x, position.y, position.z, velocity.x, velocity.y, velocity.z);
		}

	}

}
