package com.welronix.ui.view;

import com.welronix.ui.Node;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.ui.gl.Texture2D;

/**
 * A view showing one sprite of a TextureAtlas; it belongs to the AtlasSpriteGroup it was added to,
 * which keeps it bound to its atlas after it is removed. Its size is the sprite's size.
 */
public class AtlasSprite extends View {
	/** The group this sprite was last added to. */
	AtlasSpriteGroup group;
	private TextureAtlas.SubtextureInfo info;
	private final float[] coordinates = new float[4];
	private final float[] color = new float[4];

	public AtlasSprite() {
	}

	/** Adds the sprite to the group and shows the named sprite of the group's atlas. */
	public AtlasSprite(String spriteName, AtlasSpriteGroup group) {
		group.addSprite(this);
		setImage(spriteName);
	}

	/** Shows the named sprite of the group's atlas. */
	public void setImage(String spriteName) {
		setSubtextureInfo(group.getAtlas().getInfoForSprite(spriteName));
	}

	/** The name of the sprite shown (a glyph's character for a font atlas), or null. */
	public String getSpriteName() {
		return info == null ? null : info.name;
	}

	public void setSubtextureInfo(TextureAtlas.SubtextureInfo info) {
		this.info = info;
		setSize(info.width, info.height);
	}

	/** Sprites are drawn by their group and take no touches; they go to the view below (e.g. Keyboard). */
	@Override
	public Node hitTest(float x, float y) {
		return null;
	}

	@Override
	protected void doRender() {
		super.doRender();
		TextureAtlas.SubtextureInfo info = this.info;
		if (info == null) {
			return;
		}
		if (group != null && (group.getVertexFormat() & AtlasSpriteGroup.VERTEX_COLOR) == 0) {
			group.getPremultipliedColor(color);
		} else {
			color[0] = premultipliedR;
			color[1] = premultipliedG;
			color[2] = premultipliedB;
			color[3] = premultipliedA;
		}
		Texture2D texture = info.getTexture(coordinates);
		QuadBatch.begin();
		QuadBatch.add(0, 0, getWidth(), getHeight(), coordinates[0], coordinates[1], coordinates[2], coordinates[3]);
		QuadBatch.draw(texture, color[0], color[1], color[2], color[3], null);
	}
}
