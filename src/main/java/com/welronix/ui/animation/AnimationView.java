/*
 * Plays an AnimationSequence by keeping one subview and one AnimationViewContext for each view
 * info. setSequence rebuilds both collections, setCurrentTime moves every context to a time, and
 * update advances the clock each frame, restarting looping sequences and stopping finished ones. A
 * context may switch the sequence while it runs, so every loop over the contexts checks that the
 * sequence it began with is still current and stops if not. The playing flag decides, through
 * needsUpdates, whether the view keeps receiving update calls.
 */
package com.welronix.ui.animation;

import com.welronix.ui.View;
import com.welronix.ui.animation.AnimationSequence.AnimationViewContext;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A view that plays an AnimationSequence: it makes one subview per AnimatedViewInfo of the sequence (in the
 * sequence's order, first at the back) and drives them through the sequence's key frames as time passes. The view
 * takes the size of its sequence.
 * <p>
 * Views are made by the delegate when it wants to (willLoadView), otherwise by type: SPRITE an ImageView, LABEL a
 * Label, ANIMATION_VIEW an AnimationView with the same delegate, CUSTOM a plain View. Switching to another sequence of
 * the same Animation keeps the views of the view infos both sequences show.
 */
public class AnimationView extends View {
	/**
	 * Hooks into the making of the subviews and the playing of the sequence.
	 */
	public interface Delegate {
		/** Returns the view to use for viewInfo, or null to let the AnimationView make it. */
		public View willLoadView(AnimationView animationView, AnimatedViewInfo viewInfo);

		/** Called after the view is made; returns a view to use instead, or null to keep it. */
		public View didLoadView(AnimationView animationView, View view, AnimatedViewInfo viewInfo);

		/** Applies the sequence's static (not key-framed) configuration of viewInfo to its view. */
		public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo viewInfo, View view);

		/** The sequence (not looping) has reached its end. */
		public void didFinishSequence(AnimationView animationView, AnimationSequence sequence);

		/** The looping sequence is about to start again from the beginning. */
		public void willLoopSequence(AnimationView animationView, AnimationSequence sequence);
	}

	private Delegate delegate;
	private AnimationSequence sequence;
	private float currentTime;
	private boolean playing;
	/**
	 * Subviews of the current sequence, keyed by view info; setSequence uses the old map to pass
	 * views on to the next sequence.
	 */
	private HashMap<AnimatedViewInfo, View> views = new HashMap<AnimatedViewInfo, View>();
	/**
	 * One context per view of the current sequence, in the sequence's order; setSequence removes
	 * each one from the default NotificationCenter before dropping it.
	 */
	private ArrayList<AnimationViewContext> contexts = new ArrayList<AnimationViewContext>();

	public AnimationView() {
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public AnimationSequence getSequence() {
		return sequence;
	}

	/**
	 * Shows the sequence from its start. Setting the sequence already shown does nothing; null removes the subviews.
	 */
	public void setSequence(AnimationSequence sequence) {
		if (sequence == this.sequence) {
			return;
		}
		for (AnimationViewContext context : contexts) {
			NotificationCenter.getDefaultCenter().removeObserver(context);
		}
		contexts.clear();
		this.sequence = sequence;
		HashMap<AnimatedViewInfo, View> oldViews = views;
		views = new HashMap<AnimatedViewInfo, View>();
		if (sequence != null) {
			for (AnimatedViewInfo info : sequence.getViews()) {
				// Removing a view from oldViews marks it as kept; whatever is left in the map
				// afterwards is removed from the hierarchy below.
				View view = oldViews.remove(info);
				boolean reused = view != null;
				if (reused) {
					// Each kept view is moved to the front in the sequence's order, so the
					// stacking follows the new sequence.
					bringSubviewToFront(view);
				} else {
					view = loadView(info);
					addSubview(view);
				}
				views.put(info, view);
				if (delegate != null) {
					delegate.applyStaticConfig(this, info, view);
				}
				// reused tells the context that the view already exists and was last driven by the
				// previous sequence.
				contexts.add(new AnimationViewContext(info, view, sequence, reused));
			}
			setSize(sequence.getWidth(), sequence.getHeight());
		}
		for (View view : oldViews.values()) {
			view.removeFromParent();
		}
		// Every new sequence starts at time 0, and this call also decides whether the view plays.
		setCurrentTime(0);
	}

	private View loadView(AnimatedViewInfo info) {
		// The delegate gets the first choice; if it returns null or there is no delegate, the view
		// info's type decides.
		View view = delegate == null ? null : delegate.willLoadView(this, info);
		if (view == null) {
			switch (info.getType()) {
			case SPRITE:
				view = new ImageView();
				break;
			case LABEL:
				view = new Label();
				break;
			case ANIMATION_VIEW:
				AnimationView animationView = new AnimationView();
				// Nested animation views share this delegate, so its hooks also see the subviews
				// they make.
				animationView.setDelegate(delegate);
				view = animationView;
				break;
			default:
				view = new View();
				break;
			}
		}
		if (delegate != null) {
			View replacement = delegate.didLoadView(this, view, info);
			if (replacement != null) {
				view = replacement;
			}
		}
		return view;
	}

	/**
	 * Moves the sequence to the given time (seconds from its start) and plays on from there.
	 */
	public void setCurrentTime(float time) {
		currentTime = time;
		AnimationSequence current = sequence;
		// The loop stops if a context switches this view to another sequence during the seek; that
		// switch already ran setCurrentTime(0) for the new sequence, so the check below returns.
		for (int i = 0; i < contexts.size() && sequence == current; i++) {
			contexts.get(i).setTime(time);
		}
		if (sequence != current) {
			return;
		}
		// A non-looping sequence set to a time at or past its duration does not play; for example,
		// duration 2 and time 2 give playing false.
		setPlaying(sequence != null && (sequence.getLoops() || time < sequence.getDuration()));
	}

	/** Sizes the view to its sequence. */
	@Override
	public void sizeToFit() {
		if (sequence != null) {
			setSize(sequence.getWidth(), sequence.getHeight());
		}
	}

	private void setPlaying(boolean playing) {
		// setNeedsUpdates is called only when the combined answer changes; if super.needsUpdates
		// is already true, toggling playing changes nothing.
		boolean needed = needsUpdates();
		this.playing = playing;
		boolean needs = needsUpdates();
		if (needed != needs) {
			setNeedsUpdates(needs);
		}
	}

	@Override
	public boolean needsUpdates() {
		return playing || super.needsUpdates();
	}

	@Override
	public void update(float dt) {
		super.update(dt);
		if (!playing || sequence == null) {
			return;
		}
		AnimationSequence playingSequence = sequence;
		float duration = sequence.getDuration();
		currentTime += dt;
		// Requiring duration > 0 keeps the modulo below from dividing by zero. Example: duration
		// 1.0, currentTime 0.9 and dt 0.25 give 1.15, so the view seeks to 0.15.
		if (currentTime >= duration && sequence.getLoops() && duration > 0) {
			if (delegate != null) {
				delegate.willLoopSequence(this, playingSequence);
			}
			// The delegate may have switched the sequence in willLoopSequence; in that case the
			// new sequence has already started at 0 and must not be moved.
			if (sequence == playingSequence) {
				// Each view replays from the start of the sequence up to the wrapped time.
				setCurrentTime(currentTime % duration);
			}
			return;
		}
		// An action key frame may switch this view to another sequence; that one starts on the next frame.
		for (int i = 0; i < contexts.size() && sequence == playingSequence; i++) {
			contexts.get(i).update(dt);
		}
		// playing is cleared before the delegate is told, so a sequence the delegate starts from
		// didFinishSequence keeps playing.
		if (sequence == playingSequence && currentTime >= duration && !sequence.getLoops()) {
			setPlaying(false);
			if (delegate != null) {
				delegate.didFinishSequence(this, playingSequence);
			}
		}
	}
}
