package com.welronix.ui.animation;

import com.welronix.ui.Image;
import com.welronix.ui.View;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An AnimationSequence describes a sequence of animation frames for one or more animated views.
 * This class is very low-level; normally, applications should only use this class when they want
 * to do custom runtime generation of animation sequences.
 *
 * @see Animation
 * @see AnimationView
 */
public class AnimationSequence
{
    /**
     * When added to a View that is the root of a sibling group, specifies that the width of the entire
     * group will not change in response to changes when the parent node's bounds change.
     */
    public static final int AUTORESIZING_NONE           = 0x0000;
    /**
     * When added to a View that is the root of a sibling group, specifies that the distance between the left edge
     * of the group and the left edge of the parent is flexible.
     */
    public static final int AUTORESIZING_FLEXIBLE_LEFT_MARGIN   = 0x0001;
    /**
     * When added to a View that is the root of a sibling group, specifies that the width of the group will be
     * adjusted to consume or relinquish space when the parent's width changes.
     */
    public static final int AUTORESIZING_FLEXIBLE_WIDTH         = 0x0002;
    /**
     * When added to a View that is the root of a sibling group, specifies that the distance between the right edge
     * of the group and the right edge of the parent is flexible.
     */
    public static final int AUTORESIZING_FLEXIBLE_RIGHT_MARGIN  = 0x0004;
    /**
     * When added to a View that is the root of a sibling group, specifies that the distance between the top edge
     * of the group and the top edge of the parent is flexible.
     */
    public static final int AUTORESIZING_FLEXIBLE_TOP_MARGIN    = 0x0008;
    /**
     * When added to a View that is the root of a sibling group, specifies that the height of the group will be
     * adjusted to consume or relinquish space when the parent's height changes.
     */
    public static final int AUTORESIZING_FLEXIBLE_HEIGHT        = 0x0010;
    /**
     * When added to a View that is the root of a sibling group, specifies that the distance between the bottom edge
     * of the group and the bottom edge of the parent is flexible.
     */
    public static final int AUTORESIZING_FLEXIBLE_BOTTOM_MARGIN = 0x0020;

    /**
     * The key to the user info map that is passed in the "CSAnimationSequenceViewsChanged", "CSAnimationSequenceKeyframesChanged" notifications.
     * The object for this key is an AnimatedViewInfo whose keyframes are being changed.
     */
    public static final String CHANGED_VIEW_KEY = "CSAnimationSequenceView";

    /**
     * This Notification is sent when the views in animation sequence change (i.e. a view is added, removed, or replaced)
     */
    public static final String VIEWS_CHANGED_NOTIFICATION = "CSAnimationSequenceViewsChanged";
    /**
     * This Notification is sent when the keyframes in a sequence change (i.e. a keyframe is added or removed)
     */
    public static final String KEYFRAMES_CHANGED_NOTIFICATION = "CSAnimationSequenceKeyframesChanged";
    /**
     * This Notification is sent when the static configuration of an animation changes
     */
    public static final String STATIC_CONFIG_CHANGED_NOTIFICATION = "CSAnimationSequenceStaticConfigChanged";

    /**
     * A TemporalMap allows remapping time during an animation from linear time to some non-linear time scale.
     * This allows the defining of non-linear animations, like ease-in and ease-out animations.
     */
    public interface TemporalMap
    {
        /**
         * Map the frame time from a linear scale to a nonlinear scale
         * @param f The linear time t, from 0.0 to 1.0
         * @return The nonlinearly mapped time
         */
        public float map(float f);
    }

    /**
     * A TemporalMap like {@link #LINEAR_MAP} but which returns 0.0 while the time is less than
     * 1.0, then returns 1.0 when the time is greater than or equal to 1.0.  This is used to
     * implement non-interpolated key frames.
     */
    public static final TemporalMap INSTANTANEOUS_MAP = new TemporalMap() {

        public float map(float f)
        {
            // Holds at 0 for the whole span and jumps to the next key only on reaching it.
            if (f >= 1f) return 1f;
            return 0f;
        }};

    /**
     * A TemporalMap that doesn't do any mapping at all--time increases linearly throughout most of the
     * sequence.
     */
    public static final TemporalMap LINEAR_MAP = new TemporalMap() {

        public float map(float f)
        {
            return f;
        }};

    /**
     * A TemporalMap that makes it appear that objects slowly accelerate into their final destination frame.
     */
    public static final TemporalMap EASE_IN = new BezierTemporalMap(.1f, .15f);
    /**
     * A TemporalMap that makes objects appear to decelerate as they approach their destination frame.
     */
    public static final TemporalMap EASE_OUT = new BezierTemporalMap(.85f, .9f);

    /**
     * A TemporalMap that makes objects appear to accelerate at the start and decelerate toward the end
     */
    public static final TemporalMap EASE_IN_EASE_OUT = new BezierTemporalMap(.1f, .9f);

    /**
     * A TemporalMap based on a cubic Bezier spline with control points at (0, 0), (x1, y1), (x2, y2) and (1, 1)
     */
    public static class BezierTemporalMap2D implements TemporalMap {
        private static final float MAX_2D_BEZIER_ERROR = 0.005F;
        float cubicA;
        float cubicB;
        float cubicC;

        float y1;
        float y2;

        float midT;
        float lastX;
        float lastT;

        public BezierTemporalMap2D(float y1, float y2, float x1, float x2) {
            this.y1 = y1;
            this.y2 = y2;
            this.cubicC = 3.0F*x1;
            this.cubicB = 3.0F*(x2 - x1) - this.cubicC;
            this.cubicA = 1.0F - this.cubicC - this.cubicB;
            this.midT = findTForX(0.5F, this.cubicA, this.cubicB, this.cubicC);
        }

        /**
         * Bisection on the curve's x(t), which must rise monotonically on 0 to 1. It stops when x
         * is within 0.005 of the target, and it does not end if that tolerance is never reached.
         */
        private static final float findTForX(float xVal, float cubicA, float cubicB, float cubicC) {
            float high = 1.0F;
            float low = 0.0F;

            float t;
            float x;
            do {
                t = (low + high) * 0.5F;
                x = ((cubicA * t + cubicB) * t + cubicC) * t;
                if(x < xVal) {
                    low = t;
                } else {
                    high = t;
                }
            } while(Math.abs(x - xVal) > 0.005F);

            return t;
        }

        private static final float cubicBezierValue(float y1, float y2, float t) {
            float minusT = 1.0F - t;
            // Bernstein form with end points 0 and 1. For example, y1 = 0.1, y2 = 0.9 and t = 0.5
            // give (0.5 * 1.5 + 0.25) * 0.5 = 0.5.
            return ((minusT * y1 + t * y2) * (3.0F * minusT) + t * t) * t;
        }

        /**
         * Runs one Newton step from the previous solution, which is accurate when f changes slowly
         * between calls. If the slope is small compared with the error, it restarts from the
         * midpoint of the matching half of the curve. This keeps state, so one instance must not
         * be shared across threads.
         */
        public float map(float f) {
            float error = f - this.lastX;
            float d = (3.0F * this.cubicA * this.lastT + 2.0F * this.cubicB) * this.lastT + this.cubicC;
            if(Math.abs(d) <= (Math.abs(error) * 4.0F)) {
                // Restart from the middle of the half of the curve the input falls in
                if(f < 0.5F) {
                    this.lastT = this.midT * 0.5F;
                } else {
                    this.lastT = (this.midT + 1.0F) * 0.5F;
                }

                this.lastX = ((this.cubicA * this.lastT + this.cubicB) * this.lastT + this.cubicC) * this.lastT;
                error = f - this.lastX;

                // Derivative at the restarted estimate
                d = (3.0F * this.cubicA * this.lastT + 2.0F * this.cubicB) * this.lastT + this.cubicC;
            }

            float lastEval = this.lastT = error / d + this.lastT;
            this.lastX = ((this.cubicA * lastEval + this.cubicB) * lastEval + this.cubicC) * lastEval;
            return cubicBezierValue(this.y1, this.y2, lastEval);
        }

    }

    /**
     * A TemporalMap that maps time based on a cubic Bezier interpolation determined by a pair of
     * control values, starting at 0.0, ending at 1.0, and using the specified values for the two
     * control values.
     *
     * Both ControlValues1 and ControlValue2 must be between 0f and 1f.
     */
    public static class BezierTemporalMap implements TemporalMap
    {
        private float y1;
        private float y2;

        public BezierTemporalMap(float controlValue1, float controlValue2)
        {
            this.y1 = controlValue1;
            this.y2 = controlValue2;
        }

        public float map(float f)
        {
            float minusf = 1f - f;
            // Same curve shape as cubicBezierValue, applied directly to the time. At f = 0 it
            // returns 0, and at f = 1 it returns 1.
            return ((minusf*y1 + f*y2)*(3f*minusf) + f*f)*f;
        }
    }
    /**
     * A KeyFrame represents a value to be generated for a particular property at a specified time within the
     * sequence.
     */
    public static class KeyFrame
    {
        public static enum Type {
            LINEAR,BEZIER
        }
        /**
         * The value to be generated for this property at the time specified by this KeyFrame
         */
        public float value;
        /**
         * The type of interpolation used on this key frame.  The only values available today are constants derived
         * from {@link Type}.
         * 
         * Type.LINEAR implies that the value for keyframe times preceding this keyframe are determined by
         * linearly interpolating between the value of the previous keyframe and the value of this keyframe,
         * according to the time mapping specified by the {@link #map} of the previous keyframe.
         * 
         * Type.BEZIER implies that the value for keyframe times preceding this keyframe are determined by
         * interpolating cubically between this keyframe value and the previous keyframe value.
         * The positioning of this keyframe value relative to the previous and subsequent keyframes is determined
         * by the {@link #preHandle} and {@link #postHandle} values.
         */
        public Type type;
        /**
         * The time-scaling function to use.  The default is {@link #LINEAR_MAP}.
         */
        public TemporalMap map = LINEAR_MAP;
        /**
         * The preHandle value used by this KeyFrame
         * @see #value
         */
        public float preHandle;
        /**
         * The postHandle value used by this KeyFrame
         * @see #value
         */
        public float postHandle;

        /**
         * Creates a new KeyFrame with the specified static value and {@link #type} set to Type.LINEAR.
         * @param value The value of the KeyFrame
         */
        public KeyFrame(float value)
        {
            this.value = value;
            this.type = Type.LINEAR;
        }
        /**
         * Creates a new KeyFrame with the specified value and cubic spline controls, and sets
         * the {@link #type} to Type.BEZIER.
         * <p>
         *
         * @param preHandle The value used as the before parameter in interpolating between the previously-created
         *        key frame and this key frame
         * @param value The value of the KeyFrame
         * @param postHandle The value used as the after parameter in interpolating between the previously-created
         *        key frame and this key frame
         */
        public KeyFrame(float preHandle, float value, float postHandle)
        {
            this.preHandle = preHandle;
            this.value = value;
            this.postHandle = postHandle;
            this.type = Type.BEZIER;
        }

        /**
         * Creates a new KeyFrame by duplicating another KeyFrame.
         * @param frame The KeyFrame to duplicate
         */
        public KeyFrame(KeyFrame frame)
        {
            set(frame);
        }

        /**
         * Copies the values of one KeyFrame into the current KeyFrame
         * @param frame The KeyFrame to be copied
         */
        public void set(KeyFrame frame)
        {
            this.type = frame.type;
            this.value = frame.value;
            this.preHandle = frame.preHandle;
            this.postHandle = frame.postHandle;
            this.map = frame.map;
        }
    }

    /**
     * This interface represents any type of action that can be executed as part of running an animation sequence.
     *
     * An action for an animation sequence will be called once each frame from which a key frame gets crossed.  It will
     * only be called if it's on an AnimationView that's currently running the animation sequence.
     *
     * This interface is used in the {@link Property#ACTIONS} property.
     */
    public interface AnimationSequenceAction
    {
        /**
         * This method is called once per frame in which the key frame gets executed.
         * <p>This method may be called again if the animation is rewound to a point in time well before this frame.
         *
         *
         * @param animationSequence the sequence which contains this instance of the action.
         * @param animatedViewInfo the animated view which contains this instance of the action.
         * @param view the CS view constructed according to the animatedViewInfo.
         */
        void run(AnimationSequence animationSequence, AnimatedViewInfo animatedViewInfo, View view);
    }

    /**
     * The type of value held by a KeyFrame
     */
    public static enum PropertyType
    {
        FLOAT,
        STRING,
        
        INT,

        ACTION
    }


    public static enum Property
    {
        /**
         * The x component of the view's position
         */
        POSITION_X(PropertyType.FLOAT),
        /**
         * The y component of the view's position
         */
        POSITION_Y(PropertyType.FLOAT),
        /**
         * The scale of the view along the x axis
         */
        SCALE_X(PropertyType.FLOAT),
        /**
         * The scale of the view along the y axis
         */
        SCALE_Y(PropertyType.FLOAT),
        /**
         * The angle of rotation for the view
         */
        ROTATION(PropertyType.FLOAT),
        /**
         * RGBA color composite for rgb tint on this view--
         * these properties reference the red component of the color
         */
        COLOR_RED(PropertyType.FLOAT),
        /**
         * RGBA color composite for rgb tint on this view--
         * these properties reference the green component of the color
         */
        COLOR_GREEN(PropertyType.FLOAT),
        /**
         * RGBA color composite for rgb tint on this view--
         * these properties reference the blue component of the color
         */
        COLOR_BLUE(PropertyType.FLOAT),
        /**
         * RGBA color composite for rgb tint on this view--
         * these properties reference the alpha component of the color
         */
        COLOR_ALPHA(PropertyType.FLOAT),
        /**
         * The X value of the anchor point of the view, as a proportion of the view
         */
        ANCHOR_X(PropertyType.FLOAT),
        /**
         * The Y value of the anchor point of the view, as a proportion of the view
         */
        ANCHOR_Y(PropertyType.FLOAT),
        /**
         * The filename of the image the view is displaying (only for AnimationSprite)
         */
        IMAGE_NAME(PropertyType.STRING),
        /**
         * The name of the sequence the view is displaying (only for AnimationView)
         */
        SEQUENCE_NAME(PropertyType.STRING),
        /**
         * The width of the view
         */
        SIZE_X(PropertyType.FLOAT),
        /**
         * The height of the view
         */
        SIZE_Y(PropertyType.FLOAT),
        /**
         * The font used in this view (only for AnimationLabel)
         */
        FONT_NAME(PropertyType.STRING),
        /**
         * Extra x separator between letters in the view (only for AnimationLabel).
         */
        TRACKING(PropertyType.FLOAT),
        /**
         * The alignment of the view (only for AnimationLabel)
         */
        ALIGNMENT(PropertyType.INT),
        /**
         * Whether or not the view will wrap (only for AnimationLabel)
         */
        WRAPPING(PropertyType.INT),
        /**
         * Text to be displayed in the view (only for AnimationLabel)
         */
        TEXT(PropertyType.STRING),
        /**
         * The draw mode, which determines how the image will scale if the size changes
         * (only for AnimationSprite)
         * 
         * Valid values are defined in DrawMode.
         */
        IMAGE_DISPLAY_MODE(PropertyType.INT),
        /**
         * The top edge inset for this image
         */
        EDGE_INSETS_TOP(PropertyType.FLOAT),
        /**
         * The left edge inset for this image
         */
        EDGE_INSETS_LEFT(PropertyType.FLOAT),
        /**
         * The bottom edge inset for this image
         */
        EDGE_INSETS_BOTTOM(PropertyType.FLOAT),
        /**
         * The right edge inset for this image
         */
        EDGE_INSETS_RIGHT(PropertyType.FLOAT),
        /**
         * Whether or not the animated view will clip its subviews
         */
        CLIPPING(PropertyType.INT),
        /**
         * The optional animation sequence actions to be executed when the animation crosses frame boundaries.
         */
        ACTIONS(PropertyType.ACTION);

        PropertyType type;

        private Property(PropertyType propertyType)
        {
            type = propertyType;
        }

        public PropertyType getType()
        {
            return type;
        }
    };


    /**
     * Indexed by Property ordinal, so the order must match the Property enum. The table has one
     * more entry than the enum's 27 constants; only the first entries are read.
     */
    static final float[] DEFAULT_FLOAT_PROPERTIES = {
        0f,
        0f,
        1f,
        1f,
        0f,
        1f,
        1f,
        1f,
        1f,
        0.5f,
        0.5f,
        0f,
        0f,
        0f,
        0f,
        0f,
        0f,
        0f,
        0f,
        0f,
        0f,
        0f,
        0f,
        0f,
        0f,
        0f,
    };

    /**
     * Indexed by Property ordinal. The 4 lines up with IMAGE_DISPLAY_MODE. Non-INT slots only pad
     * the index.
     */
    static final int[] DEFAULT_INT_PROPERTIES = {
        0,
        0,
        1,
        1,
        0,
        1,
        1,
        1,
        1,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        4,
        0,
        0,
        0,
        0,
        0,
    };

    /** Blocks for setting properties more efficiently */
    private static final PropertySetter[] PROPERTY_SETTERS = {
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
                viewContext.positionX = value;
                viewContext.positionUpdated = true;
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }

            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
                viewContext.positionY = value;
                viewContext.positionUpdated = true;
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
                viewContext.scaleX = value;
                viewContext.scaleUpdated = true;
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
                viewContext.scaleY = value;
                viewContext.scaleUpdated = true;
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
                viewContext.csView.setRotation(value);
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
                viewContext.colorRed = value;
                viewContext.colorUpdated = true;
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
                viewContext.colorGreen = value;
                viewContext.colorUpdated = true;
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
                viewContext.colorBlue = value;
                viewContext.colorUpdated = true;
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
                viewContext.colorAlpha = value;
                viewContext.colorUpdated = true;
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
                viewContext.anchorX = value;
                viewContext.anchorUpdated = true;
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
                viewContext.anchorY = value;
                viewContext.anchorUpdated = true;
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
                ImageView view = (ImageView) viewContext.csView;
                view.setImageName(stringOrNull(value));
                Size sz = viewContext.animatedView.getAnimation().getImageSize(stringOrNull(value));
                Image image = view.getImage();
                if(image != null) {
                    // The base scale maps the loaded image's pixel size to the size the animation
                    // declares for that name. For example, a declared width of 64 with a 128-pixel
                    // image gives baseScaleX 0.5.
                    viewContext.baseScaleX = sz.width/image.getWidth();
                    viewContext.baseScaleY = sz.height/image.getHeight();
                } else {
                    viewContext.baseScaleX = viewContext.baseScaleY = 1f;
                }
                // Changing the image changes the base scale, so an explicit size has to be divided
                // again by the new base scale.
                viewContext.sizeUpdated = viewContext.explicitlySized;
                viewContext.scaleUpdated = true;
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
                ((AnimationView) viewContext.csView).setSequence(viewContext.animatedView.getAnimation().getSequence(
                    stringOrNull(value)));
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
                viewContext.sizeX = value;
                viewContext.sizeUpdated = viewContext.explicitlySized;
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
                viewContext.sizeY = value;
                viewContext.sizeUpdated = viewContext.explicitlySized;
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
                ((Label) viewContext.csView).setFont(viewContext.animatedView.getAnimation().getFontNamed(
                    stringOrNull(value)));
                viewContext.baseScaleX = viewContext.baseScaleY = viewContext.animatedView.getAnimation().getScaleForFont(
                    stringOrNull(value));
                viewContext.scaleUpdated = true;
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
                ((Label) viewContext.csView).setTracking(value);
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            }},
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
                ((Label) viewContext.csView).setAlignment(AnchorAlignment.getAlignment(value));
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
                ((Label) viewContext.csView).setWraps(value != 0);
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
                ((Label) viewContext.csView).setText(value);
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
                ImageView imageView = (ImageView) viewContext.csView;
                imageView.setDrawMode(ImageView.DrawMode.values()[value]);
                // Only CROP lets the image define the size. Every other draw mode uses the
                // animated SIZE_X and SIZE_Y values. On switching to CROP, the view is resized to
                // the image size at the current time, and pending size writes are cancelled.
                boolean explicitlySized = value != ImageView.DrawMode.CROP.ordinal();
                if(viewContext.explicitlySized != explicitlySized) {
                    viewContext.explicitlySized = explicitlySized;
                    if(viewContext.explicitlySized) {
                        viewContext.sizeUpdated = true;
                    } else {
                        imageView.setSize(viewContext.animatedView.getAnimation().getImageSize(
                            stringOrNull(viewContext.animationSequence.getStringProperty(viewContext.animatedView, Property.IMAGE_NAME, viewContext.time))));
                        viewContext.sizeUpdated = false;
                    }
                }
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            } },
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
                viewContext.insetsTop = value;
                viewContext.insetsUpdated = true;
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            }},
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
                viewContext.insetsLeft = value;
                viewContext.insetsUpdated = true;
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            }},
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
                viewContext.insetsBottom = value;
                viewContext.insetsUpdated = true;
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            }},
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
                viewContext.insetsRight = value;
                viewContext.insetsUpdated = true;
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            }},
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
                viewContext.csView.setClippingEnabled(value != 0);
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
            }},
        new PropertySetter() {
            public void setFloat(AnimationViewContext viewContext, float value)
            {
            }
            public void setString(AnimationViewContext viewContext, CharSequence value)
            {
            }

            public void setInt(AnimationViewContext viewContext, int value) {
            }
            public void setAction(
                    AnimationViewContext animationViewContext,
                    AnimationSequenceAction action) {
                action.run(animationViewContext.animationSequence, animationViewContext.animatedView, animationViewContext.csView);
            }},
    };

    /* package */static class AnimationViewContext
    {
        int[] currentFrames = new int[Property.values().length];
        int[] animatingProperties = new int[Property.values().length];
        public int animatingPropertyCount;
        private KeyFrameSequence[] sequences;
        public float time;
        private boolean needReset;
        public AnimatedViewInfo animatedView;
        public View csView;
        public AnimationSequence animationSequence;
        public boolean sizeUpdated;
        public float sizeX;
        public float sizeY;
        public float scaleY;
        public float scaleX;
        public float positionY;
        public float positionX;
        public float colorAlpha;

        public float colorBlue;
        public float colorGreen;
        public float colorRed;
        public float anchorY;
        public float anchorX;
        public boolean colorUpdated;
        public boolean scaleUpdated;
        public boolean positionUpdated;
        public boolean anchorUpdated;
        public float baseScaleX;
        public float baseScaleY;
        public boolean explicitlySized;
        public boolean insetsUpdated;
        public float insetsTop;
        public float insetsRight;
        public float insetsBottom;
        public float insetsLeft;

        public AnimationViewContext(AnimatedViewInfo animatedViewInfo, View csView, AnimationSequence animationSequence, boolean reuse)
        {
            this.animatedView = animatedViewInfo;
            this.csView = csView;
            this.animationSequence = animationSequence;
            sequences = this.animationSequence.keyFrames.get(animatedViewInfo).sequences;
            scaleY = scaleX = baseScaleX = baseScaleY = colorAlpha = colorBlue = colorGreen = colorRed = 1f;
            positionX = positionY = 0f;
            anchorX = anchorY = 0.5f;
            needReset = true;
            // Sprites and nested animation views take their size from their image or sequence, so
            // SIZE_X and SIZE_Y are pushed to the view only for other types, or for sprites whose
            // draw mode is not CROP.
            explicitlySized = animatedViewInfo.getType() != AnimatedViewInfo.Type.SPRITE && animatedViewInfo.getType() != AnimatedViewInfo.Type.ANIMATION_VIEW;
            anchorUpdated = true;
            // When a view is reused, its current position, color and scale are left as they are.
            // Only new views get their flags forced, so the first update writes every value.
            if(!reuse) {
                positionUpdated = colorUpdated = scaleUpdated = true;
                if(animatedViewInfo.getType() == AnimatedViewInfo.Type.SPRITE) {
                    insetsUpdated = true;
                    ((ImageView)csView).setDrawMode(ImageView.DrawMode.CROP);
                    Image image = ((ImageView)csView).getImage();
                    if(image != null) {
                        csView.setSize(image.getWidth(), image.getHeight());
                    } else {
                        csView.setSize(0, 0);
                    }
                }
            }
            NotificationCenter.getDefaultCenter().addObserver(this, "keyframesChanged", KEYFRAMES_CHANGED_NOTIFICATION, animationSequence);
        }

        private void keyframesChanged(Notification n)
        {
            // The flag is sticky: once any change for this view arrives, it stays set until the
            // next update calls reset(). Changes for other views in the same sequence are ignored.
            needReset = needReset || n.getUserInfo().get(CHANGED_VIEW_KEY) == animatedView;
        }

        public void update(float dt)
        {
            // The new time is computed before reset() runs, because reset() sets time to 0.
            // Computing it first keeps the elapsed time through a reset that a keyframe change
            // triggered.
            float newTime = time + dt;
            if (needReset) reset();
            time = newTime;

            int propIndex, dstIndex, propName, currFrame, nextFrame, stop;
            KeyFrameSequence seq;
            float timeOffset, blendValue, blendMapped, blendInverse, keyDuration;

            dstIndex = 0;
            // The loop compacts animatingProperties in place: dstIndex only advances for
            // properties that still have a later key frame, so finished properties drop out and
            // are never evaluated again until reset().
            for (propIndex = 0; propIndex < animatingPropertyCount; propIndex++)
            {
                propName = animatingProperties[propIndex];
                animatingProperties[dstIndex] = propName;
                seq = sequences[propName];
                currFrame = currentFrames[propName];

                // Key frame times are sorted ascending, so if the current frame's time is still at
                // or after now, nothing has been crossed yet and the property keeps its slot in
                // the compacted list.
                if (seq.frames[currFrame].time >= time)
                {
                    dstIndex++;
                    continue;
                }
                nextFrame = currFrame;
                stop = seq.count;
                // Advances past every key frame whose time is at or before now, so a large dt that
                // crosses several frames lands on the last one crossed. Intermediate STRING, INT
                // and ACTION frames skipped this way are never applied.
                while (nextFrame + 1 < stop)
                {
                    if(seq.frames[nextFrame+1].time > time)
                    {
                        break;
                    }
                    nextFrame++;
                }
                // The last key frame has been reached or passed, so its exact value is applied
                // once. Applying it here, instead of leaving the last interpolated value, makes
                // the end state exact even when a frame overshoots the final time.
                if (nextFrame + 1 >= stop)
                {
                    // No dstIndex++: the property has reached its last key frame and stops animating
                    currFrame = nextFrame;
                    if(seq.valueType == PropertyType.FLOAT)
                    {
                        seq.blocks.setFloat(this, seq.frames[currFrame].floatFrame.value);
                    }
                    else if (seq.valueType == PropertyType.STRING)
                    {
                        seq.blocks.setString(this, seq.frames[currFrame].stringFrame);
                    }
                    else if(seq.valueType == PropertyType.INT)
                    {
                        seq.blocks.setInt(this, seq.frames[currFrame].intFrame);
                    }
                    else
                    {
                        seq.blocks.setAction(this, seq.frames[currFrame].actionFrame);
                    }
                    currentFrames[propName] = currFrame;
                    continue;
                }

                currFrame = nextFrame;
                dstIndex++;
                if(seq.valueType == PropertyType.FLOAT)
                {
                    // A frame with INSTANTANEOUS_MAP holds its value until the next key, so once
                    // it has been applied on entering this frame there is nothing to recompute on
                    // later updates.
                    if(seq.frames[currFrame].floatFrame.map == INSTANTANEOUS_MAP && currFrame == currentFrames[propName])
                    {
                        continue;
                    }
                    nextFrame = currFrame + 1;

                    timeOffset = time - seq.frames[currFrame].time;
                    keyDuration = seq.frames[nextFrame].time - seq.frames[currFrame].time;
                    // Fraction of the way from the current key to the next one, in the range 0 to
                    // 1. For example, with keys at 2.0 and 4.0 and time 2.5, the fraction is 0.5 /
                    // 2.0 = 0.25.
                    blendValue = timeOffset / keyDuration;
                    blendMapped = seq.frames[currFrame].floatFrame.map.map(blendValue);
                    blendInverse = 1f - blendMapped;
                
                    // This is a cubic Bezier from the current value d to the next value b. The
                    // outer handles are postHandle of the current key and preHandle of the next
                    // key. A LINEAR end falls back to its own value, which flattens that side of
                    // the curve.
                    if((seq.frames[currFrame].floatFrame.type == KeyFrame.Type.BEZIER) ||
                       (seq.frames[nextFrame].floatFrame.type == KeyFrame.Type.BEZIER))
                    {
                        float d = seq.frames[currFrame].floatFrame.value;
                        float c = seq.frames[currFrame].floatFrame.type == KeyFrame.Type.BEZIER ? seq.frames[currFrame].floatFrame.postHandle : d;
                        float b = seq.frames[nextFrame].floatFrame.value;
                        float a = seq.frames[nextFrame].floatFrame.type == KeyFrame.Type.BEZIER ? seq.frames[nextFrame].floatFrame.preHandle : b;
                        blendValue = (d*(blendInverse*blendInverse*blendInverse) + c*(3f*(blendInverse*blendInverse*blendMapped)) + a*(3f*(blendInverse*blendMapped*blendMapped)) + b*(blendMapped*blendMapped*blendMapped));
                    }
                    else
                    {
                        blendValue = seq.frames[currFrame].floatFrame.value * blendInverse +
                                seq.frames[nextFrame].floatFrame.value * blendMapped;
                    }
                    seq.blocks.setFloat(this, blendValue);
                } else if(currFrame != currentFrames[propName]) {
                    if(seq.valueType == PropertyType.STRING)
                    {
                        seq.blocks.setString(this, seq.frames[currFrame].stringFrame);
                    } else if(seq.valueType == PropertyType.INT) {
                        seq.blocks.setInt(this, seq.frames[currFrame].intFrame);
                    }
                    else
                    {
                        seq.blocks.setAction(this, seq.frames[currFrame].actionFrame);
                    }
                }
                currentFrames[propName] = currFrame;
            }
            this.animatingPropertyCount = dstIndex;

            // Setters only record values and raise flags, and the view is updated once per frame
            // here. Scale is applied before size because size is divided by the base scale that
            // the image and font setters just changed.
            if(anchorUpdated) {
                csView.setAnchorPoint(anchorX, anchorY);
                anchorUpdated = false;
            }
            if(positionUpdated) {
                csView.setPosition(positionX, positionY);
                positionUpdated = false;
            }
            if(scaleUpdated) {
                csView.setScale(scaleX*baseScaleX, scaleY*baseScaleY);
                scaleUpdated = false;
            }
            if(sizeUpdated) {
                // Size is stored in scaled units, so it is divided by the base scale, which the
                // view scale multiplies back in. For example, sizeX 100 with baseScaleX 2 gives a
                // view width of 50.
                csView.setSize(sizeX/baseScaleX, sizeY/baseScaleY);
                sizeUpdated = false;
            }
            if(colorUpdated) {
                csView.setColor(colorRed, colorGreen, colorBlue, colorAlpha);
                colorUpdated = false;
            }
            if(insetsUpdated) {
                ((ImageView)csView).setEdgeInsets(insetsTop/baseScaleY, insetsLeft/baseScaleX, insetsBottom/baseScaleY, insetsRight/baseScaleX);
                insetsUpdated = false;
            }
        }

        /**
         * Seeking replays from time 0 in one step. A nested AnimationView is then moved to the
         * time measured from the start of its current SEQUENCE_NAME key, so the child sequence
         * begins at its own zero.
         */
        public void setTime(float absTime)
        {
            reset();
            update(absTime);
            if (animatedView.getType() == AnimatedViewInfo.Type.ANIMATION_VIEW)
            {
                KeyFrameSequence seq = sequences[Property.SEQUENCE_NAME.ordinal()];
                float time;
                if(seq == null || seq.count <= 0) {
                    time = absTime;
                } else {
                    time = absTime - seq.frames[currentFrames[Property.SEQUENCE_NAME.ordinal()]].time;
                }
                ((AnimationView)csView).setCurrentTime(time);
            }
        }

        /**
         * Every property that has a sequence is put back on the animating list and set to its
         * first key value. A sequence with no frames gets its default instead, and an ACTIONS key
         * is not run during a reset.
         */
        public void reset()
        {
            needReset = false;
            animatingPropertyCount = 0;
            time = 0;

            KeyFrameSequence seq;
            for (int i = 0; i < sequences.length; i++)
            {
                seq = sequences[i];
                if ((seq != null) && (seq.count > 0))
                {
                    animatingProperties[animatingPropertyCount++] = i;
                    if(seq.valueType == PropertyType.FLOAT)
                    {
                        seq.blocks.setFloat(this, seq.frames[0].floatFrame.value);
                    }
                    else if(seq.valueType == PropertyType.STRING)
                    {
                        seq.blocks.setString(this, seq.frames[0].stringFrame);
                    }
                    else if(seq.valueType == PropertyType.INT)
                    {
                        seq.blocks.setInt(this, seq.frames[0].intFrame);
                    }
                }
                else if(seq != null)
                {
                    if(seq.valueType == PropertyType.FLOAT)
                    {
                        seq.blocks.setFloat(this, DEFAULT_FLOAT_PROPERTIES[i]);
                    }
                    else if(seq.valueType == PropertyType.STRING)
                    {
                        seq.blocks.setString(this, null);
                    }
                    else if(seq.valueType == PropertyType.INT)
                    {
                        seq.blocks.setInt(this, DEFAULT_INT_PROPERTIES[i]);
                    }
                }
                currentFrames[i] = 0;
            }
        }
    }

    private static interface InfoGetter {
        public float get(AnimationSequence sequence, AnimatedViewInfo viewInfo, float time);
    }
    
    private static interface DimensionInfoGetter extends InfoGetter {
        public float getScaled(float normal, float scale);
    }
    
    private static class NormalPropertyGetter implements DimensionInfoGetter {
        private Property property;

        public NormalPropertyGetter(Property property) {
            this.property = property;
        }

        public float get(AnimationSequence sequence, AnimatedViewInfo viewInfo, float time) {
            return sequence.getFloatProperty(viewInfo, property, time);
        }

        public float getScaled(float normal, float scale) {
            // Sizes that are whole numbers are rounded after scaling, to match how
            // scaleOrdinaryProperty rounds SIZE values.
            if(isIntegral(normal)) {
                return Math.round(normal*scale);
            } else {
                return normal*scale;
            }
        }
    }

    private static class SequenceSizeGetter implements DimensionInfoGetter {
        private boolean width;

        public SequenceSizeGetter(boolean width) {
            this.width = width;
        }

        public float get(AnimationSequence sequence, AnimatedViewInfo viewInfo, float time) {
            CharSequence sequenceName = sequence.getStringProperty(viewInfo, Property.SEQUENCE_NAME, time);
            // The size comes from the nested sequence named at that time, or 0 if no sequence has
            // that name.
            AnimationSequence otherSequence = sequence.animation.getSequence(stringOrNull(sequenceName));
            if(otherSequence != null) {
                return width ? otherSequence.width : otherSequence.height;
            } else {
                return 0;
            }
        }

        public float getScaled(float normal, float scale) {
            return normal*scale;
        }
    }

    private static class ImageSizeGetter implements DimensionInfoGetter {
        private boolean width;
        private Property property;

        public ImageSizeGetter(boolean width) {
            this.width = width;
            if(this.width) {
                this.property = Property.SIZE_X;
            } else {
                this.property = Property.SIZE_Y;
            }
        }

        /**
         * In CROP mode the size comes from the image named at that time. Otherwise it comes from
         * the animated size property.
         */
        public float get(AnimationSequence sequence, AnimatedViewInfo viewInfo, float time) {
            int drawMode = sequence.getIntProperty(viewInfo, Property.IMAGE_DISPLAY_MODE, time);
            if(drawMode == ImageView.DrawMode.CROP.ordinal()) {
                String imageName = stringOrNull(sequence.getStringProperty(viewInfo, Property.IMAGE_NAME, time));
                Size size = sequence.animation.getImageSize(imageName);
                return width ? size.width : size.height;
            } else {
                return sequence.getFloatProperty(viewInfo, property, time);
            }
        }

        public float getScaled(float normal, float scale) {
            return normal*scale;
        }
    }
    
    private static class KeyFrameSequenceHolder {
        public KeyFrameSequence[] sequences = new KeyFrameSequence[Property.values().length];
        public Dictionary staticConfigData;
        int autoresizingMask;
        public KeyFrameSequenceHolder() {
        }
        
        /**
         * Key frames are copied deeply. Static config is shared, not copied. Only the slots that
         * are non-null in the original are written, so destination slots absent from the original
         * keep their old sequences.
         */
        public void set(KeyFrameSequenceHolder original) {
            staticConfigData = original.staticConfigData;
            autoresizingMask = original.autoresizingMask;
            for(int i = 0; i < sequences.length; i++) {
                if(original.sequences[i] != null) {
                    sequences[i] = new KeyFrameSequence(original.sequences[i]);
                }
            }
        }
    }

    static class KeyFrameSequence
    {
        InternalKeyFrame[] frames;
        int count;
        PropertySetter blocks;

        PropertyType valueType;

        public KeyFrameSequence()
        {
            frames = new InternalKeyFrame[4];
        }

        public KeyFrameSequence(KeyFrameSequence original)
        {
            count = original.count;
            blocks = original.blocks;
            valueType = original.valueType;
            frames = new InternalKeyFrame[count];
            for(int i = 0; i < count; i++) {
                frames[i] = new InternalKeyFrame(original.frames[i]);
            }
        }
    }

    private static class InternalKeyFrame
    {
        public float time;
        public KeyFrame floatFrame;
        public CharSequence stringFrame;
        public int intFrame;

        public AnimationSequenceAction actionFrame;

        public InternalKeyFrame() {
        }

        public InternalKeyFrame(InternalKeyFrame original) {
            time = original.time;
            stringFrame = original.stringFrame;
            intFrame = original.intFrame;
            actionFrame = original.actionFrame;
            if(original.floatFrame != null) {
                floatFrame = new KeyFrame(original.floatFrame);
            }
        }
    }

    private static interface PropertySetter
    {
        public void setFloat(AnimationViewContext viewContext, float value);
        public void setString(AnimationViewContext viewContext, CharSequence value);
        public void setInt(AnimationViewContext viewContext, int value);
        public void setAction(AnimationViewContext viewContext, AnimationSequenceAction action);
    }

    private Animation animation;
    private String name;
    private float duration;
    private float width;
    private float height;
    private float widthResizeWeight;
    private float heightResizeWeight;
    private boolean loops;
    private List<AnimatedViewInfo> views = new ArrayList<AnimatedViewInfo>();

    HashMap<AnimatedViewInfo,KeyFrameSequenceHolder> keyFrames = new HashMap<AnimatedViewInfo,KeyFrameSequenceHolder>();

    private boolean suppressNotifications;

    public AnimationSequence(String name, Animation animation)
    {
        this.name = name;
        this.animation = animation;

        if(!this.animation.addSequence(this)) {
            throw new IllegalArgumentException("Duplicate sequence name in animation");
        }
    }

    /**
     * Notifications are suppressed while the copy is being filled, so observers never see
     * half-built views. Views are matched to the destination animation by identifier.
     */
    AnimationSequence copyForAnimation(Animation destinationAnimation) {
        AnimationSequence result = new AnimationSequence(name, destinationAnimation);
        result.suppressNotifications = true;
        for(AnimatedViewInfo oldView : views) {
            AnimatedViewInfo newView = destinationAnimation.getView(oldView.getIdentifier());
            result.addView(newView);
            KeyFrameSequenceHolder origHolder = keyFrames.get(oldView);
            KeyFrameSequenceHolder newHolder = result.keyFrames.get(newView);
            newHolder.set(origHolder);
        }
        result.duration = duration;
        result.loops = loops;
        result.width = width;
        result.height = height;
        result.suppressNotifications = false;
        result.heightResizeWeight = heightResizeWeight;
        result.widthResizeWeight = widthResizeWeight;
        
        return result;
    }

    /**
     * Returns the name of this sequence
     *
     * @return the name of this sequence
     */
    public String getName()
    {
        return name;
    }

    void setPrimitiveName(String name) {
        this.name = name;
    }

    /**
     * Sets the name of this sequence.
     *
     * @param newName The new name of the sequence.
     */
    public void setName(String newName)
    {
        animation.renameSequence(this, newName);
    }

    /**
     * Returns the length of time this sequence takes to play
     * @return the length of time this sequence takes to play
     */
    public float getDuration()
    {
        return duration;
    }

    /**
     * Returns the width of this sequence, as is used when an {@link AnimationView} used this sequence.
     * @return The width of this sequence
     */
    public float getWidth()
    {
        return width;
    }

    /**
     * Returns the height of this sequence, as is used when an {@link AnimationView} used this sequence.
     * @return The height of this sequence
     */
    public float getHeight()
    {
        return height;
    }

    /**
     * Returns a Size which describes the size of this sequence, as is used when an {@link AnimationView} uses this sequence.
     * This method is intended for use in conjunction with {@link #setSize(Size size)}.
     * 
     * @param size a Size object to reuse. If non-null, then this object will be set and returned. If null, a new one will be allocated.
     * @return a Size object detailing the size of this sequence
     */
    public Size getSize(Size size) {
        if(size == null) {
            size = new Size(width, height);
        } else {
            size.width = width;
            size.height = height;
        }
        return size;
    }

    /**
     * Sets the width of this sequence, as is used when an {@link AnimationView} uses this sequence.
     * 
     * @param width the new width of this sequence.
     */
    public void setWidth(float width)
    {
        this.width = width;
    }

    /**
     * Sets the height of this sequence, as is used when an {@link AnimationView} uses this sequence.
     * 
     * @param height the new height of this sequence.
     */
    public void setHeight(float height)
    {
        this.height = height;
    }

    /**
     * Sets the width and height of this sequence, as is used when an {@link AnimationView} uses this sequence.
     * 
     * @param width the new width of this sequence.
     * @param height the new height of this sequence.
     */
    public void setSize(float width, float height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * Sets the width and height of this sequence, as is used when an {@link AnimationView} uses this sequence.
     * 
     * @param size an Size object describing the new size of this sequence.
     */
    public void setSize(Size size) {
        width = size.width;
        height = size.height;
    }

    /**
     * Sets the length of time this sequence takes to play
     * 
     * @param duration the length of time this sequence takes to play
     */
    public void setDuration(float duration)
    {
        this.duration = duration;
    }
    
    public float getWidthResizeWeight() {
        return widthResizeWeight;
    }
    
    public void setWidthResizeWeight(float resizeWeight) {
        this.widthResizeWeight = resizeWeight;
    }
    
    public float getHeightResizeWeight() {
        return heightResizeWeight;
    }
    
    public void setHeightResizeWeight(float resizeWeight) {
        this.heightResizeWeight = resizeWeight;
    }

    /**
     * Sets whether or not the sequence should loop over when it gets to the end.
     * @param shouldLoop whether or not to loop this sequence
     */
    public void setLoops(boolean shouldLoop)
    {
        this.loops = shouldLoop;
    }

    /**
     * Returns whether this sequence should loop over when it gets to the end
     * @return whether this sequence should loop over when it gets to the end
     */
    public boolean getLoops()
    {
        return loops;
    }

    public Animation getAnimation()
    {
        return animation;
    }

    /**
     * Returns the views in this sequence
     * @return the views in this sequence
     */
    public Collection<AnimatedViewInfo> getViews()
    {
        return views;
    }

    public AnimatedViewInfo getView(String identifier) {
        for(AnimatedViewInfo view : views) {
            if(view.getIdentifier().equals(identifier)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Adds a new view to this sequence
     */
    public void addView(AnimatedViewInfo animatedViewInfo)
    {
        KeyFrameSequenceHolder existingKeyFrames = keyFrames.get(animatedViewInfo);
        if(existingKeyFrames == null) {
            views.add(animatedViewInfo);
            KeyFrameSequenceHolder newKeyFrames = new KeyFrameSequenceHolder();
            keyFrames.put(animatedViewInfo, newKeyFrames);
            if(!suppressNotifications) {
                NotificationCenter.getDefaultCenter().postNotification(VIEWS_CHANGED_NOTIFICATION, this, Collections.singletonMap(CHANGED_VIEW_KEY, animatedViewInfo));
            }
        }
    }

    public void insertView(AnimatedViewInfo animatedViewInfo, int location)
    {
        KeyFrameSequenceHolder existingKeyFrames = keyFrames.get(animatedViewInfo);
        if(existingKeyFrames == null) {
            views.add(location, animatedViewInfo);
            KeyFrameSequenceHolder newKeyFrames = new KeyFrameSequenceHolder();
            keyFrames.put(animatedViewInfo, newKeyFrames);

            if(!suppressNotifications) {
                NotificationCenter.getDefaultCenter().postNotification(VIEWS_CHANGED_NOTIFICATION, this, Collections.singletonMap(CHANGED_VIEW_KEY, animatedViewInfo));
            }
        }
    }

    /**
     * Removes a view from the sequence, and deletes any frames for that view
     * @param animatedView The view to be removed
     */
    public void removeView(AnimatedViewInfo animatedView)
    {
        KeyFrameSequenceHolder frames = keyFrames.get(animatedView);
        if(frames != null) {
            views.remove(animatedView);
            keyFrames.remove(animatedView);

            if(!suppressNotifications) {
                NotificationCenter.getDefaultCenter().postNotification(VIEWS_CHANGED_NOTIFICATION, this, Collections.singletonMap(CHANGED_VIEW_KEY, animatedView));
            }
        }
    }

    public void replaceView(AnimatedViewInfo toReplace, AnimatedViewInfo replacement)
    {
        int index = views.indexOf(toReplace);
        if(index != -1) {
            views.set(index, replacement);
            KeyFrameSequenceHolder old = keyFrames.get(toReplace);
            keyFrames.remove(toReplace);
            keyFrames.put(replacement, old);
            if(toReplace.getType() != replacement.getType()) {
                viewChangedType(replacement);
            }
            if(!suppressNotifications) {
                NotificationCenter.getDefaultCenter().postNotification(VIEWS_CHANGED_NOTIFICATION, this, Collections.singletonMap(CHANGED_VIEW_KEY, toReplace));
                NotificationCenter.getDefaultCenter().postNotification(VIEWS_CHANGED_NOTIFICATION, this, Collections.singletonMap(CHANGED_VIEW_KEY, replacement));
            }
        }
    }

    /**
     * Removes the type-specific properties that the new view type cannot use, so the casts in
     * their setters never run against the wrong view class.
     */
    void viewChangedType(AnimatedViewInfo view) {
        KeyFrameSequenceHolder keys = keyFrames.get(view);
        if(keys != null) {
            if(view.getType() != AnimatedViewInfo.Type.ANIMATION_VIEW) {
                keys.sequences[Property.SEQUENCE_NAME.ordinal()] = null;
            }
            if(view.getType() != AnimatedViewInfo.Type.SPRITE) {
                keys.sequences[Property.IMAGE_NAME.ordinal()] = null;
                keys.sequences[Property.IMAGE_DISPLAY_MODE.ordinal()] = null;
                keys.sequences[Property.EDGE_INSETS_TOP.ordinal()] = null;
                keys.sequences[Property.EDGE_INSETS_LEFT.ordinal()] = null;
                keys.sequences[Property.EDGE_INSETS_BOTTOM.ordinal()] = null;
                keys.sequences[Property.EDGE_INSETS_RIGHT.ordinal()] = null;
            }
            if(view.getType() != AnimatedViewInfo.Type.LABEL) {
                keys.sequences[Property.FONT_NAME.ordinal()] = null;
                keys.sequences[Property.TEXT.ordinal()] = null;
                keys.sequences[Property.TRACKING.ordinal()] = null;
                keys.sequences[Property.ALIGNMENT.ordinal()] = null;
                keys.sequences[Property.WRAPPING.ordinal()] = null;
            }
        }
    }

    public void moveView(int oldIndex, int newIndex)
    {
        if (oldIndex == newIndex)
        {
            return;
        }
        // After the removal, a target after the old slot moves down one. For example, moving index
        // 1 to 4 inserts at 3.
        AnimatedViewInfo viewInfo = views.get(oldIndex);
        views.remove(oldIndex);
        if (newIndex > oldIndex)
        {
            // Removing the view shifted the later indices down by one
            newIndex--;
        }
        views.add(newIndex, viewInfo);
        

        if(!suppressNotifications) {
            NotificationCenter.getDefaultCenter().postNotification(VIEWS_CHANGED_NOTIFICATION, this);
        }
    }

    /**
     * If the string is null, then return null.  Otherwise, return the string.
     *
     * @param string CharSequence to convert to String
     * @returns string, or null if string is null
     */
    private static String stringOrNull(CharSequence string)
    {
        return (string == null) ? null : string.toString();
    }

    /**
     * Get the time of the key frame that immediately follows the given time of the given property of the given view.
     * 
     * @param viewInfo The view whose property keyframe time to find.
     * @param property The name of the property who's keyframe time to find.
     * @param time The time to test.
     * @return The time of the next key frame, or Infinity if no more keyframes proceed this time..
     */
    public float getNextKeyFrame(AnimatedViewInfo viewInfo, Property property, float time) {
        KeyFrameSequenceHolder keys = keyFrames.get(viewInfo);
        if(keys != null) {
            KeyFrameSequence sequence = keys.sequences[property.ordinal()];
            if(sequence != null) {
                for(int i = 0; i < sequence.count; i++) {
                    if(sequence.frames[i].time > time) {
                        return sequence.frames[i].time;
                    }
                }
            }
        }
        return Float.POSITIVE_INFINITY;
    }

    public int getCountOfKeyFrames(AnimatedViewInfo viewInfo, Property property)
    {
        KeyFrameSequenceHolder keys = keyFrames.get(viewInfo);
        if(keys != null) {
            KeyFrameSequence sequence = keys.sequences[property.ordinal()];
            if(sequence != null) {
                return sequence.count;
            }
        }

        return 0;
    }

    public void addKeyFrame(AnimatedViewInfo viewInfo, Property property, float time, KeyFrame value)
    {
        doAddKeyFrame(viewInfo, property, time, value);
    }

    public void addKeyFrame(AnimatedViewInfo viewInfo, Property property, float time, CharSequence value)
    {
        doAddKeyFrame(viewInfo, property, time, value);
    }

    public void addKeyFrame(AnimatedViewInfo viewInfo, Property property, float time, int value)
    {
        doAddKeyFrame(viewInfo, property, time, value);
    }

    public void addKeyFrame(AnimatedViewInfo viewInfo, Property property, float time, AnimationSequenceAction value) {
        doAddKeyFrame(viewInfo, property, time, value);
    }

    /**
     * Key frames are kept sorted by time. A frame at exactly the same time replaces the existing
     * one, and anything else is inserted before the first later frame. The array doubles when
     * full, starting at 4.
     */
    private void doAddKeyFrame(AnimatedViewInfo viewInfo, Property property, float time, Object value) {
        KeyFrameSequenceHolder keys = keyFrames.get(viewInfo);
        if(keys != null) {
            KeyFrameSequence sequence = keys.sequences[property.ordinal()];
            if(sequence == null) {
                sequence = keys.sequences[property.ordinal()] = new KeyFrameSequence();
                sequence.blocks = PROPERTY_SETTERS[property.ordinal()];
                sequence.count = 0;
                sequence.valueType = property.getType();
            }

            int location = sequence.count;
            boolean replaceExisting = false;
            for(int i = 0; i < sequence.count; i++) {
                if(sequence.frames[i].time == time) {
                    location = i;
                    replaceExisting = true;
                    break;
                } else if(sequence.frames[i].time > time) {
                    location = i;
                    break;
                }
            }

            if(!replaceExisting && sequence.count >= sequence.frames.length) {
                InternalKeyFrame[] oldArray = sequence.frames;
                sequence.frames = new InternalKeyFrame[Math.max(oldArray.length*2, 4)];
                System.arraycopy(oldArray, 0, sequence.frames, 0, oldArray.length);
            }
    
            if(!replaceExisting) {
                System.arraycopy(sequence.frames, location, sequence.frames, location+1, sequence.count-location);
                sequence.count++;
            }
            sequence.frames[location] = new InternalKeyFrame();
            sequence.frames[location].time = time;
    
            if(sequence.valueType == PropertyType.FLOAT) {
                // A float key frame is copied, so changing the caller's KeyFrame later does not
                // change the sequence.
                sequence.frames[location].floatFrame = new KeyFrame((KeyFrame)value);
            } else if(sequence.valueType == PropertyType.STRING) {
                sequence.frames[location].stringFrame = (CharSequence)value;
            } else if(sequence.valueType == PropertyType.INT) {
                sequence.frames[location].intFrame = ((Integer) value).intValue();
            } else {
                sequence.frames[location].actionFrame = (AnimationSequenceAction) value;
            }
            if(!suppressNotifications) {
                NotificationCenter.getDefaultCenter().postNotification(KEYFRAMES_CHANGED_NOTIFICATION, this, Collections.singletonMap(CHANGED_VIEW_KEY, viewInfo));
            }
        }
    }

    /**
     * Only an exact time match is removed. The freed slot past count is not cleared and can still
     * hold a reference until it is overwritten.
     */
    public boolean removeKeyFrame(AnimatedViewInfo viewInfo, Property property, float time)
    {
        KeyFrameSequenceHolder keys = keyFrames.get(viewInfo);
        if(keys != null) {
            KeyFrameSequence sequence = keys.sequences[property.ordinal()];
    
            if(sequence != null) {
                int i;
                for(i = 0; i < sequence.count; i++) {
                    if(sequence.frames[i].time == time) {
                        break;
                    }
                }
                if(i < sequence.count) {
                    sequence.frames[i].floatFrame = null;
                    sequence.frames[i].stringFrame = null;
    
                    sequence.count--;
                    System.arraycopy(sequence.frames, i+1, sequence.frames, i, sequence.count-i);
                    
                    if(!suppressNotifications) {
                        NotificationCenter.getDefaultCenter().postNotification(KEYFRAMES_CHANGED_NOTIFICATION, this, Collections.singletonMap(CHANGED_VIEW_KEY, viewInfo));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public void setProperty(AnimatedViewInfo viewInfo, Property property, float time, float value)
    {
        doSetProperty(viewInfo, property, time, Float.valueOf(value));
    }

    public void setProperty(AnimatedViewInfo viewInfo, Property property, float time, CharSequence value)
    {
        doSetProperty(viewInfo, property, time, value);
    }

    public void setProperty(AnimatedViewInfo viewInfo, Property property, float time, int value)
    {
        doSetProperty(viewInfo, property, time, Integer.valueOf(value));
    }

    public void setProperty(AnimatedViewInfo viewInfo, Property property, float time, AnimationSequenceAction value) {
        doSetProperty(viewInfo, property, time, value);
    }

    /**
     * Changes the value of the key frame nearest to the given time; no frame is added. A time past
     * the last key compares the last key against frame 0, and on an equal distance the later key
     * wins.
     */
    private void doSetProperty(AnimatedViewInfo viewInfo, Property property, float time, Object value) {
        KeyFrameSequenceHolder keys = keyFrames.get(viewInfo);
        if(keys != null) {
            KeyFrameSequence sequence = keys.sequences[property.ordinal()];
            if(sequence != null && sequence.count != 0) {
                int left = 0;
                int i;
                for(i = 0; i < sequence.count; i++) {
                    if(sequence.frames[i].time < time) {
                        left = i;
                    } else {
                        break;
                    }
                }
                if(i >= sequence.count) {
                    i = 0;
                }
                if(Math.abs(sequence.frames[left].time-time) < Math.abs(sequence.frames[i].time-time)) {
                    i = left;
                }
                
                if(sequence.valueType == PropertyType.FLOAT) {
                    sequence.frames[i].floatFrame.value = ((Float)value).floatValue();
                } else if(sequence.valueType == PropertyType.STRING) {
                    sequence.frames[i].stringFrame = (CharSequence)value;
                } else if(sequence.valueType == PropertyType.INT) {
                    sequence.frames[i].intFrame = ((Integer) value).intValue();
                } else {
                    sequence.frames[i].actionFrame = (AnimationSequenceAction) value;
                }
                if(!suppressNotifications) {
                    NotificationCenter.getDefaultCenter().postNotification(KEYFRAMES_CHANGED_NOTIFICATION, this, Collections.singletonMap(CHANGED_VIEW_KEY, viewInfo));
                }
            }
        }
    }

    private static float blendFloatFrames(InternalKeyFrame left, InternalKeyFrame right, float time) {
        float keyDuration = right.time - left.time;
        float timeOffset = time - left.time;
        float blendValue = timeOffset / keyDuration;

        float blendMapped = left.floatFrame.map.map(blendValue);
        float blendInverse = 1f - blendMapped;

        if((left.floatFrame.type == KeyFrame.Type.BEZIER) ||
           (right.floatFrame.type == KeyFrame.Type.BEZIER))
        {
            float d = left.floatFrame.value;
            float c = left.floatFrame.type == KeyFrame.Type.BEZIER ? left.floatFrame.postHandle : d;
            float b = right.floatFrame.value;
            float a = right.floatFrame.type == KeyFrame.Type.BEZIER ? right.floatFrame.preHandle : b;
            return (d*(blendInverse*blendInverse*blendInverse) + c*(3f*(blendInverse*blendInverse*blendMapped)) + a*(3f*(blendInverse*blendMapped*blendMapped)) + b*(blendMapped*blendMapped*blendMapped));
        }
        else
        {
            return left.floatFrame.value * blendInverse +
                    right.floatFrame.value * blendMapped;
        }
    }

    public float getFloatProperty(AnimatedViewInfo viewInfo, Property property, float time) {
        KeyFrameSequenceHolder keys = keyFrames.get(viewInfo);

        if(keys == null) {
            return DEFAULT_FLOAT_PROPERTIES[property.ordinal()];
        }

        KeyFrameSequence sequence = keys.sequences[property.ordinal()];

        if(sequence == null || sequence.count == 0) {
            return DEFAULT_FLOAT_PROPERTIES[property.ordinal()];
        }

        return getFloatProperty(sequence, time);
    }

    /**
     * Returns a copy, or fills result if one is given, so callers cannot change the stored frame.
     * Only an exact time match is found.
     */
    public KeyFrame getKeyFrame(AnimatedViewInfo viewInfo, Property property, float time, KeyFrame result) {
        if(property.getType() != PropertyType.FLOAT) {
            throw new IllegalArgumentException("Property \"" + property + "\" is not of type float");
        }
        KeyFrameSequenceHolder keys = keyFrames.get(viewInfo);
        if(keys == null) {
            return null;
        }

        KeyFrameSequence sequence = keys.sequences[property.ordinal()];
        if(sequence == null) {
            return null;
        }

        for(int i = 0; i < sequence.count; i++) {
            if(sequence.frames[i].time == time) {
                KeyFrame frame = sequence.frames[i].floatFrame;
                if(result == null) {
                    return new KeyFrame(frame);
                } else {
                    result.set(frame);
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Uses the last key at or before the given time. Before the first key, the first key is used,
     * so discrete properties hold their first value before it starts.
     */
    private InternalKeyFrame getEffectiveInternalFrame(AnimatedViewInfo viewInfo, Property property, float time) {
        KeyFrameSequenceHolder keys = keyFrames.get(viewInfo);
        if(keys == null) {
            return null;
        }
        KeyFrameSequence sequence = keys.sequences[property.ordinal()];

        if(sequence != null && sequence.count != 0) {
            int left = 0;
            for(int i = 0; i < sequence.count; i++) {
                if(sequence.frames[i].time <= time) {
                    left = i;
                } else {
                    break;
                }
            }
            return sequence.frames[left];
        }
        return null;
    }

    public CharSequence getStringProperty(AnimatedViewInfo viewInfo, Property property, float time)
    {
        InternalKeyFrame frame = getEffectiveInternalFrame(viewInfo, property, time);
        return (frame == null) ? null : frame.stringFrame;
    }

    public int getIntProperty(AnimatedViewInfo viewInfo, Property property, float time) {
        InternalKeyFrame frame = getEffectiveInternalFrame(viewInfo, property, time);
        return (frame == null) ? DEFAULT_INT_PROPERTIES[property.ordinal()] : frame.intFrame;
    }

    public AnimationSequenceAction getActionProperty(AnimatedViewInfo viewInfo, Property property, float time)
    {
        InternalKeyFrame frame = getEffectiveInternalFrame(viewInfo, property, time);
        return (frame == null) ? null : frame.actionFrame;
    }

    public Dictionary getStaticConfig(AnimatedViewInfo viewInfo) {
        KeyFrameSequenceHolder keys = keyFrames.get(viewInfo);
        return keys != null ? keys.staticConfigData : null;
    }

    public void setStaticConfig(Dictionary config, AnimatedViewInfo viewInfo) {
        KeyFrameSequenceHolder keys = keyFrames.get(viewInfo);
        if(keys != null) {
            keys.staticConfigData = config;

            if(!suppressNotifications) {
                NotificationCenter.getDefaultCenter().postNotification(STATIC_CONFIG_CHANGED_NOTIFICATION, this, Collections.singletonMap(CHANGED_VIEW_KEY, viewInfo));
            }
        }
    }

    public int getAutoresizingMaskForView(AnimatedViewInfo viewInfo)
    {
        KeyFrameSequenceHolder keyFrames = this.keyFrames.get(viewInfo);
        return keyFrames != null ? keyFrames.autoresizingMask : 0;
    }

    public void setAutoresizingMask(int mask, AnimatedViewInfo viewInfo) {
        KeyFrameSequenceHolder keyFrames = this.keyFrames.get(viewInfo);
        if(keyFrames != null) {
            keyFrames.autoresizingMask = mask;
        }
    }

    public void copyView(AnimatedViewInfo viewInfo, AnimatedViewInfo newViewInfo) {
        copyView(viewInfo, this, newViewInfo);
    }

    public void copyView(AnimatedViewInfo viewInfo, AnimationSequence sequence, AnimatedViewInfo newViewInfo) {
        if(!sequence.keyFrames.containsKey(viewInfo)) {
            throw new IllegalArgumentException("Original animated view info " + viewInfo + " does not come from the sequence " + sequence);
        }
        if(!keyFrames.containsKey(newViewInfo)) {
            addView(newViewInfo);
        }
        KeyFrameSequenceHolder source = sequence.keyFrames.get(viewInfo);
        KeyFrameSequenceHolder destination = keyFrames.get(newViewInfo);
        destination.set(source);
        
        if(!suppressNotifications) {
            Map<String,Object> userInfo = Collections.singletonMap(CHANGED_VIEW_KEY, (Object)newViewInfo);
            if(destination.staticConfigData != null) {
                NotificationCenter.getDefaultCenter().postNotification(STATIC_CONFIG_CHANGED_NOTIFICATION, this, userInfo);
            }
            NotificationCenter.getDefaultCenter().postNotification(KEYFRAMES_CHANGED_NOTIFICATION, this, userInfo);
        }
    }


    KeyFrameSequence copyKeyframes(AnimatedViewInfo viewInfo, Property property) {
        KeyFrameSequenceHolder holder = keyFrames.get(viewInfo);
        if(holder == null) {
            return null;
        }
        KeyFrameSequence sequence = holder.sequences[property.ordinal()];
        if(sequence == null || sequence.count == 0) {
            return null;
        }
        return new KeyFrameSequence(sequence);
    }

    /**
     * Finds the keys on either side of the given time. Before the first key or after the last one,
     * the value is held flat instead of extrapolated.
     */
    static float getFloatProperty(KeyFrameSequence sequence, float time) {
        int left = 0;
        int i;
        for(i = 0; i < sequence.count; i++) {
            if(sequence.frames[i].time < time) {
                left = i;
            } else {
                break;
            }
        }
        if(i >= sequence.count) {
            i = 0;
        }
        // Covers a time at or before the first key (i is 0) and a time after the last key (i is
        // reset to 0). In both cases there is no later key to blend toward.
        if(left >= i) {
            return sequence.frames[left].floatFrame.value;
        } else {
            return blendFloatFrames(sequence.frames[left], sequence.frames[i], time);
        }
    }

    void setSuppressNotifications(boolean suppressNotifications) {
        this.suppressNotifications = suppressNotifications;
    }

    /**
     * Scales this sequence and all of its relevant properties by the given factor.  If smart is true,
     * things like image sizes, etc. are taken into consideration when scaling each property.
     * 
     * @param viewInfo
     * @param scale
     * @param smart
     */
    void scale(AnimatedViewInfo viewInfo, float scale, boolean smart) {
        if(scale == 1) {
            return;
        }
        KeyFrameSequence[] frames = keyFrames.get(viewInfo).sequences;
        if(!smart) {
            scaleAll(frames[Property.POSITION_X.ordinal()], scale);
            scaleAll(frames[Property.POSITION_Y.ordinal()], scale);

            scaleAll(frames[Property.SIZE_X.ordinal()], scale);
            scaleAll(frames[Property.SIZE_Y.ordinal()], scale);

            scaleAll(frames[Property.EDGE_INSETS_TOP.ordinal()], scale);
            scaleAll(frames[Property.EDGE_INSETS_LEFT.ordinal()], scale);
            scaleAll(frames[Property.EDGE_INSETS_BOTTOM.ordinal()], scale);
            scaleAll(frames[Property.EDGE_INSETS_RIGHT.ordinal()], scale);
        } else {
            scaleSmartPosition(viewInfo, frames, scale);
            scaleSmartScale(viewInfo, frames, scale);
            scaleSmartSize(viewInfo, frames, scale);
            scaleSmartEdges(viewInfo, frames, scale);
        }
    }

    private void scaleAll(KeyFrameSequence sequence, float scale) {
        if(sequence != null) {
            for(int i = 0; i < sequence.count; i++) {
                sequence.frames[i].floatFrame.value *= scale;
                sequence.frames[i].floatFrame.preHandle *= scale;
                sequence.frames[i].floatFrame.postHandle *= scale;
            }
        }
    }

    private void scaleSmartPosition(AnimatedViewInfo viewInfo, KeyFrameSequence[] frames, float scale) {
        DimensionInfoGetter widthGetter = getWidthGetter(viewInfo);
        DimensionInfoGetter heightGetter = getHeightGetter(viewInfo);

        int autoresize = getAutoresizingMaskForView(viewInfo);
        // The right edge is pinned only when the left margin is flexible and the right margin is
        // not. Every other combination pins the left edge.
        scalePositionComponent(viewInfo, frames[Property.POSITION_X.ordinal()], scale, widthGetter, GET_SCALE_X, GET_ANCHOR_X, ((autoresize & (AUTORESIZING_FLEXIBLE_LEFT_MARGIN | AUTORESIZING_FLEXIBLE_RIGHT_MARGIN)) == AUTORESIZING_FLEXIBLE_LEFT_MARGIN));
        scalePositionComponent(viewInfo, frames[Property.POSITION_Y.ordinal()], scale, heightGetter, GET_SCALE_Y, GET_ANCHOR_Y, ((autoresize & (AUTORESIZING_FLEXIBLE_TOP_MARGIN | AUTORESIZING_FLEXIBLE_BOTTOM_MARGIN)) == AUTORESIZING_FLEXIBLE_TOP_MARGIN));
    }

    private DimensionInfoGetter getWidthGetter(AnimatedViewInfo viewInfo) {
        return viewInfo.getType() == AnimatedViewInfo.Type.SPRITE ? GET_WIDTH_IMG : (viewInfo.getType() == AnimatedViewInfo.Type.ANIMATION_VIEW ? GET_WIDTH_SEQ : GET_WIDTH);
    }

    private DimensionInfoGetter getHeightGetter(AnimatedViewInfo viewInfo) {
        return viewInfo.getType() == AnimatedViewInfo.Type.SPRITE ? GET_HEIGHT_IMG : (viewInfo.getType() == AnimatedViewInfo.Type.ANIMATION_VIEW ? GET_HEIGHT_SEQ : GET_HEIGHT);
    }

    /**
     * Where the view's edge lands on a whole pixel, the pinned edge and the scaled size are
     * rounded separately, and the position is rebuilt from them, so edges stay on whole pixels.
     * Handles move by the same rounding adjustment, which keeps curve shapes.
     */
    private void scalePositionComponent(AnimatedViewInfo viewInfo, KeyFrameSequence sequence, float scale, InfoGetter sizeGetter, InfoGetter scaleGetter, InfoGetter anchorGetter, boolean flexible)
    {
        if(sequence == null) {
            return;
        }
        
        for(int i = 0; i < sequence.count; i++) {
            InternalKeyFrame frame = sequence.frames[i];
            float dim = sizeGetter.get(this, viewInfo, frame.time);
            float effectiveSize = dim*scaleGetter.get(this, viewInfo, frame.time);
            if(!isIntegral(effectiveSize)) {
                // Non-integral size, don't bother rounding size computations.
                scaleDirect(frame, scale);
                continue;
            }
            float position = frame.floatFrame.value;
            float anchor = anchorGetter.get(this, viewInfo, frame.time);
            float left = position - effectiveSize*anchor;
            
            if(!isIntegral(left)) {
                // Not close to integral, don't bother rounding
                scaleDirect(frame, scale);
                continue;
            }
            
            float newEffectiveSize = Math.round(effectiveSize*scale);
            float newPosition;
            if(flexible) {
                float right = left + effectiveSize;
                // For example, a left edge of 10, a width of 20 and anchor 0.5 at scale 1.5 give a
                // right edge of round(45) = 45, a width of 30, and a position of 45 - 15 = 30.
                newPosition = Math.round((right)*scale) - (1-anchor)*newEffectiveSize;
            } else {
                newPosition = Math.round((left)*scale) + anchor*newEffectiveSize;
            }
            float adjustment = newPosition - position*scale;
            frame.floatFrame.value = newPosition;
            frame.floatFrame.preHandle = frame.floatFrame.preHandle*scale + adjustment;
            frame.floatFrame.postHandle = frame.floatFrame.postHandle*scale + adjustment;
        }
    }

    private void scaleDirect(InternalKeyFrame frame, float scale)
    {
        frame.floatFrame.value *= scale;
        frame.floatFrame.preHandle *= scale;
        frame.floatFrame.postHandle *= scale;
    }

    private void scaleSmartScale(AnimatedViewInfo viewInfo, KeyFrameSequence[] frames, float scale)
    {
        DimensionInfoGetter xGetter = getWidthGetter(viewInfo);
        DimensionInfoGetter yGetter = getHeightGetter(viewInfo);
        scaleScaleComponent(viewInfo, frames[Property.SCALE_X.ordinal()], scale, xGetter);
        scaleScaleComponent(viewInfo, frames[Property.SCALE_Y.ordinal()], scale, yGetter);
    }

    private void scaleScaleComponent(AnimatedViewInfo viewInfo, KeyFrameSequence sequence, float scale, DimensionInfoGetter sizeGetter)
    {
        if(sequence == null) {
            return;
        }
        
        for(int i = 0; i < sequence.count; i++) {
            InternalKeyFrame frame = sequence.frames[i];
            float dim = sizeGetter.get(this, viewInfo, frame.time);
            float effectiveSize = frame.floatFrame.value;
            
            // Check how close we are to an integral number
            float pixels = dim*effectiveSize;
            if(!isIntegral(pixels)) {
                // Not close to integral, don't bother rounding
                continue;
            }
            
            float desiredScale = scale;
            float originalScale = sizeGetter.getScaled(dim, desiredScale);
            if(originalScale == 0 || effectiveSize == 0) {
                continue;
            }
            // The scale is chosen so the displayed size is a whole number of pixels after the
            // content is resized. getScaled rounds whole-number sizes the same way the content was
            // rounded. A content size or key frame value of 0 is skipped to avoid dividing by zero.
            float rounded = Math.round(pixels*desiredScale)/originalScale;
            float ratio = rounded/(effectiveSize*scale);
            frame.floatFrame.value = rounded;
            frame.floatFrame.preHandle *= scale*ratio;
            frame.floatFrame.postHandle *= scale*ratio;
        }
    }
    
    private void scaleSmartSize(AnimatedViewInfo viewInfo, KeyFrameSequence[] frames, float scale) {
        scaleOrdinaryProperty(viewInfo, frames[Property.SIZE_X.ordinal()], scale);
        scaleOrdinaryProperty(viewInfo, frames[Property.SIZE_Y.ordinal()], scale);
    }
    
    private void scaleOrdinaryProperty(AnimatedViewInfo viewInfo, KeyFrameSequence sequence, float scale)
    {
        if(sequence == null) {
            return;
        }
        
        for(int i = 0; i < sequence.count; i++) {
            InternalKeyFrame frame = sequence.frames[i];
            float value = frame.floatFrame.value;
            
            if(!isIntegral(value)) {
                // Non-integral size, don't bother rounding size computations.
                scaleDirect(frame, scale);
                continue;
            }
            
            // Values that are already whole numbers stay whole. For example, 15 at scale 1.5 gives
            // 22.5, which rounds to 23, and the handles shift by 0.5.
            float newValue = Math.round(value*scale);
            float adjustment = newValue - value*scale;
            frame.floatFrame.value = newValue;
            frame.floatFrame.preHandle = frame.floatFrame.preHandle*scale + adjustment;
            frame.floatFrame.postHandle = frame.floatFrame.postHandle*scale + adjustment;
        }
    }

    private void scaleSmartEdges(AnimatedViewInfo viewInfo, KeyFrameSequence[] frames, float scale) {
        scaleOrdinaryProperty(viewInfo, frames[Property.EDGE_INSETS_TOP.ordinal()], scale);
        scaleOrdinaryProperty(viewInfo, frames[Property.EDGE_INSETS_LEFT.ordinal()], scale);
        scaleOrdinaryProperty(viewInfo, frames[Property.EDGE_INSETS_BOTTOM.ordinal()], scale);
        scaleOrdinaryProperty(viewInfo, frames[Property.EDGE_INSETS_RIGHT.ordinal()], scale);
    }

    private static boolean isIntegral(float d) {
        d = Math.abs(d);
        // Tolerance is 0.01 of a whole number. For example, 3.995 counts as integral and 3.98 does
        // not. Negative values are measured by their absolute value.
        return Math.abs(d-(int)(d+0.5f)) < 0.01f;
    }

    private static final InfoGetter GET_ANCHOR_Y = new NormalPropertyGetter(Property.ANCHOR_Y);

    private static final InfoGetter GET_ANCHOR_X = new NormalPropertyGetter(Property.ANCHOR_X);

    private static final InfoGetter GET_SCALE_Y = new NormalPropertyGetter(Property.SCALE_Y);

    private static final InfoGetter GET_SCALE_X = new NormalPropertyGetter(Property.SCALE_X);

    private static final DimensionInfoGetter GET_HEIGHT_SEQ = new SequenceSizeGetter(false);

    private static final DimensionInfoGetter GET_WIDTH_SEQ = new SequenceSizeGetter(true);

    private static final DimensionInfoGetter GET_HEIGHT = new NormalPropertyGetter(Property.SIZE_Y);

    private static final DimensionInfoGetter GET_WIDTH = new NormalPropertyGetter(Property.SIZE_X);

    private static final DimensionInfoGetter GET_HEIGHT_IMG = new ImageSizeGetter(false);

    private static final DimensionInfoGetter GET_WIDTH_IMG = new ImageSizeGetter(true);
}
