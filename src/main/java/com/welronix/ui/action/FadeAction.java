package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Fadable;
import com.welronix.util.Log;

/** A BezierAction that interpolates an object's opacity.
 * This object must implement {@link com.welronix.ui.interfaces.Fadable}.
 */
public class FadeAction extends BezierAction {
	protected FadeAction(PLStateLoader stateLoader) {
		super(stateLoader);
	}

	/** Interpolates from startOpacity to endOpacity.
	 * @param fadable    The object on which to call setOpacity(float).
	 * @param duration    The duration of the action in seconds.
	 * @param startOpacity    The opacity at the beginning of the action.
	 * @param endOpacity    The opacity at the end of the action.
	 */
	public FadeAction(Fadable fadable, float duration, float startOpacity, float endOpacity) {
		super(duration, new float[][] {
			{startOpacity, endOpacity},
		});
		
		this.fadable = fadable;
		resetFirstPoint = false;
	}

	/** Interpolates from the current opacity of the object, read when the
	 * action starts, to endOpacity.
	 * @param fadable    The object on which to call setOpacity(float).
	 * @param duration    The duration of the action in seconds.
	 * @param endOpacity    The opacity at the end of the action.
	 */
	public FadeAction(Fadable fadable, float duration, float endOpacity) {
		// The leading zero is replaced with the fadable's opacity in prepareForFirstUpdate.
		super(duration, new float[][] {
			{0, endOpacity},
		});

		this.fadable = fadable;
		resetFirstPoint = true;
	}
	
	/** Creates an instantaneous action that sets the fadable's opacity
	 * to the desired value.
	 * @param fadable    The object to fade.
	 * @param end    The opacity to set.
	 */
	public FadeAction(Fadable fadable, float end) {
		// A zero duration with one point sets the opacity once. resetFirstPoint must stay false
		// here, or the only point, the target, would be overwritten by the current opacity.
		super(0, new float[][] {
			{end},
		});

		this.fadable = fadable;
		resetFirstPoint = false;
	}
	
	private Fadable fadable;
	private boolean resetFirstPoint;
	
	/** Creates a new Action that interpolates the opacity using Bezier curves.
	 * @param fadable    The object to animate.
	 * @param duration    The duration in seconds.
	 * @param controlPoints    The control points for the opacity.
	 * @param resetFirstPoint    true if the first control point should be reset to the
	 * fadable's opacity when the action starts
	 */
	public FadeAction(Fadable fadable, float duration, float[] controlPoints, boolean resetFirstPoint) {
		super(duration, new float[][] {
			controlPoints,
		});
		
		// Only the first and last points are checked, so inner control points may still be
		// negative. A zero opacity passes this check. An empty array throws
		// ArrayIndexOutOfBoundsException here.
		if (controlPoints[0] < 0 || controlPoints[controlPoints.length-1] < 0) {
			throw new IllegalArgumentException("Fade Actions must always start and end at an opacity above 0.");
		}
		
		this.fadable = fadable;
		this.resetFirstPoint = resetFirstPoint;
	}

	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) {
		Log.tagD("FadeAction", "Saving/Loading FadeActions is not implemented");
	}
	
	@Override
	public void saveState(PLStateSaver stateSaver) {
		Log.tagD("FadeAction", "Saving/Loading FadeActions is not implemented");
	}
	
	@Override
	protected void prepareForFirstUpdate() {
		if (resetFirstPoint) {
			// This seeds the curve from the opacity at start time, not at construction.
			controlPoints[0][0] = fadable.getOpacity();
		}
	}

	@Override
	protected void update(float[] values) {
		fadable.setOpacity(values[0]);
	}
}
