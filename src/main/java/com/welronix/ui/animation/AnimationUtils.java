/*
 * Static helpers that edit a loaded Animation in place. One registers an image size under a
 * replacement image name. The other writes a string property into the key frames of one view
 * across every sequence.
 */
package com.welronix.ui.animation;

import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.util.Size;

/**
 * Helpers that change a loaded Animation.
 */
public class AnimationUtils {
	/**
	 * Lets newImage stand in for oldImage: newImage gets the size the animation stores for oldImage, so a sprite
	 * showing it is scaled to the place of the old one.
	 */
	public static void addSubstituteImage(Animation animation, String oldImage, String newImage) {
		Size size = animation.getImageSize(oldImage);
		// A new Size object is built, so the two image names do not share one Size instance.
		animation.setImageSize(new Size(size.width, size.height), newImage);
	}

	/**
	 * Sets a string property of the view with the given identifier to value in every sequence that shows the view:
	 * every key frame of the property gets the value, or a key frame at time 0 is added when there is none.
	 */
	public static void setPropertyInAllSequences(Animation animation, String identifier, Property property, String value) {
		AnimatedViewInfo view = animation.getView(identifier);
		// An identifier the animation does not know is ignored without any message.
		if (view == null) {
			return;
		}
		for (AnimationSequence sequence : animation.getSequences()) {
			if (!sequence.getViews().contains(view)) {
				continue;
			}
			if (sequence.getCountOfKeyFrames(view, property) == 0) {
				sequence.addKeyFrame(view, property, 0, value);
				continue;
			}
			// Starting at -1 means a key frame at time 0 is reached as well; the loop ends when
			// getNextKeyFrame returns positive infinity.
			float time = -1;
			while ((time = sequence.getNextKeyFrame(view, property, time)) != Float.POSITIVE_INFINITY) {
				sequence.addKeyFrame(view, property, time, value);
			}
		}
	}
}
