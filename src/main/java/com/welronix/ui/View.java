/*
 * Keeps each view's geometry, colour and place in the hierarchy consistent, and drives per-frame
 * update, drawing and hit testing through the tree. Every position, size, scale and rotation
 * change funnels into setPositionAndSize or the scale and rotation setters, which rebuild t at
 * once. Coordinate conversion, hit testing, culling and clipping all read t rather than the raw
 * fields. Adding and removing children goes through insertNode and removeNode, which keep the
 * subviews list, the render list, the inherited colour and the window of the moved subtree in
 * step. Each frame, updateTree steps actions and descends, render draws parents below children,
 * and hitTest searches from the last child down.
 */
package com.welronix.ui;

import android.opengl.GLES20;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.action.Action;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.interfaces.Colorable;
import com.welronix.ui.interfaces.Fadable;
import com.welronix.ui.interfaces.Movable;
import com.welronix.ui.interfaces.Rotatable;
import com.welronix.ui.interfaces.Scalable;
import com.welronix.ui.view.Scene;
import com.welronix.util.IterableList;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The scene-graph node every screen element is built from: geometry, children, colour, actions,
 * touch and key callbacks.
 * <p>
 * Geometry: (x, y) is where the anchor point lies in the parent's coordinates; the anchor is a
 * fraction of the size (0,0 = top-left corner, 0.5,0.5 = centre). Rotation is in radians and
 * scale is applied about the anchor. Coordinates have their origin at the top-left with y growing
 * downwards; a Window's coordinates are screen pixels. Changing the anchor keeps the view where it
 * is on screen (the position moves to the new anchor); changing the size keeps the anchor's
 * position. t always holds the column-major 4x4 matrix from this view's coordinates to its
 * parent's.
 * <p>
 * Colour: red/green/blue/opacity are this view's own colour; they multiply with the colour the
 * ancestors pass down (propagateAncestorColor), and premultipliedR/G/B/A hold the result with
 * the colour channels already multiplied by the alpha, ready for drawing with premultiplied-alpha
 * blending (GL_ONE, GL_ONE_MINUS_SRC_ALPHA). Subclasses that draw use these values and, if they
 * cache anything derived from them, override propagateAncestorColor / the colour setters and call
 * super first.
 */
public class View extends AbstractRenderableNode implements Fadable, Movable, Rotatable, Scalable, Colorable,
		PLSavable {
	/** A free user id (button tags, keyboard keys). */
	public int tag;
	/**
	 * Hides the view and its subtree from render and hit testing; isVisibleOnScreen also checks
	 * the ancestors' flags.
	 */
	protected boolean visible = true;
	/** True while this view is attached to a window (a Window sets it for itself). */
	protected boolean inWindow;
	/** Column-major 4x4 matrix from this view's coordinates to its parent's. */
	protected float[] t = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	/**
	 * Derived by colorChanged from the own and ancestor colours and never set directly, so they
	 * are current after any colour setter, propagateAncestorColor, attach or detach.
	 */
	protected float premultipliedR = 1, premultipliedG = 1, premultipliedB = 1, premultipliedA = 1;

	/**
	 * (x, y) is the anchor's position in the parent, not the top-left corner; width and height are
	 * unscaled.
	 */
	private float x, y, width, height;
	private float anchorX, anchorY;
	private float scaleX = 1, scaleY = 1, rotation;
	private float red = 1, green = 1, blue = 1, opacity = 1;
	/**
	 * Product of all ancestors' colours; reset to opaque white when the view is detached.
	 */
	private float ancestorR = 1, ancestorG = 1, ancestorB = 1, ancestorA = 1;
	/**
	 * All zero by default, so doRender draws no background until one is set.
	 */
	private float backgroundR, backgroundG, backgroundB, backgroundA;
	private boolean exclusiveTouch;
	private boolean clippingEnabled;
	private boolean cullRenderingOfClippedViews;
	/**
	 * Set for the whole subtree by moveToWindow; that method never changes a Window's own value.
	 */
	private Window window;
	private OpenGLState openGLState;

	private final IterableList<Node> children = new IterableList<Node>(Node.class);
	/**
	 * The View entries of children, rebuilt in the same order by childrenChanged after every
	 * change to children.
	 */
	private final IterableList<View> subviews = new IterableList<View>(View.class);
	/** What render() draws; rebuilt from the children when they change. */
	private Node[] renderableChildren = new Node[0];
	/**
	 * How many leading entries of renderableChildren render draws; the slots past it are null.
	 */
	private int renderableCount;
	/**
	 * Set by childrenChanged and cleared by render once the list is rebuilt, so the render list
	 * only changes during the drawing pass.
	 */
	boolean renderListDirty = true;
	/**
	 * Reused each frame by updateTree as the snapshot of children, and reassigned to whatever
	 * toArray returns.
	 */
	private Node[] walkArray = new Node[4];
	/**
	 * Guarded by synchronizing on the list itself. Callers copy it and run the actions outside the
	 * lock, so an action may add or remove actions meanwhile.
	 */
	private final ArrayList<Action> actions = new ArrayList<Action>(2);

	public View() {
	}

	/**
	 * For a state loader; the saved values arrive through initWithStateLoader.
	 */
	protected View(PLStateLoader loader) {
	}

	// ------------------------------------------------------------------ geometry

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public Point getPosition() {
		return new Point(x, y);
	}

	public Size getSize() {
		return new Size(width, height);
	}

	/**
	 * Every change of position or size ends up here, so subclasses can react to all of them.
	 */
	public void setPositionAndSize(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// The override below rebuilds t immediately from the new values, so t is current as soon
		// as this returns.
		setTransformNeedsApply(true);
	}

	public void setPosition(float x, float y) {
		setPositionAndSize(x, y, width, height);
	}

	public void setPosition(Point position) {
		setPositionAndSize(position.x, position.y, width, height);
	}

	public void setX(float x) {
		setPositionAndSize(x, y, width, height);
	}

	public void setY(float y) {
		setPositionAndSize(x, y, width, height);
	}

	public void setSize(float width, float height) {
		setPositionAndSize(x, y, width, height);
	}

	public void setSize(Size size) {
		setPositionAndSize(x, y, size.width, size.height);
	}

	public void setWidth(float width) {
		setPositionAndSize(x, y, width, height);
	}

	public void setHeight(float height) {
		setPositionAndSize(x, y, width, height);
	}

	/**
	 * Sets the unscaled frame: rect.x/y is the top-left corner in the parent's coordinates.
	 */
	public void setRect(Rect rect) {
		// The anchor lies at a fraction of the rect. For example, anchor (0.5, 0.5) and rect (10,
		// 20, 100, 40) give position (60, 40).
		setPositionAndSize(rect.x + anchorX * rect.width, rect.y + anchorY * rect.height, rect.width, rect.height);
	}

	public float getAnchorY() {
		return anchorY;
	}

	public void setAnchorPoint(Point anchor) {
		setAnchorPoint(anchor.x, anchor.y);
	}

	/**
	 * The view stays where it is on screen: its position moves to where the new anchor lies.
	 */
	public void setAnchorPoint(float anchorX, float anchorY) {
		// Maps the new anchor's local point through the current t into the parent. With no
		// rotation, scale 1, width 100 and x at 10 (anchor 0), anchor 0.5 gives newX 60. t is read
		// before the anchor changes, since setPositionAndSize rebuilds it.
		float ax = anchorX * width, ay = anchorY * height;
		float newX = t[0] * ax + t[4] * ay + t[12];
		float newY = t[1] * ax + t[5] * ay + t[13];
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		setPositionAndSize(newX, newY, width, height);
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public void setScale(float scale) {
		scaleX = scale;
		scaleY = scale;
		setTransformNeedsApply(true);
	}

	public void setScale(float scaleX, float scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		setTransformNeedsApply(true);
	}

	public void setScaleX(float scaleX) {
		this.scaleX = scaleX;
		setTransformNeedsApply(true);
	}

	public void setScaleY(float scaleY) {
		this.scaleY = scaleY;
		setTransformNeedsApply(true);
	}

	/** Radians. */
	public float getRotation() {
		return rotation;
	}

	/** Radians; positive turns clockwise on screen. */
	public void setRotation(float rotation) {
		this.rotation = rotation;
		setTransformNeedsApply(true);
	}

	/**
	 * Rebuilds t from position, anchor, scale and rotation.
	 */
	@Override
	protected void setTransformNeedsApply(boolean needsApply) {
		if (!needsApply) {
			return;
		}
		float c = (float) Math.cos(rotation), s = (float) Math.sin(rotation);
		// The 2x2 part is rotation times scale: column (a, b) is where the local x unit lands, and
		// column (cc, d) is where the local y unit lands. Entries other than 0, 1, 4, 5, 12 and 13
		// keep their identity values.
		float a = c * scaleX, b = s * scaleX, cc = -s * scaleY, d = c * scaleY;
		float ax = anchorX * width, ay = anchorY * height;
		t[0] = a;
		t[1] = b;
		t[4] = cc;
		t[5] = d;
		// Translation is chosen so the local anchor point (ax, ay) lands exactly on (x, y). For
		// example, no rotation, scale 2, width 50 and anchor 0.5 give t[12] = x - 50.
		t[12] = x - (a * ax + cc * ay);
		t[13] = y - (b * ax + d * ay);
	}

	/**
	 * Sizes this view to hold its subviews: the size reaches the right and bottom edges of the
	 * subviews' frames.
	 */
	public void sizeToFit() {
		// Starting at zero keeps the size non-negative; with no subviews the view becomes 0 by 0.
		float maxX = 0, maxY = 0;
		Rect frame = new Rect();
		for (View view : subviews) {
			frame.set(0, 0, view.width, view.height);
			// The frame is both source and destination; this works because convertRect reads every
			// corner before it writes the result.
			convertRect(frame, view, this, frame);
			maxX = Math.max(maxX, frame.x + frame.width);
			maxY = Math.max(maxY, frame.y + frame.height);
		}
		setSize(maxX, maxY);
	}

	// ------------------------------------------------------------------ coordinate conversion

	/** Maps (p[0], p[1]) from the view's coordinates to its root's (its window's) coordinates. */
	private static void toRoot(View view, float[] p) {
		// The view's own t is applied first, then each ancestor's, including the topmost view's.
		for (View v = view; v != null; v = v.getSuperview()) {
			float[] m = v.t;
			float px = m[0] * p[0] + m[4] * p[1] + m[12];
			p[1] = m[1] * p[0] + m[5] * p[1] + m[13];
			p[0] = px;
		}
	}

	/** Maps (p[0], p[1]) from the root's coordinates into the view's. */
	private static void fromRoot(View view, float[] p) {
		// the affine matrix from the view to the root: m = t(root) * ... * t(view)
		float a = 1, b = 0, c = 0, d = 1, tx = 0, ty = 0;
		for (View v = view; v != null; v = v.getSuperview()) {
			float[] m = v.t;
			// Left-multiplies v's t onto the accumulated matrix, so after the loop the matrix maps
			// the view's coordinates the same way toRoot does.
			float na = m[0] * a + m[4] * b, nb = m[1] * a + m[5] * b;
			float nc = m[0] * c + m[4] * d, nd = m[1] * c + m[5] * d;
			float ntx = m[0] * tx + m[4] * ty + m[12], nty = m[1] * tx + m[5] * ty + m[13];
			a = na;
			b = nb;
			c = nc;
			d = nd;
			tx = ntx;
			ty = nty;
		}
		float det = a * d - b * c;
		// A singular matrix, such as a scale of 0 somewhere up the chain, has no inverse; the
		// point is then left unchanged.
		if (det == 0) {
			return;
		}
		float px = p[0] - tx, py = p[1] - ty;
		// Applies the inverse of the 2x2 part to the point after subtracting the translation.
		p[0] = (d * px - c * py) / det;
		p[1] = (a * py - b * px) / det;
	}

	/**
	 * Converts a point from one view's coordinates to another's. A null view stands for the screen
	 * (window) coordinates.
	 * 
	 * @param dest
	 *            receives the result; a new Point when null
	 */
	public static Point convertPoint(Point point, View fromView, View toView, Point dest) {
		float[] p = { point.x, point.y };
		// A null fromView means the point is already in root coordinates, so only the conversion
		// into toView is applied; with both views null the point comes back as given.
		if (fromView != null) {
			toRoot(fromView, p);
		}
		if (toView != null) {
			fromRoot(toView, p);
		}
		if (dest == null) {
			dest = new Point();
		}
		return dest.set(p[0], p[1]);
	}

	/**
	 * Converts a rectangle between views like convertPoint; the result is the axis-aligned box
	 * around the converted corners.
	 */
	public static Rect convertRect(Rect rect, View fromView, View toView, Rect dest) {
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		float[] p = new float[2];
		for (int i = 0; i < 4; i++) {
			// The bits of i pick the corner: 0 is top-left, 1 top-right, 2 bottom-left and 3
			// bottom-right. Under a 45-degree rotation the box grows to enclose the turned
			// rectangle.
			p[0] = rect.x + ((i & 1) == 0 ? 0 : rect.width);
			p[1] = rect.y + ((i & 2) == 0 ? 0 : rect.height);
			if (fromView != null) {
				toRoot(fromView, p);
			}
			if (toView != null) {
				fromRoot(toView, p);
			}
			minX = Math.min(minX, p[0]);
			minY = Math.min(minY, p[1]);
			maxX = Math.max(maxX, p[0]);
			maxY = Math.max(maxY, p[1]);
		}
		if (dest == null) {
			dest = new Rect();
		}
		// dest is written only here, after all corners are read, so it may be the same object as
		// rect.
		return dest.set(minX, minY, maxX - minX, maxY - minY);
	}

	// ------------------------------------------------------------------ hierarchy

	public View getSuperview() {
		// A parent that is another kind of Node counts as no superview.
		return parent instanceof View ? (View) parent : null;
	}

	/**
	 * @return the window this view is attached to, or null
	 */
	public Window getWindow() {
		return window;
	}

	/**
	 * @return the nearest enclosing Scene (this view if it is one), or null
	 */
	public Scene getScene() {
		// Walks Node parents rather than only superviews, so a Scene above a non-View node is
		// still found.
		for (Node n = this; n != null; n = n.parent) {
			if (n instanceof Scene) {
				return (Scene) n;
			}
		}
		return null;
	}

	/** All child nodes in drawing order (last is on top); a live list. */
	public IterableList<Node> getChildren() {
		return children;
	}

	/** The children that are Views, in drawing order; a live list. */
	public IterableList<View> getSubviews() {
		return subviews;
	}

	public int getNumberOfChildren() {
		return children.size();
	}

	public View getSubviewAtIndex(int index) {
		return subviews.get(index);
	}

	protected int indexOfNode(Object node) {
		return children.indexOf(node);
	}

	protected int getIndexOfAbstractRenderableNode(AbstractRenderableNode node) {
		return children.indexOf(node);
	}

	public boolean addSubview(View view) {
		return insertNode(view, children.size());
	}

	/**
	 * Inserts the view so that it becomes the subview at the given index (clamped to the ends). A
	 * view that has a parent is moved, if that parent allows it (prepareNodeForMove).
	 */
	public boolean insertSubview(View view, int index) {
		if (view == null) {
			return false;
		}
		if (view.parent == this) {
			// taken out first, so the index counts the other subviews
			if (!prepareNodeForMove(view)) {
				return false;
			}
			children.remove(view);
			view.parent = null;
			childrenChanged();
		}
		int childIndex;
		// The index counts subviews only and is mapped to that subview's position in children, so
		// non-View nodes keep their places. For example, children [node, V0, node, V1] with index
		// 1 insert before V1 at child index 3. An index past the last subview appends.
		if (index <= 0) {
			childIndex = 0;
		} else if (index >= subviews.size()) {
			childIndex = children.size();
		} else {
			childIndex = children.indexOf(subviews.get(index));
		}
		return insertNode(view, childIndex);
	}

	/** Appends a renderable child node. */
	public boolean addAbstractRenderableNode(AbstractRenderableNode node) {
		return insertNode(node, children.size());
	}

	public boolean bringSubviewToFront(View view) {
		if (view == null || view.parent != this) {
			return false;
		}
		// size() - 1 is read before insertNode takes the view out; after that it equals the new
		// size, so the view lands at the end.
		return insertNode(view, children.size() - 1);
	}

	public boolean sendSubviewToBack(View view) {
		if (view == null || view.parent != this) {
			return false;
		}
		return insertNode(view, 0);
	}

	public boolean removeSubview(View view) {
		if (view == null || view.parent != this) {
			return false;
		}
		return removeNode(view);
	}

	public boolean removeSubviewAtIndex(int index) {
		if (index < 0 || index >= subviews.size()) {
			return false;
		}
		return removeNode(subviews.get(index));
	}

	/** Removes the child node at an index of getChildren(). */
	public boolean removeNodeAt(int index) {
		if (index < 0 || index >= children.size()) {
			return false;
		}
		return removeNode(children.get(index));
	}

	/**
	 * @return true if every listed view was removed
	 */
	public boolean removeSubviews(List<? extends View> views) {
		boolean result = true;
		// Iterates a copy because removeNode edits subviews, which a caller may pass in directly.
		for (View view : new ArrayList<View>(views)) {
			if (view == null || view.parent != this || !removeNode(view)) {
				result = false;
			}
		}
		return result;
	}

	public void removeAllSubviews() {
		removeSubviews(new ArrayList<View>(subviews));
	}

	/** Detaches this view from its parent; nothing happens without one. */
	public void removeFromParent() {
		if (parent instanceof View) {
			((View) parent).removeNode(this);
		}
	}

	/**
	 * Hook before a child node is moved to another position or container; false vetoes the move.
	 */
	protected boolean prepareNodeForMove(Node node) {
		return true;
	}

	/**
	 * Removes a child node. Subclasses may refuse by answering false.
	 */
	protected boolean removeNode(Node node) {
		// Only a direct child can be removed; anything else answers false.
		int index = children.indexOf(node);
		if (index < 0) {
			return false;
		}
		children.remove(index);
		node.parent = null;
		childrenChanged();
		if (node instanceof View) {
			View view = (View) node;
			// A detached view keeps only its own colour. It and its subtree leave the window, so
			// didMoveFromWindow runs for each view that was attached.
			view.propagateAncestorColor(1, 1, 1, 1);
			view.moveToWindow(null);
		}
		return true;
	}

	/**
	 * Puts the node at an index of the children list, taking it from its old parent first.
	 */
	private boolean insertNode(Node node, int childIndex) {
		// Refuses null, this view itself, and any node this view descends from, since inserting
		// that node would make the tree a cycle.
		if (node == null || node == this || isDescendantOf(node)) {
			return false;
		}
		Node oldParent = node.parent;
		// The old parent may veto the move. Otherwise the node is taken out of it first, so moves
		// within this same view also work and indexes refer to the list without the node.
		if (oldParent instanceof View) {
			View oldView = (View) oldParent;
			if (!oldView.prepareNodeForMove(node)) {
				return false;
			}
			oldView.children.remove(node);
			node.parent = null;
			oldView.childrenChanged();
		}
		// Out-of-range indexes are clamped to the ends rather than rejected.
		if (childIndex < 0) {
			childIndex = 0;
		}
		if (childIndex > children.size()) {
			childIndex = children.size();
		}
		children.add(childIndex, node);
		node.parent = this;
		childrenChanged();
		if (node instanceof View) {
			View view = (View) node;
			// Hands down the same combined colour that colorChanged passes: this view's own colour
			// times its ancestors', unpremultiplied.
			view.propagateAncestorColor(red * ancestorR, green * ancestorG, blue * ancestorB, opacity * ancestorA);
			// The subtree takes this view's window in one step; a move between two views of the
			// same window notifies nobody.
			view.moveToWindow(getWindow());
		}
		return true;
	}

	private void childrenChanged() {
		// Rebuilt from scratch on every change, keeping subviews in children order, and the render
		// list is flagged for the next render.
		subviews.clear();
		for (Node node : children) {
			if (node instanceof View) {
				subviews.add((View) node);
			}
		}
		renderListDirty = true;
	}

	/** Updates the window of this subtree and tells every view whose window changed. */
	private void moveToWindow(Window newWindow) {
		// A Window keeps its own window field, and this early return also stops the walk at a
		// nested Window.
		if (this instanceof Window) {
			return;
		}
		Window oldWindow = window;
		// Returning when nothing changed keeps the recursion from revisiting subtrees already in
		// the new window.
		if (oldWindow == newWindow) {
			return;
		}
		window = newWindow;
		inWindow = newWindow != null;
		// Subviews are copied before recursing, since a didMoveFromWindow may change the
		// hierarchy. They are notified before this view is.
		for (View view : subviews.toArray(new View[subviews.size()]))
			view.moveToWindow(newWindow);
		didMoveFromWindow(oldWindow);
	}

	/**
	 * Called after this view left its window or entered one.
	 * 
	 * @param previousWindow
	 *            the window it was in before (null if none)
	 */
	public void didMoveFromWindow(Window previousWindow) {
	}

	// ------------------------------------------------------------------ visibility, colour, state

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * @return true if this view and all its ancestors are visible and it is in a window
	 */
	public boolean isVisibleOnScreen() {
		// Only the visible flags and the window are checked; opacity and position on screen do not
		// count.
		for (View v = this; v != null; v = v.getSuperview()) {
			if (!v.visible) {
				return false;
			}
		}
		return window != null;
	}

	public float getRed() {
		return red;
	}

	public float getGreen() {
		return green;
	}

	public float getBlue() {
		return blue;
	}

	public float getOpacity() {
		return opacity;
	}

	public void setRed(float red) {
		this.red = red;
		colorChanged();
	}

	public void setGreen(float green) {
		this.green = green;
		colorChanged();
	}

	public void setBlue(float blue) {
		this.blue = blue;
		colorChanged();
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
		colorChanged();
	}

	public void setColor(float red, float green, float blue, float opacity) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.opacity = opacity;
		colorChanged();
	}

	/**
	 * Receives the colour of the ancestors (their colours multiplied together) and passes the
	 * combined colour on to the children.
	 */
	protected void propagateAncestorColor(float r, float g, float b, float a) {
		ancestorR = r;
		ancestorG = g;
		ancestorB = b;
		ancestorA = a;
		colorChanged();
	}

	private void colorChanged() {
		// Worked example: opacity 0.5 under ancestor alpha 0.8 gives a = 0.4, and red 1 under
		// ancestor red 0.5 then gives premultipliedR 0.2.
		float a = opacity * ancestorA;
		premultipliedA = a;
		premultipliedR = red * ancestorR * a;
		premultipliedG = green * ancestorG * a;
		premultipliedB = blue * ancestorB * a;
		// Children receive the combined colour unpremultiplied plus the combined alpha, so
		// premultiplication happens once per view instead of compounding.
		for (View view : subviews.toArray(new View[subviews.size()]))
			view.propagateAncestorColor(red * ancestorR, green * ancestorG, blue * ancestorB, a);
	}

	public void setBackgroundColor(RGBAColor color) {
		setBackgroundColor(color.r, color.g, color.b, color.a);
	}

	/**
	 * A colour filling this view's rectangle behind its content; alpha 0 (the default) draws
	 * nothing.
	 */
	public void setBackgroundColor(float r, float g, float b, float a) {
		backgroundR = r;
		backgroundG = g;
		backgroundB = b;
		backgroundA = a;
	}

	public RGBAColor getBackgroundColor(RGBAColor result) {
		if (result == null) {
			result = new RGBAColor();
		}
		return result.set(backgroundR, backgroundG, backgroundB, backgroundA);
	}

	public OpenGLState getOpenGLState() {
		// Created on demand; views that never ask for one skip apply and restore in render.
		if (openGLState == null) {
			openGLState = new OpenGLState();
		}
		return openGLState;
	}

	/** Bit mask of the OpenGLState parts applied when drawing (OpenGLState.VIEWPORT = 0x2000 ...). */
	public int getActiveOpenGLStateChanges() {
		return openGLState == null ? 0 : openGLState.getActiveChanges();
	}

	public void setActiveOpenGLStateChanges(int changes) {
		getOpenGLState().setActiveChanges(changes);
	}

	/** Clips this view's children (and its content) to its rectangle on screen. */
	public void setClippingEnabled(boolean enabled) {
		clippingEnabled = enabled;
	}

	/**
	 * Skips drawing children that lie entirely outside the current clip rectangle (the screen
	 * when nothing clips).
	 */
	public void setCullRenderingOfClippedViews(boolean cull) {
		cullRenderingOfClippedViews = cull;
	}

	// ------------------------------------------------------------------ actions and updates

	/**
	 * Attaches an action; it is stepped every frame while this view is in a window, and dropped
	 * once it is done.
	 */
	public void addAction(Action action) {
		// Adding an action that is already attached does nothing.
		synchronized (actions) {
			if (!actions.contains(action)) {
				actions.add(action);
			}
		}
	}

	public void removeAction(Action action) {
		synchronized (actions) {
			actions.remove(action);
		}
	}

	/** Drops all attached actions without finishing them. */
	public void removeAllActions() {
		synchronized (actions) {
			actions.clear();
		}
	}

	/**
	 * Runs the attached actions to their end at once and drops those that are then done (an action
	 * that never ends stays).
	 */
	public void finishActions() {
		Action[] current;
		synchronized (actions) {
			// Snapshots the list under the lock and finishes the actions outside it, so an
			// action's finish may add or remove actions; the ones it adds are not finished here.
			current = actions.toArray(new Action[actions.size()]);
		}
		for (Action action : current)
			action.finish();
		removeDoneActions(current);
	}

	/**
	 * Like finishActions, and also finishes the actions that finishing adds to this view.
	 */
	public void finishAllActions() {
		HashSet<Action> finished = new HashSet<Action>();
		boolean finishedAny = true;
		// Repeats while a pass finds an action not yet finished. The set means each action is
		// finished only once, so an action that re-adds itself or never ends cannot keep the loop
		// going.
		while (finishedAny) {
			finishedAny = false;
			Action[] current;
			synchronized (actions) {
				current = actions.toArray(new Action[actions.size()]);
			}
			for (Action action : current) {
				if (finished.add(action)) {
					finishedAny = true;
					action.finish();
				}
			}
			removeDoneActions(current);
		}
	}

	private void removeDoneActions(Action[] candidates) {
		synchronized (actions) {
			for (Action action : candidates) {
				// Only snapshot members that report done are removed; actions added meanwhile
				// stay.
				if (action.isDone()) {
					actions.remove(action);
				}
			}
		}
	}

	private void stepActions(float dt) {
		Action[] current;
		synchronized (actions) {
			// Returns at once in the common empty case, without making an array.
			if (actions.isEmpty()) {
				return;
			}
			current = actions.toArray(new Action[actions.size()]);
		}
		for (Action action : current) {
			synchronized (actions) {
				// An action removed by one stepped earlier in this pass is skipped.
				if (!actions.contains(action)) {
					continue;
				}
			}
			if (!action.isDone()) {
				action.update(dt);
			}
			if (action.isDone()) {
				synchronized (actions) {
					actions.remove(action);
				}
			}
		}
	}

	/** The time handed to View's update in this frame (a scene's subclass may hand on a scaled one). */
	private float updateTime;

	@Override
	protected void update(float dt) {
		updateTime = dt;
	}

	/**
	 * Steps the actions, the update, then the views below. A scene is updated first: the time that its
	 * update hands to View's update steps its actions and the views below it in this frame.
	 */
	@Override
	void updateTree(float dt) {
		if (this instanceof Scene) {
			// Preset so that, if the scene's update never reaches View's update, the frame time is
			// used unchanged.
			updateTime = dt;
			super.updateTree(dt);
			dt = updateTime;
			stepActions(dt);
		} else {
			stepActions(dt);
			super.updateTree(dt);
		}
		// The children are copied into the reused array, so children added during this walk wait
		// for the next frame.
		Node[] nodes = walkArray = children.toArray(walkArray);
		int count = children.size();
		for (int i = 0; i < count && i < nodes.length && nodes[i] != null; i++) {
			Node node = nodes[i];
			// Each slot is cleared once read, so the reused array holds no references between
			// frames and the null test ends the walk.
			nodes[i] = null;
			// Skips a child that an earlier sibling's update removed or moved.
			if (node.parent == this) {
				node.updateTree(dt);
			}
		}
	}

	// ------------------------------------------------------------------ events

	public boolean isExclusiveTouch() {
		return exclusiveTouch;
	}

	public void setExclusiveTouch(boolean exclusiveTouch) {
		this.exclusiveTouch = exclusiveTouch;
	}

	@Override
	public boolean isExclusiveForTouch(Touch touch) {
		return exclusiveTouch;
	}

	/**
	 * Finds the deepest visible, interaction-enabled node under a point in this view's
	 * coordinates: a child first, else this view if the point is inside its rectangle (also when
	 * hitTestChildren answers this view, as ScrollView's does).
	 */
	@Override
	public Node hitTest(float x, float y) {
		// Views under 1% combined alpha ignore touches, even though render still draws anything
		// above zero.
		if (!visible || !isInteractionEnabled() || premultipliedA <= 0.01f) {
			return null;
		}
		Node node = hitTestChildren(x, y);
		// A child hit wins. If hitTestChildren answers this view itself, the check falls through
		// to the bounds test.
		if (node != null && node != this) {
			return node;
		}
		// The test is half-open: a point on the right or bottom edge misses.
		if (x >= 0 && y >= 0 && x < width && y < height) {
			return this;
		}
		return null;
	}

	/**
	 * @return the topmost child (or a node below it) under a point in this view's coordinates, or
	 *         null
	 */
	protected Node hitTestChildren(float x, float y) {
		// Copied so that a hit test which changes the children does not disturb the loop.
		Node[] nodes = children.toArray(new Node[children.size()]);
		float[] p = new float[2];
		// Searches from the last child, which is drawn on top, down to the first, so the topmost
		// hit wins.
		for (int i = nodes.length - 1; i >= 0; i--) {
			Node node = nodes[i];
			Node hit;
			if (node instanceof View) {
				float[] m = ((View) node).t;
				float det = m[0] * m[5] - m[1] * m[4];
				// A child scaled to zero cannot be inverted and is skipped.
				if (det == 0) {
					continue;
				}
				// Inverts the child's t to get the point in its coordinates. A child translated to
				// (100, 50) with scale 2 maps (120, 70) to (10, 10). Non-View nodes are tested in
				// this view's coordinates.
				float px = x - m[12], py = y - m[13];
				p[0] = (m[5] * px - m[4] * py) / det;
				p[1] = (m[0] * py - m[1] * px) / det;
				hit = node.hitTest(p[0], p[1]);
			} else {
				hit = node.hitTest(x, y);
			}
			if (hit != null) {
				return hit;
			}
		}
		return null;
	}

	/**
	 * Splits the touches by their own phase into touchBegan/Moved/Ended/Canceled.
	 * 
	 * @return true if any of them was handled
	 */
	@Override
	public boolean touchEvent(Touch[] touches, TouchEvent event) {
		boolean handled = false;
		for (Touch touch : touches) {
			if (touch == null) {
				continue;
			}
			switch (touch.getPhase()) {
				case DOWN:
					// |= does not short-circuit, so every touch is dispatched even after one is
					// handled.
					handled |= touchBegan(touch, event);
					break;
				case MOVE:
					handled |= touchMoved(touch, event);
					break;
				case UP:
					handled |= touchEnded(touch, event);
					break;
				case CANCEL:
					handled |= touchCanceled(touch, event);
					break;
			}
		}
		return handled;
	}

	public boolean touchBegan(Touch touch, TouchEvent event) {
		return false;
	}

	public boolean touchMoved(Touch touch, TouchEvent event) {
		return false;
	}

	public boolean touchEnded(Touch touch, TouchEvent event) {
		return false;
	}

	public boolean touchCanceled(Touch touch, TouchEvent event) {
		return false;
	}

	/**
	 * A pressed back key (or one KeyEvent.KEY_MAP folds onto it) goes to escapePressed, a pressed
	 * menu key to menuPressed.
	 */
	@Override
	public boolean keyEvent(KeyEvent event) {
		if (event.getPhase() == KeyEvent.Phase.PRESSED) {
			// A code that KEY_MAP does not list maps to itself.
			int code = KeyEvent.KEY_MAP.get(event.getKeyCode(), event.getKeyCode());
			if (code == KeyEvent.KEY_BACK) {
				return escapePressed(event);
			}
			if (code == KeyEvent.KEY_MENU) {
				return menuPressed(event);
			}
		}
		return false;
	}

	/** The back key; return true to consume it. */
	public boolean escapePressed(KeyEvent event) {
		return false;
	}

	/** The menu key; return true to consume it. */
	public boolean menuPressed(KeyEvent event) {
		return false;
	}

	// ------------------------------------------------------------------ drawing

	/**
	 * Fills the list of children to draw from the children.
	 * 
	 * @return true if it differs from the previous list
	 */
	protected boolean rebuildRenderableChildren() {
		// The list counts as changed when the count differs or any slot now holds another node.
		boolean changed = renderableCount != children.size();
		// The array only grows; extra slots are nulled below so render's null check stops at the
		// end.
		if (renderableChildren.length < children.size()) {
			renderableChildren = new Node[children.size()];
		}
		int count = 0;
		for (Node node : children) {
			changed |= renderableChildren[count] != node;
			renderableChildren[count++] = node;
		}
		for (int i = count; i < renderableCount; i++)
			renderableChildren[i] = null;
		renderableCount = count;
		return changed;
	}

	/**
	 * Draws this view: its transform, its OpenGLState, its own content (doRender) and then its
	 * children, on the renderer thread.
	 */
	@Override
	public void render() {
		// Children inherit this alpha, so at zero the whole subtree would draw nothing and is
		// skipped.
		if (!visible || premultipliedA <= 0) {
			return;
		}
		GLBridge gl = GLBridge.gl;
		gl.glPushMatrix();
		gl.glMultMatrixf(t);
		OpenGLState state = openGLState;
		if (state != null) {
			state.apply();
		}
		// Clip.push always answers true; clipped still records whether a push happened, so the pop
		// matches it.
		boolean clipped = clippingEnabled && Clip.push(this);
		// The render list is rebuilt here during the drawing pass, not when the children change.
		if (renderListDirty) {
			rebuildRenderableChildren();
			renderListDirty = false;
		}
		if (getHasContent()) {
			doRender();
		}
		int count = renderableCount;
		Node[] nodes = renderableChildren;
		for (int i = 0; i < count; i++) {
			Node node = nodes[i];
			if (node == null) {
				break;
			}
			// Culling compares the child's window-space bounds with the clip in force, which is
			// this view's own clip when it clips.
			if (cullRenderingOfClippedViews && node instanceof View && Clip.isOutside((View) node)) {
				continue;
			}
			node.render();
		}
		// Teardown mirrors setup in reverse order: clip, then OpenGLState, then the matrix.
		if (clipped) {
			Clip.pop();
		}
		if (state != null) {
			state.restore();
		}
		gl.glPopMatrix();
	}

	/**
	 * Draws this view's own content in its coordinates (the transform is already applied). The
	 * base draws the background colour, if any.
	 */
	protected void doRender() {
		if (backgroundA > 0) {
			// The background is premultiplied by its own alpha and then by the view's combined
			// colour. Background (1, 0, 0, 0.5) in a white view at opacity 0.8 draws red 0.4 with
			// alpha 0.4.
			Fill.draw(width, height, backgroundR * backgroundA * premultipliedR,
					backgroundG * backgroundA * premultipliedG, backgroundB * backgroundA * premultipliedB,
					backgroundA * premultipliedA);
		}
	}

	/** Window-space rectangle of a view (bounding box of its transformed rectangle). */
	private static void windowBounds(View view, float[] out) {
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		float[] p = new float[2];
		for (int i = 0; i < 4; i++) {
			// Uses the same corner order as convertRect; out receives the edges {left, top, right,
			// bottom}, not a size.
			p[0] = (i & 1) == 0 ? 0 : view.width;
			p[1] = (i & 2) == 0 ? 0 : view.height;
			toRoot(view, p);
			minX = Math.min(minX, p[0]);
			minY = Math.min(minY, p[1]);
			maxX = Math.max(maxX, p[0]);
			maxY = Math.max(maxY, p[1]);
		}
		out[0] = minX;
		out[1] = minY;
		out[2] = maxX;
		out[3] = maxY;
	}

	/** The stack of scissor rectangles of clipping views, on the renderer thread. */
	private static class Clip {
		/**
		 * Each entry is the window-space rectangle in force for one clipping view, already
		 * intersected with those below it.
		 */
		private static final ArrayList<float[]> stack = new ArrayList<float[]>();
		private static final float[] tmp = new float[4];

		static boolean push(View view) {
			float[] r = new float[4];
			windowBounds(view, r);
			// Nested clips only shrink. Disjoint rectangles give right < left, which apply turns
			// into a zero-size scissor that draws nothing.
			if (!stack.isEmpty()) {
				float[] top = stack.get(stack.size() - 1);
				r[0] = Math.max(r[0], top[0]);
				r[1] = Math.max(r[1], top[1]);
				r[2] = Math.min(r[2], top[2]);
				r[3] = Math.min(r[3], top[3]);
			}
			stack.add(r);
			apply(r);
			return true;
		}

		static void pop() {
			stack.remove(stack.size() - 1);
			// The last pop turns scissoring off; otherwise the enclosing view's rectangle comes
			// back.
			if (stack.isEmpty()) {
				GLBridge.gl.glDisable(GLES20.GL_SCISSOR_TEST);
			} else {
				apply(stack.get(stack.size() - 1));
			}
		}

		private static void apply(float[] r) {
			int x = (int) Math.floor(r[0]) + OpenGLState.getFramebufferViewOffsetX();
			int y = (int) Math.floor(r[1]) + OpenGLState.getFramebufferViewOffsetY();
			// Rounded to whole pixels: the left and top edges down, the size up. Negative sizes
			// become 0.
			int w = Math.max(0, (int) Math.ceil(r[2] - r[0]));
			int h = Math.max(0, (int) Math.ceil(r[3] - r[1]));
			GLBridge.gl.glEnable(GLES20.GL_SCISSOR_TEST);
			// OpenGL scissor boxes start at the bottom-left, so y is flipped against the surface
			// height. For example, height 800 with top 100 and h 200 gives 500.
			GLBridge.gl.glScissor(x, (int) Director.surfaceSize.height - y - h, w, h);
		}

		/** True if the view lies entirely outside the current clip (the screen when none). */
		static boolean isOutside(View view) {
			windowBounds(view, tmp);
			float left = 0, top = 0, right = Director.screenSize.width, bottom = Director.screenSize.height;
			if (!stack.isEmpty()) {
				float[] c = stack.get(stack.size() - 1);
				left = c[0];
				top = c[1];
				right = c[2];
				bottom = c[3];
			}
			// Edges that only touch the clip count as outside.
			return tmp[2] <= left || tmp[0] >= right || tmp[3] <= top || tmp[1] >= bottom;
		}

		/** Called by the Director at the start of a frame. */
		static void reset() {
			// Each frame starts with an empty stack and scissoring off.
			stack.clear();
			GLBridge.gl.glDisable(GLES20.GL_SCISSOR_TEST);
		}
	}

	/**
	 * Package-level way to reach the private Clip.reset.
	 */
	static void resetClipping() {
		Clip.reset();
	}

	/** Draws filled rectangles through GLBridge (vertex array and current colour, no texture). */
	private static class Fill {
		/**
		 * Room for four 2D vertices, 8 floats of 4 bytes each; one buffer is shared by every draw.
		 */
		private static final FloatBuffer vertices = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();

		static void draw(float width, float height, float r, float g, float b, float a) {
			GLBridge gl = GLBridge.gl;
			vertices.clear();
			// Triangle-strip order (0,0), (w,0), (0,h), (w,h) gives two triangles covering the
			// rectangle.
			vertices.put(0).put(0).put(width).put(0).put(0).put(height).put(width).put(height);
			vertices.position(0);
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glColor4f(r, g, b, a);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			// Afterwards the current colour is set back to opaque white and 2D texturing is
			// re-enabled.
			gl.glColor4f(1, 1, 1, 1);
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}
	}

	// ------------------------------------------------------------------ saving

	/**
	 * Saves geometry, colour and flags; children are not saved (subclasses save what they own).
	 */
	public void saveState(PLStateSaver saver) throws StateSaverException {
		// These keys must match the ones initWithStateLoader reads. The ancestor colour is not
		// saved; it is supplied again when the view is attached.
		saver.putFloat("x", x);
		saver.putFloat("y", y);
		saver.putFloat("width", width);
		saver.putFloat("height", height);
		saver.putFloat("anchorX", anchorX);
		saver.putFloat("anchorY", anchorY);
		saver.putFloat("scaleX", scaleX);
		saver.putFloat("scaleY", scaleY);
		saver.putFloat("rotation", rotation);
		saver.putFloat("red", red);
		saver.putFloat("green", green);
		saver.putFloat("blue", blue);
		saver.putFloat("opacity", opacity);
		saver.putBoolean("visible", visible);
		saver.putBoolean("interactionEnabled", isInteractionEnabled());
		saver.putInt("tag", tag);
	}

	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		// Fields are assigned directly rather than through the setters, so setPositionAndSize
		// overrides do not run. t and the premultiplied colour are then rebuilt once each.
		x = loader.getFloat("x");
		y = loader.getFloat("y");
		width = loader.getFloat("width");
		height = loader.getFloat("height");
		anchorX = loader.getFloat("anchorX");
		anchorY = loader.getFloat("anchorY");
		scaleX = loader.getFloat("scaleX");
		scaleY = loader.getFloat("scaleY");
		rotation = loader.getFloat("rotation");
		setTransformNeedsApply(true);
		red = loader.getFloat("red");
		green = loader.getFloat("green");
		blue = loader.getFloat("blue");
		opacity = loader.getFloat("opacity");
		colorChanged();
		visible = loader.getBoolean("visible");
		setInteractionEnabled(loader.getBoolean("interactionEnabled"));
		tag = loader.getInt("tag");
	}
}
