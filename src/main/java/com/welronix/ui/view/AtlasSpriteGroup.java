package com.welronix.ui.view;

import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;

/**
 * A layer of AtlasSprites that share one TextureAtlas. The sprites are its children (added with
 * addSprite) and are drawn from the atlas texture.
 */
public class AtlasSpriteGroup extends View {
	/** Vertex format bits: position, texture coordinates, and per-sprite colour. */
	public static final int VERTEX_POSITION = 0x3, VERTEX_TEXTURE = 0x30, VERTEX_COLOR = 0x300;

	private TextureAtlas atlas;
	private int vertexFormat = VERTEX_POSITION | VERTEX_TEXTURE;

	public AtlasSpriteGroup(TextureAtlas atlas) {
		this.atlas = atlas;
	}

	/** @param atlasName the atlas resource, e.g. "keys.atlas" (TextureAtlas.getAtlasNamed) */
	public AtlasSpriteGroup(String atlasName) {
		this(TextureAtlas.getAtlasNamed(atlasName));
	}

	public TextureAtlas getAtlas() {
		return atlas;
	}

	public void setAtlas(TextureAtlas atlas) {
		this.atlas = atlas;
	}

	/** Adds the sprite as the topmost child and binds it to this group's atlas. */
	public void addSprite(AtlasSprite sprite) {
		sprite.group = this;
		addSubview(sprite);
	}

	/**
	 * Without VERTEX_COLOR every sprite is drawn in the group's colour and the sprites' own colour
	 * and opacity are not used; with it each sprite has its own.
	 */
	public int getVertexFormat() {
		return vertexFormat;
	}

	public void setVertexFormat(int vertexFormat) {
		this.vertexFormat = vertexFormat;
	}

	/** Writes the group's premultiplied colour {r, g, b, a} into color. */
	void getPremultipliedColor(float[] color) {
		color[0] = premultipliedR;
		color[1] = premultipliedG;
		color[2] = premultipliedB;
		color[3] = premultipliedA;
	}
}
