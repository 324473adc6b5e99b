package com.welronix.system.sound;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;

import java.util.Collection;

/**
 * Static-only holder for global audio and vibration switches and for pausing sounds while focus is
 * lost.
 */
public abstract class Sound
{
    private Sound()
    {
    }

    static boolean masterAudioEnabled = true;

    /**
     * @return true if sounds are enabled, false otherwise.
     */
    public static boolean getMasterAudioEnabled ()
    {
        return masterAudioEnabled;
    }

    /**
     * Sets whether to play sounds. If false, all sounds and music will be
     * stopped, and no sounds or music can be played.
     */
    public static void setMasterAudioEnabled (boolean enabled)
    {
        // Turning audio off stops all effects and music. In both directions the choice is stored
        // inverted under "soundDisabled", and the static block reads it back.
        masterAudioEnabled = enabled;
        SoundEffect.soundsEnabledToggled(enabled);
        LongSound.soundsEnabledToggled();
        Preferences.getSharedPreferences().set("soundDisabled", !enabled);
    }

    private static boolean vibrateEnabled = true;

    /**
     * @return true if the device should vibrate, false otherwise.
     */
    public static boolean getVibrateEnabled ()
    {
        return vibrateEnabled;
    }

    /**
     * Sets whether to vibrate. Default is true;
     */
    public static void setVibrateEnabled (boolean vibrateEnabled)
    {
        Sound.vibrateEnabled = vibrateEnabled;
        Preferences.getSharedPreferences().set("vibrateDisabled", !vibrateEnabled);
    }

    private static int interruptionCount = 0;

    /**
     * Vibrate the device for 400ms. Can be disabled with
     * setVibrateEnabled(). On devices that don't support vibration,
     * this always does nothing.
     */
    public static void vibrate ()
    {
        vibrate(400);
    }
    
    /**
     * Vibrate the device for a given amount of time. Can be disabled
     * with setVibrateEnabled(). On devices that don't support vibration,
     * this always does nothing.
     */
    public static void vibrate (int ms)
    {
        if (Sound.getVibrationSupported() && vibrateEnabled)
        {
            vibrator.vibrate(ms);
        }
    }

    private static Vibrator vibrator;
    private static boolean vibratorInitialized = false;

    /**
     *
     * Determines whether the device supports vibration
     * @return true if the device supports vibration, false otherwise
     */
    public static boolean getVibrationSupported ()
    {
        // The lookup runs only once. If it fails or returns null, vibration stays unsupported for
        // the life of the process.
        if (!vibratorInitialized)
        {
            try
            {
                Context context = ConcreteApplication.getConcreteApplication().getApplicationContext();
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            catch (Exception e) {}
            vibratorInitialized = true;
        }
        return vibrator != null;
    }

    /**
     * Interruptions are counted so nested interruptions pause only on the first and resume only
     * when the count drops back to zero. For example, true, true, false, false pauses at count 1
     * and resumes at count 0.
     */
    public static void setAudioInterrupted(boolean interrupted)
	{
        boolean pause=false;
        boolean resume=false;
		synchronized (Sound.class)
		{
			if (interrupted)
			{
				++interruptionCount;
				if (interruptionCount == 1)
					pause = true;
			}
			else
			{
				--interruptionCount;
				if (interruptionCount == 0)
					resume = true;
			}
		}
		// Pausing and resuming happen outside the count lock. Both methods take their own lock on
		// Sound.class.
		if (resume)
			resumePausedSounds();
		if (pause)
			pauseSounds();

	}
	public static int getAudioInterruptionCount()
	{
	    return interruptionCount;
	}
	
	private static Collection<SoundEffectInstance> interruptedInstances;
	
	private synchronized static void pauseSounds()
	{
		// Keeps a snapshot of the instances that were playing, so only those are restarted on
		// resume.
		interruptedInstances=SoundEffect.getPlayingInstances();
		for(SoundEffectInstance sei:interruptedInstances)
		{
			sei.pause();
		}
		LongSound.interruptMusic();
	}
	
	private synchronized static void resumePausedSounds()
	{
		if (interruptedInstances != null)
		{
			for (SoundEffectInstance sei:interruptedInstances)
			{
				sei.play();
			}
			interruptedInstances=null;
		}
		LongSound.restartInterruptedMusic();
	}
	
	static boolean hasFocus = true;
	static boolean isOtherAudioPlaying = false;
	
	private static void checkOtherAudioPlaying()
	{
		AudioManager am = (AudioManager) ConcreteApplication.getConcreteApplication().getSystemService(Context.AUDIO_SERVICE);
		boolean otherAudioIsPlaying = am != null && am.isMusicActive();
		isOtherAudioPlaying = otherAudioIsPlaying;
	}
	public static boolean isOtherAudioPlaying()
	{
		return isOtherAudioPlaying;
	}
	
	static
	{
        Preferences preferences = Preferences.getSharedPreferences();
		// Saved preferences override the defaults of true above.
		masterAudioEnabled = !preferences.getBoolean("soundDisabled");
		vibrateEnabled = !preferences.getBoolean("vibrateDisabled");
        ConcreteApplication.getConcreteApplication().runBeforeFocusLost(new Runnable()
        {
            @Override
            public void run()
            {
            	// The hasFocus flag keeps repeated focus callbacks from changing the interruption
            	// count more than once per loss or gain.
            	if (hasFocus)
            	{
            		setAudioInterrupted(true);
            		hasFocus = false;
            	}
            }
        });
        ConcreteApplication.getConcreteApplication().runBeforeFocusGained(new Runnable()
        {
            @Override
            public void run()
            {
            	// Refreshed on every focus gain, so isOtherAudioPlaying reflects the state when
            	// focus returned.
            	checkOtherAudioPlaying();
            	if (!hasFocus)
            	{
            		setAudioInterrupted(false);
            		hasFocus = true;
            	}
            }
        });
        
        checkOtherAudioPlaying();
	}
}
