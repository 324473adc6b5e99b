/*
 * Exposes a 2D position both as separate coordinates and as a Point, with setters for either axis
 * or for both.
 */
package com.welronix.ui.interfaces;

import com.welronix.util.Point;

/**
 * An object with a position in its parent's coordinates (MoveAction animates it).
 */
public interface Movable {
	public float getX();

	public float getY();

	public Point getPosition();

	public void setX(float x);

	public void setY(float y);

	public void setPosition(float x, float y);
}
