package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Colorable;
import com.welronix.util.Log;
import com.welronix.util.RGBAColor;

/** A BezierAction that interpolates an object's Red, Green, Blue and opacity values.
 * This object must implement {@link com.welronix.ui.interfaces.Colorable}.
 */
public class ColorAction extends BezierAction {
	protected ColorAction(PLStateLoader stateLoader) {
		super(stateLoader);
	}

	/** Interpolates from startColor to endColor. The starting color is used as
	 * given and is not replaced with the object's current color.
	 * @param colorable    The object on which to call setColor.
	 * @param duration    The duration of the action in seconds.
	 * @param startColor    The color at the beginning of the action.
	 * @param endColor    The color at the end of the action.
	 */
	public ColorAction(Colorable colorable, float duration, RGBAColor startColor, RGBAColor endColor) {
		// Each row is one channel with the start point followed by the end point, the layout
		// BezierAction expects: red, green, blue, then opacity.
		this(colorable, duration, new float[][] {
			{startColor.r, endColor.r},
			{startColor.g, endColor.g},
			{startColor.b, endColor.b},
			{startColor.a, endColor.a},
		}, false);
	}
	
	/** Creates an action that interpolates from the current color of the
	 * Colorable, read when the action starts, to the given color.
	 * @param colorable    The object to color.
	 * @param duration    The duration of the action in seconds.
	 * @param color    The color at the end of the action.
	 */
	public ColorAction(Colorable colorable, float duration, RGBAColor color) {
		// The leading zeros are placeholders. resetFirstPoint is true, so prepareForFirstUpdate
		// overwrites them with the object's color before the first update.
		this(colorable, duration, new float[][] {
			{0, color.r},
			{0, color.g},
			{0, color.b},
			{0, color.a},
		}, true);
	}

	/** Creates an instantaneous action that sets the Colorable's color
	 * to the desired color as soon as the action is updated.
	 * @param colorable    The object to color.
	 * @param color    The color to set.
	 */
	public ColorAction(Colorable colorable, RGBAColor color) {
		// With a single point per channel and a zero duration, the action sets the color once
		// instead of interpolating.
		this(colorable, 0, new float[][] {
			{color.r},
			{color.g},
			{color.b},
			{color.a},
		}, false);
	}
	
	private Colorable colorable;
	private boolean resetFirstPoint;
	
	/** Creates a new Action that interpolates the colors using Bezier curves.
	 * @param colorable    The object to animate.
	 * @param duration    The duration in seconds.
	 * @param controlPoints    The control points; 3 or 4 float arrays,
	 * arranged with Red in controlPoints[0], Green in controlPoints[1], Blue in
	 * controlPoints[2] and, optionally, opacity in controlPoints[3].
	 * @param resetFirstPoint    true if the first control point should be reset to the
	 * object's color when the action starts
	 */
	public ColorAction(Colorable colorable, float duration, float[][] controlPoints, boolean resetFirstPoint) {
		super(duration, controlPoints);

		// The check runs after super has stored the points, so a bad array still reaches
		// BezierAction before the exception is thrown.
		if (controlPoints.length < 3 || controlPoints.length > 4) {
			throw new IllegalArgumentException("Color Actions must have either 3 or 4 control point arrays.");
		}
		
		this.colorable = colorable;
		this.resetFirstPoint = resetFirstPoint;
	}

	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) {
		Log.tagD("ColorAction", "Saving/Loading ColorActions is not implemented");
	}
	
	@Override
	public void saveState(PLStateSaver stateSaver) {
		Log.tagD("ColorAction", "Saving/Loading ColorActions is not implemented");
	}
	
	@Override
	protected void prepareForFirstUpdate() {
		// This reads the object's color at start rather than at construction, so a colorable
		// changed in between still animates from where it really is.
		if (resetFirstPoint) {
			controlPoints[0][0] = colorable.getRed();
			controlPoints[1][0] = colorable.getGreen();
			controlPoints[2][0] = colorable.getBlue();
			// With only three rows there is no opacity channel to seed.
			if (controlPoints.length > 3) {
				controlPoints[3][0] = colorable.getOpacity();
			}
		}
	}

	@Override
	protected void update(float[] values) {
		float opacity;
		// A three-channel action leaves opacity alone by passing the object's current opacity back
		// unchanged.
		if (values.length > 3) {
			opacity = values[3];
		} else {
			opacity = colorable.getOpacity();
		}
		colorable.setColor(values[0], values[1], values[2], opacity);
	}
}
