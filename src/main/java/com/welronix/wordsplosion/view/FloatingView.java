/*
 * FloatingView keeps a view drifting and turning around a home position (centerX, centerY,
 * rotation), inside the ranges set by the wiggle fields. Each move or turn runs in a straight line
 * from where the view is now to a random target, at a random speed. update advances both timers
 * and carries leftover time into the next leg, then recomputes the view's transformed corners and
 * bounding box. The static doCollisionAvoidance tests every pair in an array, flags any
 * overlapping pair as colliding, which doubles their move speed, and sends one view of each pair
 * toward a target away from the other. Call setCentersFromCurrent before setAnimating(true),
 * because targets are drawn around the stored centers.
 */
package com.welronix.wordsplosion.view;

import com.welronix.ui.View;
import com.welronix.util.IterableList;
import com.welronix.util.Point;
import com.welronix.util.Random;
import com.welronix.wordsplosion.MainApplication;

/**
 * A view that moves and rotates within a certain range. It cycles between a
 * random starting and ending position and rotation. When it collides with
 * another FloatingView, they both speed up and one of them changes its
 * goal to avoid colliding.
 */
public class FloatingView extends View {
	/**
	 * The home position and rotation that every random target is drawn around.
	 * setCentersFromCurrent fills them from the view's current state.
	 */
	protected float centerX, centerY, rotation;
	/**
	 * Half-widths of the range for position targets: x targets come from centerX - xWiggle to
	 * centerX + xWiggle, and y targets work the same way.
	 */
	public float xWiggle, yWiggle;
	public float rotationWiggle;

	private static final float MIN_ROTATION_SPEED = 0.05f;
	private static final float MAX_ROTATION_SPEED = 0.1f;
	private static final float MIN_MOVE_SPEED = 4.0f
			* MainApplication.densityFactor;
	private static final float MAX_MOVE_SPEED = 8.0f
			* MainApplication.densityFactor;

	/**
	 * moveTime runs from 0 up to moveDuration, and moveTime / moveDuration is the fraction of the
	 * current leg already travelled.
	 */
	private float moveDuration, moveTime;
	private Point moveStart = new Point(), moveFinish = new Point();

	private float rotationDuration, rotationTime;
	private float rotationStart, rotationFinish;

	private boolean animating;
	private boolean colliding;

	public FloatingView() {
		super();
	}

	public FloatingView(View wrappedView) {
		super();
		addSubview(wrappedView);
		sizeToFit();
	}

	@Override
	public boolean needsUpdates() {
		return true;
	}

	@Override
	public void update(float dt) {
		// When not animating, the view keeps its position and bounding box, and only the base
		// update runs.
		if (animating) {
			float next = dt;
			if (colliding) {
				next = dt * 2;
			}

			boolean done = false;
			// Time left over when a leg ends is carried into the next leg, so one large dt can
			// finish a leg and start another. Example: duration 2, moveTime 1.5 and dt 1 give
			// moveTime 2.5, so the view is placed at the finish, 0.5 is carried over, and the new
			// leg starts at moveTime 0.5.
			do {
				moveTime += next;
				if (moveTime >= moveDuration) {
					next = moveTime - moveDuration;
					done = true;
					moveTime = moveDuration;
				} else {
					done = false;
				}

				float percent = moveTime / moveDuration;
				setPosition(moveStart.x + (moveFinish.x - moveStart.x)
						* percent, moveStart.y + (moveFinish.y - moveStart.y)
						* percent);
				if (done) {
					setupMove();
				}
			} while (done);

			next = dt;

			done = false;
			do {
				rotationTime += next;
				if (rotationTime >= rotationDuration) {
					next = rotationTime - rotationDuration;
					done = true;
					rotationTime = rotationDuration;
				} else {
					done = false;
				}

				float percent = rotationTime / rotationDuration;
				setRotation(rotationStart + (rotationFinish - rotationStart)
						* percent);
				if (done) {
					setupRotation();
				}
			} while (done);

			// The corners and box must follow the new position and rotation, because the next
			// collision test reads them.
			computeAxisAlignedBoundingBox();
		}
		super.update(dt);
	}

	/**
	 * Axis-aligned bounds of the transformed corners. intersects compares these first, as a cheap
	 * test before the exact one.
	 */
	private float minX, minY, maxX, maxY;
	/**
	 * These corners are reused on every call instead of being allocated. halfSeparatingAxisTest
	 * reads them too, so they need to be up to date.
	 */
	private final Point[] cornerPoints = { new Point(), new Point(),
			new Point(), new Point() };

	/**
	 * Maps the point in place using entries 0, 1, 4, 5, 12 and 13 of t. The new x goes into a
	 * local first, because the y line still needs the old point.x.
	 */
	private void transform(Point point) {
		float x;
		x = t[0] * point.x + t[4] * point.y + t[12];
		point.y = t[1] * point.x + t[5] * point.y + t[13];
		point.x = x;
	}

	/**
	 * The corners are listed in order around the rectangle. halfSeparatingAxisTest depends on this
	 * order: it treats i and i+1 as an edge, and i+2 as the corner across from it.
	 */
	private void computeAxisAlignedBoundingBox() {
		float w = getWidth();
		float h = getHeight();
		cornerPoints[0].set(0, 0);
		cornerPoints[1].set(w, 0);
		cornerPoints[2].set(w, h);
		cornerPoints[3].set(0, h);
		for (int i = 0; i < 4; i++) {
			transform(cornerPoints[i]);
		}

		// Seeds the bounds with the first corner, and the loop then widens them with the other
		// three.
		minX = cornerPoints[0].x;
		minY = cornerPoints[0].y;
		maxX = cornerPoints[0].x;
		maxY = cornerPoints[0].y;
		for (int i = 1; i < 4; i++) {
			adjustBoundingBox(cornerPoints[i]);
		}
	}

	private void adjustBoundingBox(Point p) {
		minX = Math.min(p.x, minX);
		minY = Math.min(p.y, minY);
		maxX = Math.max(p.x, maxX);
		maxY = Math.max(p.y, maxY);
	}

	/**
	 * For each edge of the first view, this finds which side its own opposite corner lies on,
	 * using the sign of a cross product. It returns true as soon as all four corners of the second
	 * view fall on the other side of an edge. The & 3 wraps the index, so that 3 + 1 becomes 0.
	 */
	private static boolean halfSeparatingAxisTest(FloatingView floatingGuess1,
			FloatingView floatingGuess2) {
		for (int edge = 0; edge < 4; edge++) {
			tempPoint.y = floatingGuess1.cornerPoints[(edge + 1) & 3].y
					- floatingGuess1.cornerPoints[edge].y;
			tempPoint.x = floatingGuess1.cornerPoints[(edge + 1) & 3].x
					- floatingGuess1.cornerPoints[edge].x;

			tempPoint2.x = floatingGuess1.cornerPoints[edge].x
					- floatingGuess1.cornerPoints[((edge + 2) & 3)].x;
			tempPoint2.y = floatingGuess1.cornerPoints[edge].y
					- floatingGuess1.cornerPoints[((edge + 2) & 3)].y;

			boolean isNegative = (cross(tempPoint, tempPoint2) < 0);
			boolean separated = true;
			for (int point = 0; point < 4; point++) {
				tempPoint2.x = floatingGuess1.cornerPoints[edge].x
						- floatingGuess2.cornerPoints[point].x;
				tempPoint2.y = floatingGuess1.cornerPoints[edge].y
						- floatingGuess2.cornerPoints[point].y;
				if (((cross(tempPoint, tempPoint2) > 0) != isNegative)) {
					separated = false;
					break;
				}
			}
			if (separated) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Two convex quads are disjoint if some edge of either one separates them, so the exact test
	 * is run in both directions, and only after the boxes overlap. The colliding flags are only
	 * set here, never cleared; doCollisionAvoidance clears them.
	 */
	private boolean intersects(FloatingView floatingGuess2) {
		boolean collision = false;
		if ((maxX > floatingGuess2.minX) && (minX < floatingGuess2.maxX)
				&& (maxY > floatingGuess2.minY) && (minY < floatingGuess2.maxY)) {
			collision = !halfSeparatingAxisTest(this, floatingGuess2)
					&& !halfSeparatingAxisTest(floatingGuess2, this);
		}
		if (collision) {
			this.colliding = true;
			floatingGuess2.colliding = true;
		}
		return collision;
	}

	private static float cross(Point v1, Point v2) {
		return v1.x * v2.y - v1.y * v2.x;
	}

	private static final Point tempPoint = new Point();
	private static final Point tempPoint2 = new Point();

	/**
	 * The first pass must finish for every view before any pair is tested, because intersects
	 * reads the other view's box and corners. Null entries are skipped. Each unordered pair is
	 * tested once.
	 */
	public static void doCollisionAvoidance(FloatingView[] floatingGuessViews) {
		for (int i = 0; i < floatingGuessViews.length; i++) {
			if (floatingGuessViews[i] != null) {
				floatingGuessViews[i].computeAxisAlignedBoundingBox();
				floatingGuessViews[i].colliding = false;
			}
		}

		for (int i = 0; i < floatingGuessViews.length; i++) {
			if (floatingGuessViews[i] != null) {
				for (int j = i + 1; j < floatingGuessViews.length; j++) {
					if ((floatingGuessViews[j] != null)
							&& floatingGuessViews[i]
									.intersects(floatingGuessViews[j])) {
						// figure out which one moved the most...
						if (floatingGuessViews[i].moveTime <= floatingGuessViews[j].moveTime) {
							floatingGuessViews[j]
									.backOff(floatingGuessViews[i]);
						} else {
							floatingGuessViews[i]
									.backOff(floatingGuessViews[j]);
						}
					}
				}
			}
		}
	}

	public void setCentersFromCurrent() {
		centerX = getX();
		centerY = getY();
		rotation = getRotation();
	}

	/**
	 * Only acts on a change. Turning on starts new legs from the current position and rotation.
	 * Turning off freezes the view where it is.
	 */
	public void setAnimating(boolean b) {
		if (animating != b) {
			animating = b;
			if (animating) {
				setupMove();
				setupRotation();
			}
		}
	}

	/**
	 * Duration is distance divided by a random speed, and both speed limits scale with
	 * densityFactor. Example: a distance of 24 at speed 6 gives a duration of 4, measured in the
	 * same units as dt.
	 */
	private void setupMove() {
		moveStart.set(getX(), getY());
		moveFinish.x = Random.sharedRandom.nextFloat(centerX - xWiggle,
				centerX + xWiggle);
		moveFinish.y = Random.sharedRandom.nextFloat(centerY - yWiggle,
				centerY + yWiggle);

		float dx = moveFinish.x - moveStart.x;
		float dy = moveFinish.y - moveStart.y;
		float dist = (float) Math.sqrt(dx * dx + dy * dy);
		float speed = Random.sharedRandom.nextFloat(MIN_MOVE_SPEED,
				MAX_MOVE_SPEED);
		moveDuration = dist / speed;
		moveTime = 0;
	}

	/**
	 * Uses the absolute angle difference, so turning in either direction gives a positive
	 * duration. Example: from 0.2 to -0.1 at speed 0.1 gives a duration of 3.
	 */
	private void setupRotation() {
		rotationStart = getRotation();
		rotationFinish = Random.sharedRandom.nextFloat(rotation
				- rotationWiggle, rotation + rotationWiggle);
		float speed = Random.sharedRandom.nextFloat(MIN_ROTATION_SPEED,
				MAX_ROTATION_SPEED);
		float dr = rotationFinish - rotationStart;
		dr = Math.abs(dr);
		rotationDuration = dr / speed;
		rotationTime = 0;
	}

	/**
	 * On each axis, the target range is cut at the current position, on the side away from the
	 * obstacle. Example: if the obstacle's x is smaller than this view's, the target x is drawn
	 * from the current x up to centerX + xWiggle.
	 */
	private void backOff(FloatingView obstacleGuess) {
		float minx = centerX - xWiggle;
		float miny = centerY - yWiggle;
		float maxx = centerX + xWiggle;
		float maxy = centerY + yWiggle;
		moveStart.set(getX(), getY());

		if (obstacleGuess.getX() < getX()) {
			minx = moveStart.x;
		} else {
			maxx = moveStart.x;
		}
		if (obstacleGuess.getY() < getY()) {
			miny = moveStart.y;
		} else {
			maxy = moveStart.y;
		}

		moveFinish.x = Random.sharedRandom.nextFloat(minx, maxx);
		moveFinish.y = Random.sharedRandom.nextFloat(miny, maxy);

		float dx = moveFinish.x - moveStart.x;
		float dy = moveFinish.y - moveStart.y;
		float dist = (float) Math.sqrt(dx * dx + dy * dy);
		float speed = Random.sharedRandom.nextFloat(MIN_MOVE_SPEED,
				MAX_MOVE_SPEED);
		moveDuration = dist / speed;
		moveTime = 0;
	}

	/**
	 * Replaces every subview with the given one. The size stays the same until sizeToFit is
	 * called.
	 */
	public void setWrappedView(View wrappedView) {
		removeAllSubviews();
		addSubview(wrappedView);
	}

	@Override
	public void sizeToFit() {
		IterableList<View> subviews = getSubviews();
		if (subviews.size() == 0) {
			setSize(0, 0);
		} else {
			View wrappedView = subviews.get(0);
			setSize(wrappedView.getWidth() * wrappedView.getScaleX(),
					wrappedView.getHeight() * wrappedView.getScaleY());
		}
	}
}
