/*
 * Keeps a name-keyed cache of sound effects, chooses the concrete implementation class when
 * loaded, and tracks playing instances and shared listener state. The static block picks
 * OpenSLSoundEffect above SDK 8 and SoundPoolSoundEffect otherwise; getSoundEffectNamed builds
 * cached objects reflectively through that class's String constructor. play reuses a per-sound
 * pool of shared instances, while instances add themselves to playingInstances when they start and
 * cleanup drops those that stopped. Listener setters store values in static points and forward
 * them to configurer when one is installed. Memory warnings run cleanup and then flushCache.
 */
package com.welronix.system.sound;

import android.os.Build;

import com.welronix.system.ConcreteApplication;
import com.welronix.util.Point3D;
import com.welronix.util.WeakValueHashMap;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public abstract class SoundEffect
{
    private static Class<? extends SoundEffect> soundEffectClass;

	/**
	 * Only assigned on SDK 8 or lower; on newer versions setDurationLookupTable ignores its
	 * argument and this stays null.
	 */
	static Map<String,Integer> durationLookupTable;
    
    public static boolean getAdvancedSoundEffectsSupported()
    {
    	return Build.VERSION.SDK_INT>8;
    }

    public static void setDurationLookupTable(Map<String,Integer> table)
    {
    	if(Build.VERSION.SDK_INT <= 8)
    	{
    		SoundEffect.durationLookupTable = table;
    	}
    }

    /**
     * Lookup and construction happen under the cache lock, so two concurrent calls for one name
     * build a single object. Any construction failure, including a native initialization exception
     * wrapped by reflection, is printed and null is returned without caching, so a later call
     * tries again.
     */
    public static SoundEffect getSoundEffectNamed (String name)
 	{
        synchronized (cache)
        {
            SoundEffect sound = cache.get(name);
            if (sound == null)
            {
                try
                {
                    Constructor<? extends SoundEffect> constructor=soundEffectClass.getDeclaredConstructor(String.class);
                    sound=constructor.newInstance(name);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    sound = null;
                }
                if (sound != null)
                {
                    cache.put(name, sound);
                }
            }
            return sound;
        }
     }

     /**
      * Only disabling acts: each playing instance is stopped under the list lock, then cleanup
      * drops those that now report not playing. Enabling restarts nothing.
      */
     static void soundsEnabledToggled(boolean enabled)
     {
         if (!enabled)
         {
             synchronized (playingInstances)
             {
                 for (SoundEffectInstance instance : playingInstances)
                 {
                     instance.stop();
                 }
             }
             cleanup();
         }
     }

     /**
      * Guarded by its own monitor; instances add and remove themselves through
      * setShouldBeInPlayingList.
      */
     static final Collection<SoundEffectInstance> playingInstances = new ArrayList<SoundEffectInstance>();
     
     /**
      * Runs cleanup first so finished instances are not returned; Sound.pauseSounds keeps this
      * copy to resume the same instances later.
      */
     public static Collection<SoundEffectInstance> getPlayingInstances ()
     {
         cleanup();

         // Return a copy so callers can iterate without holding the lock.
         synchronized (playingInstances)
         {
             return new ArrayList<SoundEffectInstance>(playingInstances);
         }
     }

     /**
      * Matches are collected and removed after the loop, because removing from the ArrayList
      * inside the for-each would throw ConcurrentModificationException. Clearing the instance's
      * flag lets a later play add it again.
      */
     public static void cleanup ()
     {
    	 ArrayList<SoundEffectInstance> toRemove = null;
         synchronized (playingInstances)
         {
             for (SoundEffectInstance instance : playingInstances)
             {
            	 if (!instance.getPlaying())
            	 {
            		 instance.setAddedToPlayingList(false);
                     if (toRemove == null)
                    	 toRemove = new ArrayList<SoundEffectInstance>();
            		 toRemove.add(instance);
            	 }
             }
             if (toRemove != null)
            	 playingInstances.removeAll(toRemove);
         }
     }
     
     private static final WeakValueHashMap<String,SoundEffect> cache = new WeakValueHashMap<String,SoundEffect>();
     
     /**
      * Drops only idle shared instances of cached sounds; the sounds themselves stay in the cache.
      */
     public static void flushCache ()
     {
         synchronized (cache)
         {
             for (SoundEffect se : cache)
             {
                 se.removeUnusedSharedInstances();
             }
         }
     }

     /**
      * Created lazily by the first play and only touched while the cache lock is held, in play and
      * through flushCache.
      */
     private Collection<SoundEffectInstance> sharedInstances = null;
	 private final String name;
	 private float duration;

	 SoundEffect(String name, float duration)
	 {
	     this.name = name;
	     this.duration = duration;
	 }

	 /**
	  * Called only from flushCache, under the cache lock.
	  */
	 private void removeUnusedSharedInstances ()
	 {
		 if (sharedInstances != null)
		 {
	    	 ArrayList<SoundEffectInstance> toRemove = null;
	    	 for (SoundEffectInstance instance : sharedInstances)
	    	 {
	    		 if (!instance.getPlaying())
	    		 {
	    			 if (toRemove == null)
	    				 toRemove = new ArrayList<SoundEffectInstance>();
	    			 toRemove.add(instance);
	    		 }
	    	 }
	    	 if (toRemove != null)
	    	 {
	    		 sharedInstances.removeAll(toRemove);
	    	 }
		 }
	 }

	 interface ListenerConfigurer
	 {
		 void setListenerPosition(float x,float y,float z);
		 void setListenerVelocity(float x,float y,float z);
		 void setListenerOrientation(float forwardX,float forwardY,float forwardZ,float upX,float upY,float upZ);
	     public void setDefaultReferenceDistance(float distance);
	 }
	 
	 /**
	  * Null until a concrete class installs it; until then listener setters only update the stored
	  * values.
	  */
	 static ListenerConfigurer configurer;
	 
	 private static final Point3D listenerPosition=new Point3D();
	 private static final Point3D listenerVelocity=new Point3D();
	 /**
	  * Defaults: facing negative Z with positive Y as up.
	  */
	 private static final Point3D listenerOrientation=new Point3D(0,0,-1);
	 private static final Point3D listenerUp=new Point3D(0,1,0);
	 private static float defaultReferenceDistance;
	 
	 public static void setListenerPosition(Point3D listenerPosition)
	 {
		 SoundEffect.listenerPosition.set(listenerPosition.x,listenerPosition.y,listenerPosition.z);
		 if(configurer!=null)
		 {
			 configurer.setListenerPosition(listenerPosition.x,listenerPosition.y,listenerPosition.z);
		 }
	 }

	 public static Point3D getListenerPosition(Point3D out)
	 {
		 out.set(listenerPosition.x, listenerPosition.y, listenerPosition.z);
		 return out;
	 }

	 public static void setListenerVelocity(Point3D listenerVelocity)
	 {
		 SoundEffect.listenerVelocity.set(listenerVelocity.x, listenerVelocity.y, listenerVelocity.z);
		 if(configurer!=null)
		 {
			 configurer.setListenerVelocity(listenerVelocity.x, listenerVelocity.y, listenerVelocity.z);
		 }
	 }

	 /**
	  * Unlike the other getters, a null out is returned unchanged instead of being written.
	  */
	 public static Point3D getListenerVelocity(Point3D out)
	 {
		 if(out!=null)
		 {
			 out.set(listenerVelocity.x, listenerVelocity.y, listenerVelocity.z);
		 }
		 return out;
	 }

	 /**
	  * Native code takes forward and up together, so every orientation setter sends both stored
	  * vectors even when only one changed.
	  */
	 public static void setListenerOrientation(Point3D forward,Point3D up)
	 {
		 listenerOrientation.set(forward.x, forward.y, forward.z);
		 listenerUp.set(up.x, up.y, up.z);
		 if(configurer!=null)
		 {
			 configurer.setListenerOrientation(listenerOrientation.x, listenerOrientation.y, listenerOrientation.z, listenerUp.x, listenerUp.y, listenerUp.z);
		 }
	 }

	 public static void setListenerOrientation(Point3D orientation)
	 {
		 listenerOrientation.set(orientation.x, orientation.y, orientation.z);
		 if(configurer!=null)
		 {
			 configurer.setListenerOrientation(listenerOrientation.x, listenerOrientation.y, listenerOrientation.z, listenerUp.x, listenerUp.y, listenerUp.z);
		 }
	 }

	 public static Point3D getListenerOrientation(Point3D out)
	 {
		 out.set(listenerOrientation.x, listenerOrientation.y, listenerOrientation.z);
		 return out;
	 }

	 public static void setListenerUp(Point3D up)
	 {
		 listenerUp.set(up.x, up.y, up.z);
		 if(configurer!=null)
		 {
			 configurer.setListenerOrientation(listenerOrientation.x, listenerOrientation.y, listenerOrientation.z, listenerUp.x, listenerUp.y, listenerUp.z);
		 }
	 }

	 public static Point3D getListenerUp(Point3D out)
	 {
		 out.set(listenerUp.x, listenerUp.y, listenerUp.z);
		 return out;
	 }

	 public static void setDefaultReferenceDistance(float distance)
	 {
		 if(configurer!=null)
		 {
			 configurer.setDefaultReferenceDistance(distance);
		 }
		 defaultReferenceDistance=distance;
	 }

	 public static float getDefaultReferenceDistance()
	 {
		 return defaultReferenceDistance;
	 }

	 protected void setDuration(float duration)
	 {
		 this.duration=duration;
	 }

	 public String getName()
	 {
		 return name;
	 }

	 public float getDuration()
	 {
		 return duration;
	 }

	 private static final SoundEffectInstanceConfiguration defaultConfig=new SoundEffectInstanceConfiguration();
	 
	 public void play()
	 {
		 play(defaultConfig);
	 }

	 /**
	  * Reuses the first shared instance that reports not playing, otherwise creates and keeps a
	  * new one, so the pool grows to the peak number of overlapping plays: three overlapping plays
	  * create three instances, and a fourth after one has ended reuses it. The cache lock also
	  * serializes this with getSoundEffectNamed and flushCache.
	  */
	 public void play(SoundEffectInstanceConfiguration config)
	 {
		 if (Sound.getMasterAudioEnabled())
		 {
			 synchronized (cache)
			 {
				 if (sharedInstances == null)
				 {
					 sharedInstances = new ArrayList<SoundEffectInstance>();
				 }
				 SoundEffectInstance sei = null;
				 for (SoundEffectInstance instance : sharedInstances)
				 {
					 if (!instance.getPlaying())
					 {
						 sei = instance;
						 break;
					 }
				 }
				 if (sei == null)
				 {
					 sei = instantiate();
					 sharedInstances.add(sei);
				 }
				 // The configuration is applied before play so the sound starts with its
				 // parameters rather than those from the instance's previous use.
				 sei.setConfiguration(config);
				 sei.play();
			 }
		 }
	 }

	 public abstract SoundEffectInstance instantiate();
	 
	 /**
	  * Class.forName initializes the chosen class, which for OpenSLSoundEffect runs its static
	  * block. A missing class throws from this initializer, leaving SoundEffect unusable.
	  */
	 static
	 {
	     final String advancedSoundEffectClassName="com.welronix.system.sound.OpenSLSoundEffect";
	     final String basicSoundEffectClassName="com.welronix.system.sound.SoundPoolSoundEffect";
	     
		 Class<? extends SoundEffect> soundEffectClass;
	     try
		 {
	         if(Build.VERSION.SDK_INT>8)
	         {
    			 soundEffectClass=(Class<? extends SoundEffect>)Class.forName(advancedSoundEffectClassName);
	         }
	         else
	         {
				 soundEffectClass=(Class<? extends SoundEffect>)Class.forName(basicSoundEffectClassName);
	         }
		 }
		 catch (ClassNotFoundException e)
		 {
			 e.printStackTrace();
			 throw new RuntimeException("Couldn't load dependent classes in SoundEffect");
		 }
		 SoundEffect.soundEffectClass=soundEffectClass;

		 // Removes stopped instances from the playing list, then drops idle shared instances from
		 // every cached sound.
		 ConcreteApplication.getConcreteApplication().runOnMemoryWarning(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	                SoundEffect.cleanup();
	                SoundEffect.flushCache();
	            }
	        });
	 }
}
