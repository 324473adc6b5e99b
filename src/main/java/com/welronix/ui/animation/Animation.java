package com.welronix.ui.animation;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Font;
import com.welronix.ui.animation.AnimatedViewInfo.Type;
import com.welronix.ui.animation.AnimationSequence.BezierTemporalMap;
import com.welronix.ui.animation.AnimationSequence.BezierTemporalMap2D;
import com.welronix.ui.animation.AnimationSequence.KeyFrame;
import com.welronix.ui.animation.AnimationSequence.KeyFrameSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationSequence.PropertyType;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Size;
import com.welronix.util.WeakValueHashMap;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Collection of AnimationSequences, AnimatedViews, and support information to complete the scene graph of which the
 * sequences animate and manipulate.
 */
public class Animation {
	static private ClassDelegate classDelegate;

	public static ClassDelegate getClassDelegate() {
		return classDelegate;
	}

	public static void setClassDelegate(ClassDelegate _classDelegate) {
		classDelegate = _classDelegate;
	}

	private static final int ROTATION_TYPE_NOT_ROTATED = 0;
	private static final int ROTATION_TYPE_ROTATED_90 = 1;
	private static final int ROTATION_TYPE_ROTATED_180 = 2;
	private static final int ROTATION_TYPE_ROTATED_270 = 3;

	private static final int MAP_TYPE_HOLD = 0;
	private static final int MAP_TYPE_LINEAR = 1;
	private static final int MAP_TYPE_EASE_IN = 2;
	private static final int MAP_TYPE_EASE_OUT = 3;
	private static final int MAP_TYPE_EASE_IN_EASE_OUT = 4;
	private static final int MAP_TYPE_CUSTOM = 5;
	private static final int MAP_TYPE_CUSTOM_2D = 6;

	static private final WeakValueHashMap<String, Dictionary> cache = new WeakValueHashMap<String, Dictionary>();

	/** The sequences for this animation. */
	private HashMap<String, AnimationSequence> sequences;
	/** The animated views used by the sequences in this animation. */
	private HashMap<String, AnimatedViewInfo> views;
	/** The size of the images used by the sequences in this animation. */
	private HashMap<String, Size> imageSizes;
	/** The fonts used by the sequences in this animation. */
	private HashMap<String, Font> fonts;
	/** The scales at which the fonts were stored, since they may not be loaded at the desired size. */
	private HashMap<String, Float> fontScales;
	/** The scale at which the keyframe values were stored. */
	private float animationScale;

	static private final HashMap<String, Property> PROPERTY_NAME_TO_PROPERTY_DICTIONARY = new HashMap<String, Property>();

	/**
	 * Create a copy of an animation.
	 * 
	 * @param anim
	 *            The animation to copy.
	 */
	public Animation(Animation anim) {
		sequences = new HashMap<String, AnimationSequence>();
		views = new HashMap<String, AnimatedViewInfo>();
		imageSizes = new HashMap<String, Size>();
		fonts = new HashMap<String, Font>();
		fontScales = new HashMap<String, Float>();

		animationScale = anim.animationScale;
		fontScales = new HashMap<String, Float>(anim.fontScales);
		fonts = new HashMap<String, Font>(anim.fonts);
		imageSizes = new HashMap<String, Size>(anim.imageSizes);

		// Nothing here adds entries to the new maps. Each copyForAnimation call is handed this
		// animation as the owner of its copy.
		views = new HashMap<String, AnimatedViewInfo>(anim.views.size());
		for (String viewIdentifier : anim.views.keySet()) {
			anim.views.get(viewIdentifier).copyForAnimation(this);
		}

		sequences = new HashMap<String, AnimationSequence>(anim.sequences.size());
		for (String sequenceName : anim.sequences.keySet()) {
			anim.sequences.get(sequenceName).copyForAnimation(this);
		}
	}

	private enum ScaleMode {
		AUTO, SMART, DIRECT
	};

	/**
	 * Create a new animation definition with the configuration data file.
	 * 
	 * @param shortFile
	 *            The name of the configuration file to use.
	 * @param scaleMode
	 *            Whether to take smart scaling from the image metadata, or to force it on or off.
	 * @param desiredScale
	 *            The scale at which the user wants the animation. A value of 0.0 indicates the scale from the image
	 *            metadata, or the default image scale if there is none.
	 * @throws IOException
	 *             Thrown if the animation cannot be found or a problem occurs parsing the animation configuration data
	 *             file.
	 */
	private Animation(String shortFile, ScaleMode scaleMode, float desiredScale) throws IOException {
		sequences = new HashMap<String, AnimationSequence>();
		views = new HashMap<String, AnimatedViewInfo>();
		imageSizes = new HashMap<String, Size>();
		fonts = new HashMap<String, Font>();
		fontScales = new HashMap<String, Float>();

		// Parsed configuration dictionaries are cached by file name in a map that holds its values
		// weakly, so repeated loads can share one while it is still in use.
		Dictionary configurationDictionary = cache.get(shortFile);
		if (configurationDictionary == null) {
			configurationDictionary = Dictionary.getDictionaryNamed(shortFile);
			cache.put(shortFile, configurationDictionary);
		}
		float scaleToUse = desiredScale;
		boolean smartToUse = false;
		Dictionary metadatadic = Layout.getUniversalMetadataMap().getDictionary(shortFile);
		// An explicit nonzero scale overrides the metadata's scale, and then smart scaling
		// defaults to off. With no scale and no metadata, the default image scale is used. The
		// scale mode below can override smart scaling either way.
		if (desiredScale != 0 || metadatadic == null) {
			if (desiredScale == 0)
				scaleToUse = Layout.DEFAULT_IMAGE_SCALE;
		} else {
			scaleToUse = metadatadic.getFloat("scale", Layout.DEFAULT_IMAGE_SCALE);
			smartToUse = metadatadic.getBoolean("smart", false);
		}
		if (scaleMode == ScaleMode.SMART) {
			smartToUse = true;
		} else if (scaleMode == ScaleMode.DIRECT) {
			smartToUse = false;
		}
		if (configurationDictionary == null
				|| !doInitWithConfigurationData(configurationDictionary, scaleToUse, smartToUse)) {
			Log.w("Unable to load animation named \"%s\"", shortFile);
			throw new IOException();
		}
	}

	/**
	 * Loads an animation, taking the scale and smart scaling from the image metadata or the defaults.
	 * 
	 * @param shortFile
	 *            The name of the configuration file to use.
	 * @return A new instance of an {@link Animation}, or null if it could not be loaded.
	 */
	public static Animation load(String shortFile) {
		return load(shortFile, ScaleMode.AUTO, 0.0f);
	}

	/**
	 * Loads an animation with the scale from the image metadata or the default, and the given smart scaling mode.
	 * 
	 * @param shortFile
	 *            The name of the configuration file to use.
	 * @param useSmartScaling
	 *            Whether to use smart scaling or not. Smart scaling rounds the scaled sizes to whole numbers.
	 * @return A new instance of an Animation, or null if it could not be loaded.
	 */
	public static Animation load(String shortFile, boolean useSmartScaling) {
		return load(shortFile, useSmartScaling ? ScaleMode.SMART : ScaleMode.DIRECT, 0.0f);
	}

	/**
	 * 
	 * @param shortFile
	 *            The name of the configuration file to use.
	 * @param useSmartScaling
	 *            Whether to use smart scaling or not. Smart scaling rounds the scaled sizes to whole numbers.
	 * @param desiredScale
	 *            The scale at which the user wants the animation. A value of 0.0 indicates the scale from the image
	 *            metadata, or the default image scale if there is none.
	 * @return A new instance of an Animation, or null if it could not be loaded.
	 */
	public static Animation load(String shortFile, boolean useSmartScaling, float desiredScale) {
		return load(shortFile, useSmartScaling ? ScaleMode.SMART : ScaleMode.DIRECT, desiredScale);
	}

	/**
	 * A load failure is signalled by returning null; the IOException is swallowed here.
	 */
	private static Animation load(String shortFile, ScaleMode scaleMode, float desiredScale) {
		Animation toReturn = null;
		try {
			toReturn = new Animation(shortFile, scaleMode, desiredScale);
		} catch (IOException ioe) {
		}
		return toReturn;
	}

	@Override
	public Animation clone() {
		return new Animation(this);
	}

	// ----------------------------------------------------------------------------------------------------------------
	// INIT
	// ----------------------------------------------------------------------------------------------------------------

	static {
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("x", Property.POSITION_X);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("y", Property.POSITION_Y);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("scaleX", Property.SCALE_X);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("scaleY", Property.SCALE_Y);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("rotation", Property.ROTATION);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("red", Property.COLOR_RED);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("green", Property.COLOR_GREEN);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("blue", Property.COLOR_BLUE);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("alpha", Property.COLOR_ALPHA);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("anchorX", Property.ANCHOR_X);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("anchorY", Property.ANCHOR_Y);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("imageName", Property.IMAGE_NAME);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("sequenceName", Property.SEQUENCE_NAME);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("sizeX", Property.SIZE_X);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("sizeY", Property.SIZE_Y);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("font", Property.FONT_NAME);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("tracking", Property.TRACKING);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("align", Property.ALIGNMENT);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("wrap", Property.WRAPPING);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("text", Property.TEXT);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("imageViewMode", Property.IMAGE_DISPLAY_MODE);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("insetsTop", Property.EDGE_INSETS_TOP);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("insetsLeft", Property.EDGE_INSETS_LEFT);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("insetsBottom", Property.EDGE_INSETS_BOTTOM);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("insetsRight", Property.EDGE_INSETS_RIGHT);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("clipping", Property.CLIPPING);
	}

	/**
	 * Initializes an Animation from its configuration data.
	 * 
	 * @param data
	 *            An Dictionary object containing the animation configuration data for the animation being loaded.
	 * @return Whether the animation was successfully constructed from the configuration data.
	 */
	private boolean doInitWithConfigurationData(Dictionary data, float dstScale, boolean useSmartImages) {
		boolean toReturn = true;

		// Only version 1 is accepted. A missing version reads as 0 and is rejected as well.
		int version = PropertyListFetcher.convertToInt(data.get("CSAnimationVersion"), 0);
		if (version == 0 || version > 1) {
			Log.w("Unsupported animation file version or invalid file.");
			toReturn = false;
		} else {
			Dictionary imageResources = data.getDictionary("images");
			for (String imageName : imageResources.keySet()) {
				Dictionary imageInfo = imageResources.getDictionary(imageName);
				setImageSize(imageInfo.getSize("size"), imageName);
			}

			Dictionary fontResources = data.getDictionary("fonts");
			for (String fontName : fontResources.keySet()) {
				Dictionary fontInfo = fontResources.getDictionary(fontName);
				String fontFace = fontInfo.getString("face");
				float fontSize = fontInfo.getFloat("size");

				// Give the world a chance to create the font
				if (classDelegate != null) {
					classDelegate.loadFont(this, fontName, fontFace, fontSize, dstScale);
				}

				// Don't overwrite a font that is already loaded, e.g. by the class delegate
				if (!fonts.containsKey(fontName)) {
					Font font = Font.getFont(fontFace, fontSize * dstScale, false);
					if (font != null) {
						// The stored scale makes up for a font whose loaded size differs from the
						// one requested. For example, size 12 at scale 2 requests 24; if the font
						// comes back at 20, the scale is 24 / 20 = 1.2.
						setFont(font, dstScale * fontSize / font.getSize(), fontName);
					} else {
						Log.w("Unable to load font %s (%s@%f)", fontName, fontFace, fontSize);
						// A font that fails to load is logged and skipped. Loading still continues
						// and can still succeed.
						continue;
					}
				}
			}

			Dictionary viewResources = data.getDictionary("views");
			for (String identifier : viewResources.keySet()) {
				Dictionary viewInfo = viewResources.getDictionary(identifier);
				// the constructor adds this view to this animation
				new AnimatedViewInfo(this, identifier, Type.values()[viewInfo.getInt("type")]);
			}

			Dictionary sequenceResources = data.getDictionary("sequences");
			// One KeyFrame object is refilled for every float keyframe instead of allocating a new
			// one each time.
			KeyFrame reusableKeyFrame = new KeyFrame(0);
			for (String sequenceName : sequenceResources.keySet()) {
				Dictionary sequenceInfo = sequenceResources.getDictionary(sequenceName);

				AnimationSequence sequence = new AnimationSequence(sequenceName, this);
				// Notifications are held off while the sequence is being filled from the file, and
				// switched back on once it is complete.
				sequence.setSuppressNotifications(true);
				sequence.setDuration(sequenceInfo.getFloat("duration"));
				sequence.setLoops(sequenceInfo.getBoolean("loops"));
				sequence.setSize(sequenceInfo.getSize("size"));
				sequence.setWidthResizeWeight(sequenceInfo.getFloat("widthResizeWeight", 1));
				sequence.setHeightResizeWeight(sequenceInfo.getFloat("heightResizeWeight", 1));

				List viewPropertyList = sequenceInfo.getList("views");
				if (viewPropertyList != null) {
					for (Dictionary viewInfo : (List<Dictionary>) viewPropertyList) {
						String identifier = viewInfo.getString("id");
						AnimatedViewInfo view = getView(identifier);
						// A sequence that refers to a view not declared under "views" fails the
						// whole load.
						if (view == null) {
							Log.w("invalid file: view information not specified for view \"" + identifier + "\"");
							return false;
						}
						sequence.addView(view);

						Dictionary activeProperties = viewInfo.getDictionary("properties");
						for (String activePropertyName : activeProperties.keySet()) {
							// Property names come from the fixed table built in the static block.
							Property property = PROPERTY_NAME_TO_PROPERTY_DICTIONARY.get(activePropertyName);
							PropertyType type = property.getType();
							Dictionary propertyData = activeProperties.getDictionary(activePropertyName);
							List keyframeArray = propertyData.getList("keyframes");
							for (Dictionary keyframeInfo : (List<Dictionary>) keyframeArray) {
								float time = keyframeInfo.getFloat("time");
								// String and int keyframes carry only a value. The bezier handle
								// and temporal map fields apply only to float properties.
								if (type == PropertyType.STRING) {
									sequence.addKeyFrame(view, property, time, keyframeInfo.getString("value"));
									continue;
								} else if (type == PropertyType.INT) {
									sequence.addKeyFrame(view, property, time, keyframeInfo.getInt("value"));
									continue;
								}

								KeyFrame keyframe = reusableKeyFrame;
								keyframe.value = keyframeInfo.getFloat("value");

								// A keyframe with handles is a bezier keyframe, otherwise it is linear.
								if (keyframeInfo.get("prehandle") != null) {
									keyframe.type = KeyFrame.Type.BEZIER;
									keyframe.preHandle = keyframeInfo.getFloat("prehandle");
									keyframe.postHandle = keyframeInfo.getFloat("posthandle");
								} else {
									keyframe.type = KeyFrame.Type.LINEAR;
								}

								// Decode the temporal map
								int temporalMapType = keyframeInfo.getInt("temporalMapType");
								switch (temporalMapType) {
								case MAP_TYPE_HOLD:
									keyframe.map = AnimationSequence.INSTANTANEOUS_MAP;
									break;
								case MAP_TYPE_LINEAR:
									keyframe.map = AnimationSequence.LINEAR_MAP;
									break;
								case MAP_TYPE_EASE_IN:
									keyframe.map = AnimationSequence.EASE_IN;
									break;
								case MAP_TYPE_EASE_OUT:
									keyframe.map = AnimationSequence.EASE_OUT;
									break;
								case MAP_TYPE_EASE_IN_EASE_OUT:
									keyframe.map = AnimationSequence.EASE_IN_EASE_OUT;
									break;
								case MAP_TYPE_CUSTOM: {
									float b = keyframeInfo.getFloat("b");
									float c = keyframeInfo.getFloat("c");
									keyframe.map = new BezierTemporalMap(b, c);
									break;
								}
								case MAP_TYPE_CUSTOM_2D: {
									float b = keyframeInfo.getFloat("b");
									float c = keyframeInfo.getFloat("c");
									float xb = keyframeInfo.getFloat("xb");
									float xc = keyframeInfo.getFloat("xc");
									keyframe.map = new BezierTemporalMap2D(b, c, xb, xc);
									break;
								}
								}

								sequence.addKeyFrame(view, property, time, keyframe);
							}
						}

						Dictionary inactiveProperties = viewInfo.getDictionary("staticProperties");
						sequence.setStaticConfig(inactiveProperties, view);

						// 18: flexible width and flexible height
						sequence.setAutoresizingMask(viewInfo.getInt("autoresizing", 18), view);
					}
				}
				sequence.setSuppressNotifications(false);
			}
			// Scaling happens only after every sequence is built, so all keyframe values are
			// scaled together from file units.
			scale(dstScale, useSmartImages);
		}

		return toReturn;
	}

	/**
	 * Resize the animation, using a new scale.
	 * 
	 * @param dstScale
	 *            New scale to apply to the animation.
	 * @param useSmartScaling
	 *            Whether to use smart scaling or not.
	 */
	private void scale(float dstScale, boolean useSmartScaling) {
		animationScale = dstScale;
		final float scaleFactor = dstScale;
		for (String sequenceName : sequences.keySet()) {
			AnimationSequence sequence = sequences.get(sequenceName);
			for (AnimatedViewInfo view : sequence.getViews()) {
				sequence.scale(view, scaleFactor, useSmartScaling);
			}
		}

		for (String imageName : imageSizes.keySet()) {
			imageSizes.put(imageName, scaleSize(useSmartScaling, scaleFactor, imageSizes.get(imageName)));
		}

		Size reusableSize = new Size();
		for (String sequenceName : sequences.keySet()) {
			AnimationSequence sequence = sequences.get(sequenceName);
			sequence.setSize(scaleSize(useSmartScaling, scaleFactor, sequence.getSize(reusableSize)));
		}
	}

	/**
	 * With smart scaling, each dimension is rounded to a whole number. For example, 33 * 1.5 gives
	 * 50. Otherwise the sizes are scaled exactly to 49.5. The Size passed in is changed in place
	 * and returned.
	 */
	private Size scaleSize(boolean skipExtraMath, float dstScale, Size size) {
		if (skipExtraMath) {
			size.width = Math.round(size.width * dstScale);
			size.height = Math.round(size.height * dstScale);
		} else {
			size.width *= dstScale;
			size.height *= dstScale;
		}
		return size;
	}

	/**
	 * The scale of all the numbers in the Animation object.
	 * 
	 * @return The scale factor for AnimationSequences in this Animation.
	 */
	public float getScale() {
		return animationScale;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// UTILITY (megaResize)
	// ----------------------------------------------------------------------------------------------------------------

	private interface DimensionFetcher {
		float fetch(Size size);
	}

	private static final DimensionFetcher widthFetcher = new DimensionFetcher() {
		@Override
		public float fetch(Size size) {
			return size.width;
		}
	};

	private static final DimensionFetcher heightFetcher = new DimensionFetcher() {
		@Override
		public float fetch(Size size) {
			return size.height;
		}
	};

	private interface StretchSizeFetcher {
		float fetch(AnimationSequence sequence, AnimatedViewInfo view, Property sizeProperty, float atTime);
	}

	/**
	 * Odd quarter turns (90 and 270 degrees) lie across the sequence's axes, so the object's width
	 * runs along the sequence's height.
	 */
	private static boolean getRotationTypeRequiresReversalOfHeightAndWidth(int rotationType) {
		return (rotationType & 0x1) == 0x1;
	}

	/**
	 * Decides whether the anchor must be mirrored (1 - anchor) so that it measures from the low
	 * edge of the sequence's axis. 180 degrees flips both axes; 90 degrees flips only the
	 * horizontal one and 270 degrees only the vertical one.
	 */
	private static boolean getRotationTypeRequiresReversalOfAnchor(int rotationType, boolean horizontal) {
		return (rotationType == ROTATION_TYPE_ROTATED_180)
				|| (rotationType == ROTATION_TYPE_ROTATED_270 && !horizontal)
				|| (rotationType == ROTATION_TYPE_ROTATED_90 && horizontal);
	}

	/**
	 * Stretch an animation widthwise and heightwise according to the autoresizing masks of its views.
	 * 
	 * @param widthGrowth
	 *            How much wider the animation is after resizing.
	 * @param heightGrowth
	 *            How much taller the animation is after resizing.
	 */
	public void stretchAnimation(final float widthGrowth, final float heightGrowth) {
		StretchSizeFetcher imaginaryWidthFetcher = new StretchSizeFetcher() {
			@Override
			public float fetch(AnimationSequence sequence, AnimatedViewInfo view, Property sizeProperty, float atTime) {
				String sequenceName = sequence.getStringProperty(view, Property.SEQUENCE_NAME, atTime).toString();
				AnimationSequence nestedSequence = sequences.get(sequenceName);
				if (sizeProperty == Property.SIZE_X)
					return nestedSequence.getWidth();
				return nestedSequence.getHeight();
			}
		};

		StretchSizeFetcher growthToUse = new StretchSizeFetcher() {
			@Override
			public float fetch(AnimationSequence sequence, AnimatedViewInfo view, Property sizeProperty, float atTime) {
				String sequenceName = sequence.getStringProperty(view, Property.SEQUENCE_NAME, atTime).toString();
				AnimationSequence nestedSequence = sequences.get(sequenceName);
				// The nested sequence's size after growth is predicted with the same truncated
				// weighting that the final loop applies to it.
				if (sizeProperty == Property.SIZE_X)
					return nestedSequence.getWidth() + (int) (nestedSequence.getWidthResizeWeight() * widthGrowth);
				return nestedSequence.getHeight() + (int) (nestedSequence.getHeightResizeWeight() * heightGrowth);
			}
		};

		Collection<AnimationSequence> sequences = getSequences();

		Size reusableSize = new Size();
		for (AnimationSequence sequence : sequences) {
			sequence.getSize(reusableSize);

			// Growth is truncated to whole units per sequence using its resize weight. Sequences
			// whose size does not change on either axis are skipped.
			int widthGrowthI = (int) (sequence.getWidthResizeWeight() * widthGrowth);
			int heightGrowthI = (int) (sequence.getHeightResizeWeight() * heightGrowth);
			if (widthGrowthI == 0 && heightGrowthI == 0)
				continue;

			for (AnimatedViewInfo view : sequence.getViews()) {
				StretchSizeFetcher finalSizeToUse = null;
				StretchSizeFetcher imaginaryFetcherToUse = null;
				int autoresizingMask = sequence.getAutoresizingMaskForView(view);

				// 0x12 is 2 | 16, the flexible width and height bits. Nested animations are sized
				// from their own sequences instead.
				if (view.getType() == Type.ANIMATION_VIEW) { // Nested animations take their sizes from their own
					// sequences instead of the flexible width and height bits.
					autoresizingMask &= ~0x12;
					finalSizeToUse = growthToUse;
					imaginaryFetcherToUse = imaginaryWidthFetcher;
				}

				// Compute the rotation of this object for the purposes of composing the horizontal and vertical sizes.
				int rotationType = Math.round((2.f * sequence.getFloatProperty(view, Property.ROTATION, 0)) / (float) Math.PI) % 4;
				while (rotationType < 0)
					rotationType += 4;

				boolean requiresReversal = getRotationTypeRequiresReversalOfHeightAndWidth(rotationType);

				// Autoresizing bits: 1 low x margin, 2 width, 4 high x margin, 8 low y margin, 16 height,
				// 32 high y margin. A rotation by 90 or 270 degrees swaps the horizontal and vertical bits.
				int sizeMaskX = (requiresReversal ? 16 : 2);
				int lowMarginMaskX = (requiresReversal ? 8 : 1);
				int highMarginMaskX = (requiresReversal ? 32 : 4);
				int sizeMaskY = (requiresReversal ? 2 : 16);
				int lowMarginMaskY = (requiresReversal ? 1 : 8);
				int highMarginMaskY = (requiresReversal ? 4 : 32);
				Property verticalProperty = requiresReversal ? Property.POSITION_X : Property.POSITION_Y;
				Property horizontalProperty = requiresReversal ? Property.POSITION_Y : Property.POSITION_X;

				// Megaresize the horizontal axis of this object.
				megaResize(sequence, view, Property.POSITION_X, Property.SIZE_X,
						// A rotated object grows along the other axis of the sequence.
						requiresReversal ? heightGrowthI : widthGrowthI, Property.SCALE_X, Property.ANCHOR_X,
						reusableSize.width, (autoresizingMask & sizeMaskX) != 0,
						(autoresizingMask & lowMarginMaskX) != 0, (autoresizingMask & highMarginMaskX) != 0,
						getRotationTypeRequiresReversalOfAnchor(rotationType, true), imaginaryFetcherToUse,
						finalSizeToUse, widthFetcher);

				// Also megaresize the vertical axis.
				megaResize(sequence, view, Property.POSITION_Y, Property.SIZE_Y,
						requiresReversal ? widthGrowthI : heightGrowthI, Property.SCALE_Y, Property.ANCHOR_Y,
						reusableSize.height, (autoresizingMask & sizeMaskY) != 0,
						(autoresizingMask & lowMarginMaskY) != 0, (autoresizingMask & highMarginMaskY) != 0,
						getRotationTypeRequiresReversalOfAnchor(rotationType, false), imaginaryFetcherToUse,
						finalSizeToUse, heightFetcher);
			}
		}

		// Sequence sizes are grown only after every view is laid out, because megaResize uses the
		// old extent as totalSize.
		for (AnimationSequence sequence : sequences) {
			sequence.getSize(reusableSize);
			reusableSize.width += (int) (sequence.getWidthResizeWeight() * widthGrowth);
			reusableSize.height += (int) (sequence.getHeightResizeWeight() * heightGrowth);
			sequence.setSize(reusableSize);
		}
	}

	/**
	 * Returns true within 0.01 of a whole number. For example, 2.995 rounds to 3 and differs by
	 * 0.005, so it is integral. The absolute value is taken first because the cast to int
	 * truncates toward zero.
	 */
	private static boolean isIntegral(float value) {
		float tolerance = 0.01f;
		float absval = Math.abs(value);
		float roundval = (int) (absval + 0.5f);
		return Math.abs(absval - roundval) < tolerance;
	}

	/**
	 * Stretches one axis of one view by deltaSize, rewriting its size keyframes and then its
	 * position keyframes. totalSize is the sequence's extent on that axis before growth. The
	 * flexible flags say which of size, low margin and high margin absorb the growth, and flip
	 * mirrors the anchor for rotated views.
	 */
	private static void megaResize(AnimationSequence sequence, AnimatedViewInfo view, Property positionProperty,
			Property sizeProperty, final float deltaSize, Property scaleProperty, Property anchorProperty,
			final float totalSize, final boolean flexibleSize, final boolean flexibleLowMargin,
			final boolean flexibleHighMargin, final boolean flip, StretchSizeFetcher imaginaryFetcherToUse,
			StretchSizeFetcher finalSizeToUse, DimensionFetcher fetcher) {
		float atTime = -1;
		KeyFrameSequence reusableKeyFrames;

		// Grow the size keyframes first, keeping a copy of the original sizes for positioning the object below.
		if (flexibleSize) {
			reusableKeyFrames = sequence.copyKeyframes(view, sizeProperty);

			while (true) {
				atTime = sequence.getNextKeyFrame(view, sizeProperty, atTime);
				if (atTime == Float.POSITIVE_INFINITY)
					break;

				float size = sequence.getFloatProperty(view, sizeProperty, atTime);
				float scale = sequence.getFloatProperty(view, scaleProperty, atTime);
				// A scale of zero is treated as 1, so that the edges computed below do not
				// collapse onto the position.
				if (scale == 0) {
					scale = 1.f;
				}

				float anchor = sequence.getFloatProperty(view, anchorProperty, atTime);
				if (flip) {
					anchor = 1.f - anchor;
				}

				float originalPosition = sequence.getFloatProperty(view, positionProperty, atTime);

				float leftEdge = originalPosition - size * scale * anchor;
				float rightEdge = scale * size * (1 - anchor) + originalPosition;

				// A negative scale puts the right edge before the left one. Swapping them keeps
				// the margin arithmetic in low-to-high order.
				if (leftEdge > rightEdge) {
					float t = leftEdge;
					leftEdge = rightEdge;
					rightEdge = t;
				}

				// The growth is shared by the flexible parts: the size itself and any flexible margins.
				float flexibleSpace;
				if (!flexibleLowMargin) {
					flexibleSpace = totalSize - leftEdge;
				} else {
					flexibleSpace = totalSize;
				}
				if (!flexibleHighMargin) {
					flexibleSpace -= totalSize - rightEdge;
				}
				// Sizes that were whole numbers stay whole after growth. A fractional size keeps
				// its fractional result.
				float share = size / flexibleSpace;
				sequence.setProperty(view, sizeProperty, atTime,
						isIntegral(size) ? Math.round(share * deltaSize + size) : share * deltaSize + size);
			}
		} else {
			reusableKeyFrames = null;
		}

		// Positions are only rewritten when something on this axis can move: the size, a margin,
		// or a nested sequence's size.
		if (flexibleSize || finalSizeToUse != null || flexibleLowMargin || flexibleHighMargin) {
			atTime = -1;
			while (true) {
				atTime = sequence.getNextKeyFrame(view, positionProperty, atTime);
				if (atTime == Float.POSITIVE_INFINITY)
					break;

				// Cropped sprites keep the size of their image.
				boolean specialRecImageMode = false;
				float finalItemSize = 0;
				float availItemSize;
				// For nested animation views, the size before growth is the nested sequence's
				// current extent. The size after growth comes from growthToUse.
				if (imaginaryFetcherToUse != null) {
					availItemSize = imaginaryFetcherToUse.fetch(sequence, view, sizeProperty, atTime);
				} else {
					specialRecImageMode = view.getType() == Type.SPRITE
							&& sequence.getIntProperty(view, Property.IMAGE_DISPLAY_MODE, atTime) == ImageView.DrawMode.CROP
									.ordinal();

					if (specialRecImageMode) {
						String imageName = sequence.getStringProperty(view, Property.IMAGE_NAME, atTime).toString();
						// For a cropped sprite, the image's stored size serves as both the old and
						// the new size, so its growth is zero and only the margins move it.
						finalItemSize = fetcher.fetch(sequence.getAnimation().getImageSize(imageName));
						availItemSize = finalItemSize;
					} else if (reusableKeyFrames != null) {
						availItemSize = AnimationSequence.getFloatProperty(reusableKeyFrames, atTime);
					} else {
						availItemSize = sequence.getFloatProperty(view, sizeProperty, atTime);
					}
				}

				float scale = sequence.getFloatProperty(view, scaleProperty, atTime);
				if (scale == 0) {
					scale = 1.f;
				}

				float anchor = sequence.getFloatProperty(view, anchorProperty, atTime);
				if (flip) {
					anchor = 1.f - anchor;
				}

				float originalPosition = sequence.getFloatProperty(view, positionProperty, atTime);

				float edge = originalPosition - availItemSize * scale * anchor;
				float lowEdge = availItemSize * scale * (1 - anchor) + originalPosition;
				// lowEdge becomes the smaller of the two edge positions, which is where the object
				// starts on this axis.
				if (!(edge > lowEdge)) {
					lowEdge = edge;
				}

				if (finalSizeToUse != null) {
					finalItemSize = finalSizeToUse.fetch(sequence, view, sizeProperty, atTime);
				} else if (!specialRecImageMode) {
					finalItemSize = sequence.getFloatProperty(view, sizeProperty, atTime);
				}

				float newPosition;
				if (!flexibleLowMargin) {
					// The low margin is fixed, so the object only moves to keep its anchor while it grows.
					newPosition = scale > 0
							? (finalItemSize - availItemSize) * scale * anchor + originalPosition
							: (finalItemSize - availItemSize) * scale * (anchor - 1) + originalPosition;
				} else if (!flexibleHighMargin) {
					// Only the low margin is flexible, so it takes the growth left over after the object's own.
					newPosition = scale > 0
							? originalPosition - ((finalItemSize - availItemSize) * scale * (1 - anchor) - deltaSize)
							: originalPosition - ((finalItemSize - availItemSize) * scale * -anchor - deltaSize);
				} else {
					// Both margins are flexible: keep the low edge at the same fraction of the free space.
					float freeSpace = totalSize - availItemSize * scale;
					float newLowEdge;
					// When the object nearly fills the axis, the ratio below would divide by
					// almost zero. Instead, the object is centred in the grown space.
					if (Math.abs(freeSpace) < .1f) {
						newLowEdge = (totalSize + deltaSize - finalItemSize * scale) * .5f;
					} else {
						// Example: lowEdge 20 with freeSpace 40 keeps the low edge at half of the
						// new free space, so the object stays proportionally placed.
						newLowEdge = lowEdge / freeSpace * (totalSize + deltaSize - finalItemSize * scale);
					}
					// If the edge was integral, keep it integral.
					if (isIntegral(lowEdge)) {
						newLowEdge = Math.round(newLowEdge);
					}
					newPosition = scale > 0
							? newLowEdge + (finalItemSize - availItemSize) * scale * anchor - lowEdge + originalPosition
							: newLowEdge + (finalItemSize - availItemSize) * scale * (anchor - 1) - lowEdge
									+ originalPosition;
				}

				sequence.setProperty(view, positionProperty, atTime, newPosition);
			}
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	// UTILITY (regular)
	// ----------------------------------------------------------------------------------------------------------------

	/**
	 * Get an AnimationSequence in this Animation by name.
	 * 
	 * @param name
	 *            The name of the AnimationSequence to get.
	 * @return The named AnimationSequence, or {@code null} if there isn't one with that name.
	 */
	public AnimationSequence getSequence(String name) {
		return sequences.get(name);
	}

	/**
	 * Returns a collection of all the AnimationSequences in this animation.
	 * 
	 * @return A collection of all the sequences in this animation.
	 */
	public Collection<AnimationSequence> getSequences() {
		return sequences.values();
	}

	/**
	 * Returns a collection of all the AnimatedViewInfos in this animation.
	 * 
	 * @return A collection of the AnimatedViewInfos in this animation.
	 */
	public Collection<AnimatedViewInfo> getViews() {
		return views.values();
	}

	/**
	 * Add an AnimationSequence to this Animation.
	 * 
	 * @param sequence
	 *            The sequence to add to this animation.
	 * @return {@code true} if the sequence could successfully be added (aka there is no other sequence with this name),
	 *         {@code false} if otherwise.
	 */
	public boolean addSequence(AnimationSequence sequence) {
		if (!sequences.containsKey(sequence.getName())) {
			sequences.put(sequence.getName(), sequence);
			return true;
		}
		return false;
	}

	/**
	 * Remove an AnimationSequence from this Animation.
	 * 
	 * @param sequence
	 *            The sequence to remove from this animation.
	 * @return {@code true} if the sequence could successfully be removed {@code false} if otherwise.
	 */
	public boolean removeSequence(AnimationSequence sequence) {
		if (sequences.get(sequence.getName()) == sequence) {
			sequences.remove(sequence.getName());
			return true;
		}
		return false;
	}

	/**
	 * Rename an AnimationSequence in this Animation. The target name must not be in use by another sequence if you wish
	 * to have a chance of returning {@code true}. Nested animation views referring to the old name are updated.
	 * 
	 * @param sequence
	 *            The sequence you wish to rename.
	 * @param newName
	 *            The new name for this sequence.
	 * @return {@code true} if the sequence could successfully be renamed, {@code false} if otherwise.
	 */
	public boolean renameSequence(AnimationSequence sequence, String newName) {
		String oldName = sequence.getName();
		// Renaming fails if the sequence does not belong to this animation under its current name,
		// or if the new name is already taken.
		if (sequences.get(oldName) != sequence || sequences.get(newName) != null) {
			return false;
		}
		sequences.remove(oldName);
		sequence.setPrimitiveName(newName);
		sequences.put(newName, sequence);
		// Every keyframe of a nested animation view that names the old sequence is rewritten, so
		// these references follow the rename.
		for (String sequenceKey : sequences.keySet()) {
			AnimationSequence currentSequence = sequences.get(sequenceKey);
			for (AnimatedViewInfo view : currentSequence.getViews()) {
				if (view.getType() != Type.ANIMATION_VIEW) {
					continue;
				}
				float atTime = -1;
				while (atTime < Float.POSITIVE_INFINITY) {
					atTime = currentSequence.getNextKeyFrame(view, Property.SEQUENCE_NAME, atTime);
					if (atTime < Float.POSITIVE_INFINITY
							&& currentSequence.getStringProperty(view, Property.SEQUENCE_NAME, atTime).toString()
									.equals(oldName)) {
						currentSequence.setProperty(view, Property.SEQUENCE_NAME, atTime, newName);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Add an AnimatedViewInfo to this Animation. This AnimatedViewInfo is retrievable by using
	 * AnimatedViewInfo.getIdentifier() as the parameter to Animation.getView().
	 * 
	 * @param view
	 *            The AnimatedViewInfo to add to this animation.
	 * @return {@code true} if the view could successfully be added, {@code false} otherwise.
	 */
	public boolean addView(AnimatedViewInfo view) {
		if (views.get(view.getIdentifier()) == null) {
			views.put(view.getIdentifier(), view);
			return true;
		}
		return false;
	}

	/**
	 * Remove an AnimatedViewInfo from this Animation. AnimatedViewInfo removed with this method are removed also
	 * from every sequence of this animation.
	 * 
	 * @param view
	 *            The AnimatedViewInfo instance you want to remove from the animation (uniquely identified by
	 *            getIdentifier).
	 * @return {@code true} if the AnimatedViewInfo could successfully be removed, {@code false} otherwise.
	 */
	public boolean removeView(AnimatedViewInfo view) {
		// A view is removed only if it is the exact instance stored under its identifier. It is
		// then removed from every sequence as well.
		if (views.get(view.getIdentifier()) == view) {
			views.remove(view.getIdentifier());
			for (String sequenceName : sequences.keySet()) {
				AnimationSequence sequence = sequences.get(sequenceName);
				sequence.removeView(view);
			}
			return true;
		}
		return false;
	}

	/**
	 * Retrieve an AnimatedViewInfo instance contained in this Animation.
	 * 
	 * @param identifier
	 *            The identifier of the animatedviewinfo you wish to retrieve.
	 * @return The AnimatedViewInfo contained in this Animation corresponding to the identifier provided,
	 *         {@code null} if one isn't found.
	 */
	public AnimatedViewInfo getView(String identifier) {
		return views.get(identifier);
	}

	/**
	 * Change the name that will be used to identify an AnimatedViewInfo.
	 * 
	 * @param view
	 *            The AnimatedViewInfo you wish to change the identifier of.
	 * @param newIdentifier
	 *            The new identifier to use for this AnimatedViewInfo instance.
	 * @return {@code true} if the AnimatedViewInfo's identifier could successfully be changed, {@code false} if
	 *         otherwise.
	 */
	public boolean changeViewIdentifier(AnimatedViewInfo view, String newIdentifier) {
		// The identifier changes only if this instance is the one registered and the new
		// identifier is free. The map key is then moved along with it.
		if (views.get(view.getIdentifier()) == view && views.get(newIdentifier) == null) {
			views.remove(view.getIdentifier());
			view.setPrimitiveIdentifier(newIdentifier);
			views.put(newIdentifier, view);
			return true;
		}
		return false;
	}

	/**
	 * Change the type of a view in this Animation and inform every sequence of the change.
	 * 
	 * @param view
	 *            The view to change.
	 * @param newType
	 *            The new type of the view.
	 * @return {@code true} if the view could successfully be changed, {@code false} if otherwise.
	 */
	public boolean changeTypeOfView(AnimatedViewInfo view, Type newType) {
		if (views.get(view.getIdentifier()) == view) {
			view.setPrimitiveType(newType);
			for (String sequenceName : sequences.keySet()) {
				AnimationSequence sequence = sequences.get(sequenceName);
				sequence.viewChangedType(view);
			}
			return true;
		}
		return false;
	}

	/**
	 * Return the number of AnimationSequences in this animation using a particular AnimatedViewInfo.
	 * 
	 * @param view
	 *            The AnimatedViewInfo to use the reference count of.
	 * @return The number of sequences using the AnimatedViewInfo in some way.
	 */
	public int countUsesOfView(AnimatedViewInfo view) {
		int uses = 0;
		for (String sequenceName : sequences.keySet()) {
			uses = sequences.get(sequenceName).getViews().contains(view) ? uses + 1 : uses;
		}
		return uses;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// UTILITY (imageSizes)
	// ----------------------------------------------------------------------------------------------------------------

	/**
	 * Store the size of an image in the Animation.
	 * 
	 * @param size
	 *            The size of the image.
	 * @param name
	 *            The name of the image.
	 */
	public void setImageSize(Size size, String name) {
		imageSizes.put(name, size);
	}

	/**
	 * A fixed placeholder is returned for images with no stored size. The same instance is shared
	 * by every caller.
	 */
	static private final Size UNKNOWN_SIZE = new Size(10, 100);

	/**
	 * Find the size of an image used in this animation.
	 * 
	 * @param name
	 *            The name of the image.
	 * @return The stored size of the image, or a constant placeholder size if none is stored.
	 * @see #setImageSize(Size, String)
	 */
	public Size getImageSize(String name) {
		Size size = imageSizes.get(name);
		return size == null ? UNKNOWN_SIZE : size;
	}

	public boolean hasImageSize(String name) {
		return imageSizes.containsKey(name);
	}

	/**
	 * Remove the stored size of an image.
	 * 
	 * @param imageName
	 *            The name of the image to remove.
	 */
	public void removeImageNamed(String imageName) {
		imageSizes.remove(imageName);
	}

	// ----------------------------------------------------------------------------------------------------------------
	// UTILITY (fonts)
	// ----------------------------------------------------------------------------------------------------------------

	/**
	 * Fetch a font used by this animation at runtime.
	 * 
	 * @param fontName
	 *            Name of the font to fetch.
	 * @return The font previously set for the name.
	 * @see #setFont(Font, float, String)
	 */
	public Font getFontNamed(String fontName) {
		return fonts.get(fontName);
	}

	/**
	 * Get the scale for a font loaded for this animation, if it was loaded at a non-ideal file size.
	 * 
	 * @param fontName
	 *            The name of the font.
	 * @return The scale of the font, or 1 if none is stored.
	 */
	public float getScaleForFont(String fontName) {
		Float fontScale = fontScales.get(fontName);
		// A font stored without a scale is treated as having been loaded at its ideal size.
		return fontScale != null ? fontScale : 1;
	}

	/**
	 * Store a font for this animation to use at runtime.
	 * 
	 * @param font
	 *            Font to store as a named font in this animation.
	 * @param scale
	 *            The scale of the font, relative to the size at which it was loaded.
	 * @param fontName
	 *            Name of the font to store. A font already stored under this name is replaced.
	 */
	public void setFont(Font font, float scale, String fontName) {
		fonts.put(fontName, font);
		fontScales.put(fontName, scale);
	}

	/**
	 * Remove a font from this animation.
	 * 
	 * @param fontName
	 *            The name of the font to remove.
	 * @see #setFont(Font, float, String)
	 */
	public void removeFontNamed(String fontName) {
		fonts.remove(fontName);
		fontScales.remove(fontName);
	}

	/**
	 * Interface for a hook to invoke font-loading at the time the .Animation file is read.
	 * 
	 * @see Animation#classDelegate
	 * @see Animation#setClassDelegate(ClassDelegate)
	 * @see Animation#getClassDelegate()
	 */
	public interface ClassDelegate {
		void loadFont(Animation animation, String name, String fontName, float fontSize, float userSpaceToPixelScale);
	}
}
