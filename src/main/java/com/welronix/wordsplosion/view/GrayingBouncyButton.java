/*
 * GrayingBouncyButton tints its image to 0.7 gray in state 3 while setGrayButtonOnDisabled is on,
 * and to plain white otherwise. It also stretches its height by a squish factor. The factor is
 * multiplied into every Y scale passed in, while getScaleY returns the scale without it.
 */
package com.welronix.wordsplosion.view;

public class GrayingBouncyButton extends BouncyButton implements InverseSquishable {
	private boolean modifyImageWhenDisabled = true;
	
	public GrayingBouncyButton(String style) {
		super(style);
	}

	@Override
	protected void stateChanged(int oldState, int newState) {
		super.stateChanged(oldState, newState);
		updateButtonImage(newState);
	}

	public void setGrayButtonOnDisabled(boolean gray) {
		if (modifyImageWhenDisabled != gray) {
			modifyImageWhenDisabled = gray;
			updateButtonImage(getState());
		}
	}
	
	private void updateButtonImage(int state) {
		// Any state other than 3, or the flag being off, resets the color to white.
		if (modifyImageWhenDisabled && state == 3) {
			buttonImage.setColor(.7f, .7f, .7f, 1.0f);
		} else {
			buttonImage.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		}
	}
	
	/**
	 * curSquishAmount multiplies the Y scale, and normalScaleY holds the last Y scale set before
	 * that factor.
	 */
	float curSquishAmount = 1.0f;
	float normalScaleY = 1.0f;
	@Override
	public void setSquishAmount(float squishAmount) {
		curSquishAmount = squishAmount;
		// Only the applied Y scale changes. normalScaleY stays the same, so getScaleY is
		// unaffected.
		super.setScaleY(normalScaleY*squishAmount);
	}

	@Override
	public float getSquishAmount() {
		return curSquishAmount;
	}

	@Override
	public void setScale(float scaleX, float scaleY) {
		normalScaleY = scaleY;
		// Example: with a squish of 0.8, setScale(1, 2) applies a Y scale of 1.6 but stores 2.
		super.setScale(scaleX, curSquishAmount*scaleY);
	}
	
	@Override
	public void setScale(float scaleFactor) {
		normalScaleY = scaleFactor;
		super.setScale(scaleFactor, curSquishAmount*scaleFactor);
	}
	
	@Override
	public void setScaleY(float scaleY) {
		normalScaleY = scaleY;
		super.setScaleY(curSquishAmount*scaleY);
	}
	
	@Override
	public float getScaleY() {
		return normalScaleY;
	}
}
