/*
 * Reads per-state background images and title styling from a layout dictionary once, in the
 * constructor. It then keeps a stretched ImageView that fills the button and an optional centred
 * Label on top. stateChanged picks the background for the new state through the fallback table,
 * setTitle creates, updates or removes the label, and every resize lays both out again. The
 * backgrounds array is indexed by state number, parallel to STATE_KEYS.
 */
package com.welronix.ui.control;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Font;
import com.welronix.ui.Image;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.RGBAColor;

/**
 * A button drawn with one background image per state and an optional title centred on it.
 * <p>
 * The style is a key path into the layout properties ({@code Layout.getDefaultProperties()}), e.g.
 * "Menu.MainMenu.playButton" or "ui.GreyGenericButton". The dictionary found there may hold other keys of its
 * owner (positions); the button reads only these:
 * <ul>
 * <li>{@code normal} (string, image common name): state 0; the button takes this image's size.</li>
 * <li>{@code pressed}: state 2, else normal.</li>
 * <li>{@code disabled}: state 3, else normal.</li>
 * <li>{@code selected}: state 4, else normal.</li>
 * <li>{@code selectedPressed}: state 6, else selected, else pressed, else normal.</li>
 * <li>{@code selectedDisabled}: state 7, else selected, else disabled, else normal.</li>
 * <li>{@code font} (font, as Dictionary.getFont reads it): the title font; default: the Label default.</li>
 * <li>{@code titleColor} (colour, as Dictionary.getColor reads it): the title colour; default white.</li>
 * </ul>
 * Button() has no style: no images and no size until one is set.
 */
public class Button extends AbstractButton<Button> {
	public interface Listener extends AbstractButton.Listener<Button> {
	}

	/**
	 * One key per state number; null where that number has no key of its own.
	 */
	private static final String[] STATE_KEYS = { "normal", null, "pressed", "disabled", "selected", null,
			"selectedPressed", "selectedDisabled" };
	/** States tried, in order, when a state has no image of its own. */
	private static final int[][] FALLBACKS = { { 0 }, { 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 4, 0 }, { 6, 4, 2, 0 },
			{ 7, 4, 3, 0 } };

	/** The background; always the first subview. */
	protected ImageView buttonImage;
	/**
	 * Images by state number; only indices with a key in STATE_KEYS are ever filled.
	 */
	private Image[] backgrounds = new Image[8];
	private Label titleLabel;
	private Font titleFont;
	private RGBAColor titleColor;

	public Button() {
		this((String) null);
	}

	public Button(String style) {
		Dictionary dict = style == null ? null : Layout.getDefaultProperties().getChildDictionary(style, false);
		if (style != null && dict == null) {
			Log.w("Button style %s not found in the layout", style);
		}
		if (dict != null) {
			for (int i = 0; i < STATE_KEYS.length; i++) {
				// A missing key leaves that state's image null, so the fallback table chooses
				// another image.
				String name = STATE_KEYS[i] == null ? null : dict.getString(STATE_KEYS[i]);
				if (name != null) {
					backgrounds[i] = Image.getImage(name);
				}
			}
			// Checking the key first means a style without it keeps titleFont null, and the Label
			// keeps its default font.
			if (dict.get("font") != null) {
				titleFont = dict.getFont("font");
			}
			// Only styled buttons get a title colour; Button() leaves it null, so the label keeps
			// its own colour.
			titleColor = dict.getColor("titleColor", 1, 1, 1, 1);
		}
		Image normal = getBackgroundForState(0);
		buttonImage = normal == null ? new ImageView() : new ImageView(normal);
		buttonImage.setInteractionEnabled(false);
		// Sizing the image before STRETCH is set gives its natural size, which the button then
		// takes.
		buttonImage.sizeToFit();
		// The background fills the button whatever its size.
		buttonImage.setDrawMode(ImageView.DrawMode.STRETCH);
		addSubview(buttonImage);
		setSize(buttonImage.getWidth(), buttonImage.getHeight());
	}

	/**
	 * The background image for a state (see AbstractButton for the state values), falling back as the class comment
	 * says; null when the style has none.
	 */
	public Image getBackgroundForState(int state) {
		// Example: state 6 with only normal and pressed images tries 6, 4 and 2 and returns the
		// pressed image.
		for (int s : FALLBACKS[state & 7]) {
			if (backgrounds[s] != null) {
				return backgrounds[s];
			}
		}
		return null;
	}

	@Override
	protected void stateChanged(int oldState, int newState) {
		Image image = getBackgroundForState(newState);
		// When no image exists for the state at all, the current image stays.
		if (image != null) {
			buttonImage.setImage(image);
		}
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		if (title == null) {
			if (titleLabel != null) {
				titleLabel.removeFromParent();
				titleLabel = null;
			}
			return;
		}
		if (titleLabel == null) {
			titleLabel = new Label();
			titleLabel.setInteractionEnabled(false);
			if (titleFont != null) {
				titleLabel.setFont(titleFont);
			}
			if (titleColor != null) {
				titleLabel.setColor(titleColor);
			}
			// With a centre anchor, layoutContent only has to place the label at the button's
			// middle.
			titleLabel.setAnchorPoint(0.5f, 0.5f);
			addSubview(titleLabel);
		}
		titleLabel.setText(title);
		titleLabel.sizeToFit();
		layoutContent();
	}

	/**
	 * Fits the button around its normal background and its title (with a margin of half the title's height on each
	 * side).
	 */
	@Override
	public void sizeToFit() {
		float width = 0, height = 0;
		Image normal = getBackgroundForState(0);
		if (normal != null) {
			// Shows the normal image for a moment to measure its natural size; the current state's
			// image is restored at the end.
			buttonImage.setImage(normal);
			buttonImage.sizeToFit();
			width = buttonImage.getWidth();
			height = buttonImage.getHeight();
		}
		if (titleLabel != null) {
			// Example: an 80 by 20 label needs a width of at least 100.
			width = Math.max(width, titleLabel.getWidth() + titleLabel.getHeight());
			height = Math.max(height, titleLabel.getHeight());
		}
		setSize(width, height);
		Image current = getBackgroundForState(getState());
		if (current != null) {
			buttonImage.setImage(current);
		}
	}

	@Override
	public void setPositionAndSize(float x, float y, float width, float height) {
		super.setPositionAndSize(x, y, width, height);
		// View's constructor may size the view before the subviews exist.
		if (buttonImage != null) {
			layoutContent();
		}
	}

	private void layoutContent() {
		buttonImage.setPosition(0, 0);
		buttonImage.setSize(getWidth(), getHeight());
		if (titleLabel != null) {
			titleLabel.setPosition(getWidth() * 0.5f, getHeight() * 0.5f);
		}
	}
}
