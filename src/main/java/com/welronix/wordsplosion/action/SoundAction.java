package com.welronix.wordsplosion.action;

import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.action.CommonAction;

/**
 * Wrapping the playing sound under an action, such that it can be used when timing with other actions.
 * 
 *
 */
public class SoundAction extends CommonAction
{
	private SoundEffect sound;

	public SoundAction(String soundName) {
		// The sound may be null here; doAction then does nothing.
		sound = SoundEffect.getSoundEffectNamed(soundName);
	}

	public SoundAction(SoundEffect soundToPlay)
	{
		sound = soundToPlay;
	}

	@Override
	protected void doAction()
	{
		// A missing sound is skipped instead of failing the action sequence.
		if (sound != null)
		{
			sound.play();
		}
	}

}
