package com.welronix.ui.animation;

import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo.Type;
import com.welronix.ui.animation.AnimationSequence.AnimationSequenceAction;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView.Delegate;
import com.welronix.ui.control.AbstractButton.Behavior;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem2D;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.util.HashMap;

/**
 * This is a convenience implementation of the AnimationView's Delegate
 * interface, which provides a set of commonly-used custom view types.
 *
 */
public class AnimationViewCommonDelegate implements Delegate {
	/**
	 * A block interface that creates a View from an AnimatedViewInfo and configures
	 * it from the dictionary, returning it.
	 *
	 */
	public interface CustomViewCreator {
		public View create(AnimationViewCommonDelegate delegate, String type, Dictionary config, AnimationView animationView, AnimatedViewInfo viewInfo);
	}
	
	/**
	 * A block interface that configures an existing View from an AnimatedViewInfo
	 * and a configuration dictionary.
	 *
	 */
	public interface CustomViewUpdator {
		public void update(AnimationViewCommonDelegate delegate, String type, Dictionary config, AnimationView animationView, AnimatedViewInfo viewInfo, View view);
	}
	
	/**
	 * The registry is shared by every instance and is filled in the static block below. Types set
	 * on an instance take precedence when a view is created.
	 */
	private static HashMap<String, CustomViewCreator> defaultViewCreators = new HashMap<String, CustomViewCreator>();
	
	/**
	 * Adds a creator for views of the given type. Not normally used by client code;
	 * that's what {@link #setCustomViewCreator(String, CustomViewCreator)} is for.
	 * @param type    the view type
	 * @param creator    the CustomViewCreator
	 */
	public static void addCustomViewCreator(String type, CustomViewCreator creator) {
		defaultViewCreators.put(type, creator);
	}
	
	/**
	 * Removes the creator for views of the given type. Note that this does not
	 * remove type creators added on a per-instance basis.
	 * @param type    The view type whose creator should be removed.
	 */
	public static void removeCustomViewCreator(String type) {
		defaultViewCreators.remove(type);
	}
	
	/**
	 * Returns the static (default) CustomViewCreator currently registered for
	 * a specific type. Type creators added to a particular instance
	 * are not returned.
	 * @param type    The view type.
	 * @return    The registered creator, or null if there is none.
	 */
	public static CustomViewCreator getCustomViewCreator(String type) {
		return defaultViewCreators.get(type);
	}
	
	/**
	 * This field is assigned in the second static block before any put. Static blocks run in
	 * textual order, so that block must come before any use of the updators.
	 */
	private static HashMap<String, CustomViewUpdator> defaultViewUpdators;
	
	/**
	 * Adds an updator for views of the type given by the "type" parameter in the
	 * static data sequence. Not used by client code; see {@link #setCustomViewUpdator(String, CustomViewUpdator)}
	 * for that.
	 * @param type    The view type
	 * @param updator    The CustomViewUpdator to configure this view type
	 */
	public static void addCustomViewUpdator(String type, CustomViewUpdator updator) {
		defaultViewUpdators.put(type, updator);
	}
	
	/**
	 * Removes the static updator for views of the given type.
	 * @param type    The view type whose updator should be removed.
	 */
	public static void removeCustomViewUpdator(String type) {
		defaultViewUpdators.remove(type);
	}
	
	/**
	 * Returns the static updator for this view type. Updators added via an
	 * instance are not returned.
	 * @param type    The view type.
	 * @return    The registered updator, or null if there is none.
	 */
	CustomViewUpdator getCustomViewUpdator(String type) {
		return defaultViewUpdators.get(type);
	}
	
	private HashMap<String, CustomViewCreator> customViewCreators;
	private HashMap<String, CustomViewUpdator> customViewUpdators;
	private HashMap<String, CustomViewCreator> viewCreatorsByIdentifier;
	private HashMap<String, CustomViewUpdator> viewUpdatersByIdentifier;
	
	static {
		addCustomViewCreator("button", new CustomViewCreator() {

			public View create(AnimationViewCommonDelegate delegate, String type, Dictionary config, AnimationView animationView,
					AnimatedViewInfo viewInfo) {
				String animationFile = config.getString("style");
				return new AnimationButton(animationFile);
			}
			
		});
		
		addCustomViewCreator("scrollView", new CustomViewCreator() {
			public View create(AnimationViewCommonDelegate delegate, String type, Dictionary config, AnimationView animationView,
					AnimatedViewInfo viewInfo) {
				return new ScrollView();
			}
		});
		
		addCustomViewCreator("instance", new CustomViewCreator() {
			public View create(AnimationViewCommonDelegate delegate, String type, Dictionary config, AnimationView animationView,
					AnimatedViewInfo viewInfo) {
				AnimationView instanceView = new AnimationView();
				// The nested view uses this same delegate, so its custom views resolve through the
				// same registries and button target.
				instanceView.setDelegate(delegate);
				return instanceView;
			}
		});

		addCustomViewCreator("particlesystem", new CustomViewCreator() {
			public View create(AnimationViewCommonDelegate delegate, String type, Dictionary config, AnimationView animationView,
					AnimatedViewInfo viewInfo) {
				ParticleSystem2D particleSystem = new ParticleSystem2D();
				// The particle system takes the animation's scale so that its particles match the
				// scaled artwork.
				particleSystem.setScale(viewInfo.getAnimation().getScale());
				return particleSystem;
			}
		});
	}
	
	static {
		defaultViewUpdators = new HashMap<String, CustomViewUpdator>();
		
		addCustomViewUpdator("button", new CustomViewUpdator() {
			public void update(AnimationViewCommonDelegate delegate, String type, Dictionary config, AnimationView animationView,
					AnimatedViewInfo viewInfo, View view) {
				String animationFile = config.getString("style");
				
				AnimationButton button = (AnimationButton)view;
				// setAnimationFile may resize the button, so the size set by the animation layout
				// is saved and restored afterwards.
				float oldWidth = button.getWidth();
				float oldHeight = button.getHeight();
				button.setAnimationFile(animationFile);
				button.setSize(oldWidth, oldHeight);
				
				// A missing "tag" yields whatever getInt returns for an absent key.
				button.tag = config.getInt("tag"); 
				String action = config.getString("action");
				if (action != null) {
					// The target falls back to this delegate when no button target has been set.
					button.setTarget(delegate.getButtonTarget(), action);
				}
				
				String analyticsName = config.getString("analyticsName");
				if (analyticsName != null) {
					button.logEventOnTap(analyticsName);
				}
				
				button.setTitle(config.getString("title"));
				
				String buttonIcon = config.getString("icon");
				if (buttonIcon != null) {
					Animation buttonAnimation = button.getAnimation();
					AnimatedViewInfo iconImage = buttonAnimation.getView("iconImage");
					// When the button's animation has no size for the new icon, the image
					// currently in the "up" sequence at frame 0 is registered as its substitute.
					// This lets the icon take that image's place.
					if (!buttonAnimation.hasImageSize(buttonIcon)) {
						String oldIconImage = (String)buttonAnimation.getSequence("up").getStringProperty(iconImage, Property.IMAGE_NAME, 0);
						AnimationUtils.addSubstituteImage(buttonAnimation, oldIconImage, buttonIcon);
					}
					AnimationUtils.setPropertyInAllSequences(buttonAnimation, "iconImage", Property.IMAGE_NAME, buttonIcon);
				}
				
				String behaviorName = config.getString("behavior");
				Behavior behavior = null;
				// An unknown or missing behavior name falls back to PUSH_BUTTON.
				if (behaviorName != null) {
					if (behaviorName.equals("radio")) {
						behavior = Behavior.RADIO;
					} else if (behaviorName.equals("switch")) {
						behavior = Behavior.SWITCH;
					}
				}
				if (behavior == null) {
					behavior = Behavior.PUSH_BUTTON;
				}
				button.setBehavior(behavior);
			}
		});
		
		addCustomViewUpdator("scrollView", new CustomViewUpdator() {
			public void update(AnimationViewCommonDelegate delegate, String type, Dictionary config, AnimationView animationView,
					AnimatedViewInfo viewInfo, View view) {
				delegate.configureScrollViewContent(animationView, viewInfo, (ScrollView)view);
			}
		});
		
		addCustomViewUpdator("instance", new CustomViewUpdator() {
			public void update(AnimationViewCommonDelegate delegate, String type, Dictionary config, AnimationView animationView,
					AnimatedViewInfo viewInfo, View view) {
				String fileName = config.getString("style");
				AnimationView instanceView = (AnimationView)view;
				Animation animation = delegate.getCustomViewAnimation(animationView, viewInfo, instanceView, fileName);
				if (animation == null) {
					Log.w("View (%s) could not load animation: %s", viewInfo, fileName);
					return;
				}
				AnimationSequence seq = delegate.getCustomViewSequence(animationView, viewInfo, instanceView, animation);
				instanceView.setSequence(seq);
			}
		});
		
		addCustomViewUpdator("particlesystem", new CustomViewUpdator() {
			public void update(AnimationViewCommonDelegate delegate, String type, Dictionary config, AnimationView animationView,
					AnimatedViewInfo viewInfo, final View view) {
				String atlasName = config.getString("atlas");
				if (atlasName != null) {
					((ParticleSystem2D)view).setAtlas(TextureAtlas.getAtlasNamed(atlasName));
				}
				
				final String particleFileName = config.getString("particle");
				float time = config.getFloat("time");
				// Particles are not started now but by a keyframe action at "time" in the current
				// sequence, so they begin in sync with the animation.
				animationView.getSequence().addKeyFrame(viewInfo, Property.ACTIONS, time, new AnimationSequenceAction() {
					public void run(AnimationSequence animationSequence, AnimatedViewInfo info, View view2) {
						ParticleProducer producer = new ParticleProducer(particleFileName);
						// This captures the outer view rather than view2. The producer is centred
						// in the system's bounds at the moment the keyframe fires.
						ParticleSystem2D particleSystem = (ParticleSystem2D)view;
						producer.setPosition(particleSystem.getWidth() * 0.5f, particleSystem.getHeight() * 0.5f);
						particleSystem.addProducer(producer);
					}
				});
			}
		});
	}
	
	private Object buttonTarget;
	private HashMap<AnimatedViewInfo, Animation> loadedAnimations;
	
	public View willLoadView(AnimationView animationView, AnimatedViewInfo viewInfo) {
		View result = null;
		// Creators registered for one identifier are checked first. A null result falls through to
		// creation by type.
		CustomViewCreator viewCreator = viewCreatorsByIdentifier == null ? null : viewCreatorsByIdentifier.get(viewInfo.getIdentifier());
		if (viewCreator != null) {
			Dictionary config = animationView.getSequence().getStaticConfig(viewInfo);
			result = viewCreator.create(this, config.getString("type"), config, animationView, viewInfo);
			if (result != null) {
				return result;
			}
		}
		
		// Only CUSTOM views are built by type. Any other type yields null here, leaving creation
		// to the AnimationView.
		if (viewInfo.getType() == Type.CUSTOM) {
			Dictionary config = animationView.getSequence().getStaticConfig(viewInfo);
			String type = config.getString("type");
			if (type != null) {
				result = createCustomView(type, config, animationView, viewInfo);
			}
		}
		return result;
	}
	
	protected View createCustomView(String type, Dictionary config, AnimationView animationView, AnimatedViewInfo viewInfo) {
		// The instance map overrides the static default for the same type.
		CustomViewCreator delegate = customViewCreators == null ? null : customViewCreators.get(type);
		if (delegate == null) {
			delegate = defaultViewCreators.get(type);
		}
		if (delegate != null) {
			return delegate.create(this, type, config, animationView, viewInfo); 
		} else {
			// An unknown type logs a warning and returns null instead of throwing.
			Log.w("View (%s) has unknown type: %s", viewInfo, type);
			return null;
		}
	}

	public View didLoadView(AnimationView animationView, View view, AnimatedViewInfo viewInfo) {
		return null;
	}
	
	public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo viewInfo, View view) {
		// An updator for a specific identifier replaces the by-type update entirely. The by-type
		// updator does not also run.
		CustomViewUpdator viewUpdator = viewUpdatersByIdentifier == null ? null : viewUpdatersByIdentifier.get(viewInfo.getIdentifier());
		if (viewUpdator != null) {
			Dictionary config = animationView.getSequence().getStaticConfig(viewInfo);
			viewUpdator.update(this, config.getString("type"), config, animationView, viewInfo, view);
		} else if (viewInfo.getType() == Type.CUSTOM) {
			Dictionary config = animationView.getSequence().getStaticConfig(viewInfo);
			String type = config.getString("type");
			if (type != null) {
				updateCustomView(type, config, animationView, viewInfo, view);
			}
		}
	}
	
	protected void updateCustomView(String type, Dictionary config, AnimationView animationView, AnimatedViewInfo viewInfo, View view) {
		CustomViewUpdator updator = customViewUpdators == null ? null : customViewUpdators.get(type);
		if (updator == null) {
			updator = defaultViewUpdators.get(type);
		}
		if (updator != null) {
			updator.update(this, type, config, animationView, viewInfo, view);
		}
	}

	public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
	}

	public void willLoopSequence(AnimationView animationView, AnimationSequence sequence) {
	}

	public void setCustomViewCreator(String type, CustomViewCreator delegate) {
		if (customViewCreators == null) {
			customViewCreators = new HashMap<String, CustomViewCreator>();
		}
		customViewCreators.put(type, delegate);
	}

	public void setCustomViewUpdator(String type, CustomViewUpdator delegate) {
		if (customViewUpdators == null) {
			customViewUpdators = new HashMap<String, CustomViewUpdator>();
		}
		customViewUpdators.put(type, delegate);
	}

	public void setViewCreator(String identifier, CustomViewCreator delegate) {
		if (viewCreatorsByIdentifier == null) {
			viewCreatorsByIdentifier = new HashMap<String, CustomViewCreator>();
		}
		viewCreatorsByIdentifier.put(identifier, delegate);
	}

	public void setViewUpdator(String identifier, CustomViewUpdator delegate) {
		if (viewUpdatersByIdentifier == null) {
			viewUpdatersByIdentifier = new HashMap<String, CustomViewUpdator>();
		}
		viewUpdatersByIdentifier.put(identifier, delegate);
	}

	public void setButtonTarget(Object target) {
		buttonTarget = target;
	}
	
	public Object getButtonTarget() {
		// This delegate is the fallback target, so subclasses can implement the button action
		// methods themselves.
		return buttonTarget != null ? buttonTarget : this;
	}
	
	/**
	 * Configures a {@link com.welronix.ui.control.ScrollView} from the animation, after it
	 * has been created. The default implementation does nothing.
	 * @param animationView    The AnimationView containing this ScrollView.
	 * @param viewInfo    The AnimatedViewInfo containing the configuration information.
	 * @param scrollView    The ScrollView to configure.
	 */
	protected void configureScrollViewContent(AnimationView animationView, AnimatedViewInfo viewInfo, ScrollView scrollView) {
	}
	
	/**
	 * This function gets the correct AnimationSequence to run when displaying a
	 * custom view with a "instance" type. By default, it just returns the first
	 * sequence in the file.
	 * @param animationView    The AnimationView containing the view that needs
	 * a sequence.
	 * @param viewInfo    The AnimatedViewInfo for this view.
	 * @param instanceView    The AnimationView inside viewInfo that will display this sequence.
	 * @param animation    The Animation that contains the sequences.
	 */
	protected AnimationSequence getCustomViewSequence(AnimationView animationView, AnimatedViewInfo viewInfo, AnimationView instanceView, Animation animation) {
		// The first element is taken from the collection's iterator, so which one counts as first
		// depends on that collection's order. An empty collection throws NoSuchElementException.
		return (AnimationSequence)animation.getSequences().iterator().next();
	}
	
	/**
	 * This function gets the correct Animation to display in a custom view with
	 * a "instance" view type. By default, it loads the animation file, trying the
	 * name with ".animation" appended if needed, and caches it per view.
	 * @param animationView    The AnimationView containing the view with this animation.
	 * @param viewInfo    The AnimatedViewInfo for this view.
	 * @param instanceView    The AnimationView that will display this sequence.
	 * @param fileName    The name of the animation file to load.
	 */
	protected Animation getCustomViewAnimation(AnimationView animationView, AnimatedViewInfo viewInfo, AnimationView instanceView, String fileName) {
		// The cache is keyed by view info, not by file name. Each view loads its own copy, and a
		// later change of "style" for the same view still returns the cached animation.
		Animation animation = loadedAnimations == null ? null : loadedAnimations.get(viewInfo);
		if (animation == null) {
			animation = Animation.load(fileName, true);
			if (animation == null) {
				// The bare name is tried first. A failed load is not cached, so it is retried on
				// the next call.
				animation = Animation.load(fileName + ".animation", true);
			}
			if (animation != null) {
				if (loadedAnimations == null) {
					loadedAnimations = new HashMap<AnimatedViewInfo, Animation>();
				}
				loadedAnimations.put(viewInfo, animation);
			}
		}
		
		return animation;
	}
	
}
