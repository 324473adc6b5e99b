/*
 * A switch button that shows and toggles the global master audio setting.
 */
package com.welronix.wordsplosion.menu;

import com.welronix.system.sound.Sound;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.control.AbstractButton;
import com.welronix.wordsplosion.MainApplication;
import com.welronix.wordsplosion.view.BouncyButton;

public class SoundButton extends BouncyButton {
	public SoundButton(String style) {
		super(style);
		setBehavior(AbstractButton.Behavior.SWITCH);
		setSelected(Sound.getMasterAudioEnabled());
		// The built-in click sound is cleared, and click() plays the press sound itself only when
		// sound is being turned on.
		setClickSound(null);
	}
	
	@Override
	public boolean click() {
		// The new state is the opposite of the selection read before super.click() runs. Audio is
		// enabled first so the press sound that follows can be heard.
		boolean turnOnSound = !getSelected();
		Sound.setMasterAudioEnabled(turnOnSound);
		if (turnOnSound) {
			MainApplication.getMainApplication().getCurrentGameScene().getBottomPanel().getHud().setTimerMusicPlaying(false);
			SoundEffect.getSoundEffectNamed("button_press.ogg").play();
		}
		super.click();
		return true;
	}
	
	/**
	 * Re-reads the master audio setting so the switch matches it.
	 */
	public void updateState() {
		setSelected(Sound.getMasterAudioEnabled());
	}
}
