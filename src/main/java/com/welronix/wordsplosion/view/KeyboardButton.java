/*
 * Draws one on-screen keyboard key in one of two ways: as a plain view with its own background
 * image and letter label, or as sprites placed in the keyboard's shared background and labels
 * layers. The button starts in sprite mode. setPoppedUp and setAlertWrong switch modes through
 * setNormalViewMode, which moves the button between the keyboard's subviews and those two layers.
 * The pop-off and pop-on methods build keyframed rect animations for the sprites and return them
 * for the caller to run; prepareToPopOn collapses the sprites so the pop-on action starts from its
 * first keyframe.
 */
package com.welronix.wordsplosion.view;

import com.welronix.ui.FontTextureAtlas;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.DistortTimeAction;
import com.welronix.ui.view.AtlasSprite;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.Dictionary;
import com.welronix.util.Rect;
import com.welronix.wordsplosion.action.SetRectAction;
import com.welronix.wordsplosion.misc.Utilities;

public class KeyboardButton extends View {
	/**
	 * Scratch buffers for looking up the glyph of a single character; they are static, so every
	 * button reuses the same two arrays.
	 */
	private static short[] glyphsAsShorts = new short[1];
	private static char[] tempChars = new char[1];

	private Keyboard keyboard;
	/**
	 * True while the wrong-answer background is shown; setAlertWrong uses it to ignore repeated
	 * calls with the same value.
	 */
	private boolean alertWrong;
	/**
	 * True while the button itself is in the keyboard's view tree; false while its background and
	 * label sprites are drawn in the keyboard's layers instead. Starts false.
	 */
	private boolean normalViewMode;

	private AtlasSprite background;
	private ImageView backgroundImageView;
	private Label label;
	private AtlasSprite labelSprite;
	private float labelScale;
	private String normalBackgroundName, wrongBackgroundName;
	/**
	 * Layout rect read from the button info; resetPosition and setPoppedUp place the view relative
	 * to it.
	 */
	private Rect normalRect;

	public KeyboardButton(Keyboard parentKeyboard, Dictionary buttonInfo, Dictionary styleDict) {
		keyboard = parentKeyboard;
		tag = buttonInfo.getInt("tag");

		normalBackgroundName = styleDict.getString("background");
		wrongBackgroundName = styleDict.getString("backgroundWrong");
		backgroundImageView = new ImageView(styleDict.getImage("background"));
		addSubview(backgroundImageView);
		background = new AtlasSprite(normalBackgroundName, keyboard.getBackgroundLayer());

		normalRect = Utilities.getRect(buttonInfo, "rect");
		labelScale = styleDict.getFloat("labelScale", 1.0f);
		// Must run before the label is placed, because the label is centered using the view size
		// that resetPosition sets.
		resetPosition();
		// Only tags 0 to 25 get a letter, mapped to 'A' through 'Z'; for other tags labelSprite
		// and label stay null.
		if (tag < 26) {
			labelSprite = new AtlasSprite();
			keyboard.getLabelsLayer().addSprite(labelSprite);

			// Looks up the letter's glyph in the keyboard font and takes its subtexture from the
			// labels layer's atlas, so the sprite shows the same letter as the Label.
			tempChars[0] = (char) ('A' + tag);
			FontTextureAtlas atlas = (FontTextureAtlas) keyboard.getLabelsLayer().getAtlas();
			keyboard.getFont().getGlyphsForCharacters(glyphsAsShorts, 0, tempChars, 1);
			TextureAtlas.SubtextureInfo subtextureInfo = atlas.getInfoForGlyph(glyphsAsShorts[0]);
			labelSprite.setSubtextureInfo(subtextureInfo);
			
			label = new Label("GameScene.Keyboard.label");
			label.setText("" + (char) ('A' + tag));
			label.sizeToFit();
			addSubview(label);
			label.setScale(labelScale);
			// Centers the scaled label in the view: with view width 80, label width 20 and scale
			// 1.5, x = (80 - 30) / 2 = 25.
			label.setPosition((int) (getWidth() - label.getWidth() * labelScale) / 2, (int) (getHeight() - label.getHeight() * labelScale) / 2);
		}

		updateAtlasSpritePositions();
	}

	/**
	 * Places the view at normalRect but gives it the background image's own size, then scales it
	 * so its drawn width equals the rect width; a rect width of 60 with an 80-wide image gives
	 * scale 0.75.
	 */
	private void resetPosition() {
		setPosition(normalRect.getPosition());
		setSize(normalRect.getSize());
		setScale(normalRect.width / backgroundImageView.getWidth());
		setSize(backgroundImageView.getWidth(), backgroundImageView.getHeight());
	}

	/**
	 * Copies the view's position and scale onto the background sprite and centers the glyph sprite
	 * inside the scaled button, mirroring the Label's centering in sprite coordinates.
	 */
	private void updateAtlasSpritePositions() {
		float x = getX();
		float y = getY();
		float w = getWidth();
		float h = getHeight();
		float scaleX = getScaleX();
		float scaleY = getScaleY();
		background.setPosition(x, y);
		background.setScale(scaleX, scaleY);
		if (labelSprite != null) {
			tempChars[0] = (char) ('A' + tag);
			FontTextureAtlas atlas = (FontTextureAtlas) keyboard.getLabelsLayer().getAtlas();
			keyboard.getFont().getGlyphsForCharacters(glyphsAsShorts, 0, tempChars, 1);
			TextureAtlas.SubtextureInfo info = atlas.getInfoForGlyph(glyphsAsShorts[0]);
			labelSprite.setPosition(x + (w - info.width * labelScale) * scaleX * 0.5f, y + (h - info.height * labelScale) * scaleY * 0.5f);
			labelSprite.setScale(labelScale * scaleX, labelScale * scaleY);
		}
	}

	/**
	 * Popping up shows the button as a view at scale 1, centered horizontally over normalRect and
	 * shifted by 1.25 times the extra height; rect (100, 200, 60, 70) with an 80 by 90 view gives
	 * position (90, 175). Popping down returns to sprite mode at the rect.
	 */
	public void setPoppedUp(boolean poppedUp) {
		finishKeyboardButtonActions();
		if (poppedUp) {
			setNormalViewMode(true);
			setScale(1.0f);
			setPosition(normalRect.x - (int) ((getWidth() - normalRect.width) * 0.5f), normalRect.y - (int) ((getHeight() - normalRect.height) * 1.25f));
		} else {
			setNormalViewMode(false);
			resetPosition();
		}
	}

	private void finishKeyboardButtonActions() {
		background.finishActions();
		if (labelSprite != null)
			labelSprite.finishActions();
	}

	/**
	 * Does nothing when the mode is unchanged, so the add and remove calls are not repeated.
	 * Normal mode adds this button to the keyboard and pulls both sprites out of their layers;
	 * sprite mode does the reverse.
	 */
	private void setNormalViewMode(boolean normal) {
		if (normalViewMode == normal)
			return;

		normalViewMode = normal;
		if (normal) {
			keyboard.addSubview(this);
			background.removeFromParent();
			if (labelSprite != null) {
				labelSprite.removeFromParent();
			}
		} else {
			removeFromParent();
			keyboard.getBackgroundLayer().addSprite(background);
			if (labelSprite != null) {
				keyboard.getLabelsLayer().addSprite(labelSprite);
			}
		}
	}

	public Rect getNormalRect() {
		return normalRect;
	}

	/**
	 * Leaves the button in sprite mode and updates both the view's image and the sprite's image,
	 * so either mode shows the right background.
	 */
	public void setAlertWrong(boolean alertWrong) {
		if (alertWrong == this.alertWrong)
			return;

		setNormalViewMode(false);
		finishActions();
		this.alertWrong = alertWrong;
		String imageName = alertWrong ? wrongBackgroundName : normalBackgroundName;
		backgroundImageView.setImageName(imageName);
		background.setImage(imageName);
		// Bump effect: the background starts at its unscaled size, centered on the button's
		// center, and eases out over 1/6 s to its scaled rect, and the glyph does the same; with w
		// 80 and scale 0.75, backToX is x - 10 and the width goes from 80 to 60.
		if (alertWrong) {
			float x = getX();
			float y = getY();
			float w = getWidth();
			float h = getHeight();
			float scaleX = getScaleX();
			float scaleY = getScaleY();
			tempChars[0] = (char) ('A' + tag);
			FontTextureAtlas atlas = (FontTextureAtlas) keyboard.getLabelsLayer().getAtlas();
			keyboard.getFont().getGlyphsForCharacters(glyphsAsShorts, 0, tempChars, 1);
			TextureAtlas.SubtextureInfo info = atlas.getInfoForGlyph(glyphsAsShorts[0]);
			float backToX = x - (1 - scaleX) * w * 0.5f;
			float backToY = y - (1 - scaleY) * h * 0.5f;
			background.addAction(DistortTimeAction.easeOut(new CompositeAction(new SetRectAction(1 / 6.0f, background, new float[][] { { backToX, x },// x
					{ backToY, y },// y
					{ w, w * scaleX },// w
					{ h, h * scaleY } }),// h
					new SetRectAction(1 / 6.0f, labelSprite,
							new float[][] { { backToX + (w - info.width * labelScale) * 0.5f, x + (w - info.width * labelScale) * scaleX * 0.5f },// x
									{ backToY + (h - info.height * labelScale) * 0.5f, y + (h - info.height * labelScale) * scaleY * 0.5f },// y
									{ info.width * labelScale, info.width * scaleX * labelScale },// width
									{ info.height * labelScale, info.height * scaleY * labelScale } })// height
					)));
		}
	}

	/**
	 * Builds but does not start a 1/6 s keyframed animation: from the current scaled rect, growing
	 * to 1.15 scale around the same center, then shrinking to a zero-size rect at the button's
	 * center. The glyph follows the same three keyframes when present.
	 */
	public Action getPopOffAction() {
		finishActions();
		float x = getX();
		float y = getY();
		float w = getWidth();
		float h = getHeight();
		float scaleX = getScaleX();
		float scaleY = getScaleY();
		float scaleXTo = 1.15f;
		float scaleYTo = 1.15f;
		// Keeps the center fixed while scaling: w 80, scale 0.75 and target 1.15 give popXTo = x -
		// 16.
		float popXTo = x - (scaleXTo - scaleX) * w * 0.5f;
		float popYTo = y - (scaleYTo - scaleY) * h * 0.5f;
		float hidingX = x + w * scaleX * 0.5f;
		float hidingY = y + h * scaleY * 0.5f;
		Action popOffAction = new SetRectAction(1 / 6.0f, background, new float[][] { { x, popXTo, hidingX },// x
				{ y, popYTo, hidingY },// y
				{ w * scaleX, w * scaleXTo, 0 },// w
				{ h * scaleY, h * scaleYTo, 0 } });// h

		if (labelSprite != null) {
			tempChars[0] = (char) ('A' + tag);
			FontTextureAtlas atlas = (FontTextureAtlas) keyboard.getLabelsLayer().getAtlas();
			keyboard.getFont().getGlyphsForCharacters(glyphsAsShorts, 0, tempChars, 1);
			TextureAtlas.SubtextureInfo info = atlas.getInfoForGlyph(glyphsAsShorts[0]);
			popOffAction = new CompositeAction(popOffAction, new SetRectAction(1 / 6.0f, labelSprite,
					new float[][] { { x + (w - info.width * labelScale) * scaleX * 0.5f, popXTo + (w - info.width * labelScale) * scaleXTo * 0.5f, hidingX },// x
							{ y + (h - info.height * labelScale) * scaleY * 0.5f, popYTo + (h - info.height * labelScale) * scaleYTo * 0.5f, hidingY },// y
							{ info.width * scaleX * labelScale, info.width * labelScale, 0 },// width
							{ info.height * scaleY * labelScale, info.height * labelScale, 0 } })// height
					);
		}
		return popOffAction;
	}

	/**
	 * Collapses both sprites to zero scale at the button's center, matching the first keyframe of
	 * getPopOnAction so the sprites do not jump when it starts.
	 */
	public void prepareToPopOn() {
		float x = getX();
		float y = getY();
		float w = getWidth();
		float h = getHeight();
		float scaleX = getScaleX();
		float scaleY = getScaleY();
		float hidingX = x + w * scaleX * 0.5f;
		float hidingY = y + h * scaleY * 0.5f;

		background.setPosition(hidingX, hidingY);
		background.setScale(0, 0);
		if (labelSprite != null) {
			labelSprite.setPosition(hidingX, hidingY);
			labelSprite.setScale(0, 0);
		}
	}

	/**
	 * Reverse of getPopOffAction: zero size at the center, up to 1.15 scale, then settling at the
	 * current scaled rect.
	 */
	public Action getPopOnAction() {
		finishActions();
		float x = getX();
		float y = getY();
		float w = getWidth();
		float h = getHeight();
		float scaleX = getScaleX();
		float scaleY = getScaleY();
		float scaleXTo = 1.15f;
		float scaleYTo = 1.15f;
		float popXTo = x - (scaleXTo - scaleX) * w * 0.5f;
		float popYTo = y - (scaleYTo - scaleY) * h * 0.5f;
		float hidingX = x + w * scaleX * 0.5f;
		float hidingY = y + h * scaleY * 0.5f;
		Action popOnAction = new SetRectAction(1 / 6.0f, background, new float[][] { { hidingX, popXTo, x },// x
				{ hidingY, popYTo, y },// y
				{ 0, w * scaleXTo, w * scaleX },// w
				{ 0, h * scaleYTo, h * scaleY } });// h

		if (labelSprite != null) {
			tempChars[0] = (char) ('A' + tag);
			FontTextureAtlas atlas = (FontTextureAtlas) keyboard.getLabelsLayer().getAtlas();
			keyboard.getFont().getGlyphsForCharacters(glyphsAsShorts, 0, tempChars, 1);
			TextureAtlas.SubtextureInfo info = atlas.getInfoForGlyph(glyphsAsShorts[0]);
			popOnAction = new CompositeAction(popOnAction, new SetRectAction(1 / 6.0f, labelSprite,
					new float[][] { { hidingX, popXTo + (w - info.width * labelScale) * scaleXTo * 0.5f, x + (w - info.width * labelScale) * scaleX * 0.5f },// x
							{ hidingY, popYTo + (h - info.height * labelScale) * scaleYTo * 0.5f, y + (h - info.height * labelScale) * scaleY * 0.5f },// y
							{ 0, info.width * labelScale, info.width * scaleX * labelScale },// width
							{ 0, info.height * labelScale, info.height * scaleY * labelScale } })// height
					);
		}
		return popOnAction;
	}
}
