/*
 * Lets a content view larger than this view be scrolled, and passes touches that are not used for
 * scrolling on to the views inside the content. A ScrollController keeps the page counts and
 * positions. This view registers as its Scrollable, so the controller reports movement through
 * willStartScrolling, setScrollLocation and didFinishScrolling, and those callbacks move the
 * content and update the scroll bars. resetScrollSize turns the content size and page size into
 * page counts; it runs again whenever this view's size, the content view or the page size changes.
 * Each touch goes to the controller first. When the controller does not claim it, the touch is
 * routed by forwardContentTouches, possibly after a short delay.
 */
package com.welronix.ui.control;

import android.util.FloatMath;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TouchEvent.TouchPhase;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A View which allows a larger content View to be scrolled horizontally or vertically, forwarding touches that are not
 * used for scrolling to the content.
 * 
 * Notifications sent by a ScrollView:
 * SCROLL_VIEW_DID_SCROLL_NOTIFICATION - indicates that the content view has moved. The userInfo includes the ScrollController
 * and the current page position.
 */
public class ScrollView extends View implements ScrollController.Scrollable {
    /**
     * Shared by every ScrollView. It is used only when setShows...ScrollBar(true) finds no bar of
     * that orientation.
     */
    private static ScrollBarFactory scrollBarFactory = BasicScrollBar.FACTORY;

    public static final String SCROLL_VIEW_DID_SCROLL_NOTIFICATION = "ScrollViewDidScrollNotification";

    public static final String SCROLL_VIEW_NOTIFICATION_CONTROLLER = "controller";
    public static final String SCROLL_VIEW_NOTIFICATION_PAGE_X = "pageX";
    public static final String SCROLL_VIEW_NOTIFICATION_PAGE_Y = "pageY";

    public static interface ScrollBarFactory {
        public ScrollBar createScrollBar(boolean horizontal);

        public ScrollBar createScrollBar(String styleGroup, boolean horizontal);
    }

    private ScrollController scrollController;

    private View contentView;
    private ScrollBar horizontalScrollBar, verticalScrollBar;
    /**
     * Holds each content touch being tracked, mapped to the node that took its DOWN. Entries are
     * dropped once the touch reads UP or CANCEL.
     */
    private Map<Touch, Node> touchToNode = new HashMap<Touch, Node>();

    /**
     * A scratch point shared by every ScrollView, so its contents are only valid until the next
     * hit test.
     */
    private static Point tmpPoint = new Point();

    private boolean delaysContentTouches;
    /**
     * Holds the pending replay of a delayed DOWN. Setting it to null stops a replay that is
     * already scheduled, because the scheduled task checks identity before running.
     */
    private Runnable startDelayedContentTouches;
    private static final float CONTENT_TOUCH_DELAY_INTERVAL = 0.1f;

    /**
     * The same map is reused for every scroll notification, so its values are overwritten on each
     * scroll.
     */
    private Map<String, Object> userInfo = new HashMap<String, Object>();

    /**
     * Scrolling and content touches are both delayed by default. The content view goes in at index
     * 0, before any scroll bar is added.
     */
    public ScrollView() {
        scrollController = new ScrollController();
        scrollController.addScrollable(this);
        scrollController.setDelaysScrolling(true);
        contentView = new View();
        contentView.setCullRenderingOfClippedViews(true);
        insertSubview(contentView, 0);
        delaysContentTouches = true;
    }

    /**
     * The fields stay null here; initWithStateLoader fills them, while touchToNode and userInfo
     * come from their field initializers.
     */
    protected ScrollView(PLStateLoader loader) {
        super(loader);
    }

    @Override
    public void initWithStateLoader(PLStateLoader saver) throws StateSaverException {
        super.initWithStateLoader(saver);
        scrollController = (ScrollController) saver.getSavable("scrollController");
        contentView = (View) saver.getSavable("contentView");
        ScrollBar horizontal = (ScrollBar) saver.getSavable("horizontalScrollBar");
        ScrollBar vertical = (ScrollBar) saver.getSavable("verticalScrollBar");
        delaysContentTouches = saver.getBoolean("delaysContentTouches");
        // A bar saved as null is ignored by addScrollBar. A non-null bar finds no previous bar
        // here, so it is attached as a subview.
        addScrollBar(horizontal);
        addScrollBar(vertical);
    }

    @Override
    public void saveState(PLStateSaver saver) throws StateSaverException {
        super.saveState(saver);
        saver.putSavable("scrollController", scrollController);
        saver.putSavable("contentView", contentView);
        saver.putSavable("horizontalScrollBar", horizontalScrollBar);
        saver.putSavable("verticalScrollBar", verticalScrollBar);
        saver.putBoolean("delaysContentTouches", delaysContentTouches);
    }

    public static ScrollBarFactory getScrollBarFactory() {
        return scrollBarFactory;
    }

    public static void setScrollBarFactory(ScrollBarFactory factory) {
        scrollBarFactory = factory;
    }

    /**
     * Replaces the bar of the same orientation and detaches the old one. The new bar becomes a
     * subview only if the old bar had a superview, or if there was no old bar. So replacing a
     * hidden bar keeps the new one hidden but still linked to this view.
     */
    public void addScrollBar(ScrollBar bar) {
        if (bar != null) {
            ScrollBar currentBar;
            if (bar.isHorizontal()) {
                currentBar = horizontalScrollBar;
                horizontalScrollBar = bar;
            } else {
                currentBar = verticalScrollBar;
                verticalScrollBar = bar;
            }
            boolean currentBarBelongsToUs = true;
            if (currentBar != null) {
                currentBar.setScrollView(null);
                // This is read before removeFromParent, because afterwards the old bar never has a
                // superview.
                currentBarBelongsToUs = currentBar.getSuperview() != null;
                currentBar.removeFromParent();
            }
            bar.setScrollView(this);
            if (currentBarBelongsToUs) {
                addSubview(bar);
            }
        }
    }

    /**
     * Returns true only when the bar exists, is a direct child of this view, and the controller
     * allows that axis. A bar that is attached still reports false while the content fits the
     * view.
     */
    public boolean getShowsHorizontalScrollBar() {
        return horizontalScrollBar != null && horizontalScrollBar.getSuperview() == this
                && scrollController.allowsHorizontalScrolling();
    }

    /**
     * The bar is created through the factory only on first demand. Hiding it only detaches it: the
     * reference stays, so it keeps getting scroll calls and can be attached again.
     */
    public void setShowsHorizontalScrollBar(boolean showsHorizontalScrollBar) {
        if (horizontalScrollBar == null) {
            if (showsHorizontalScrollBar) {
                addScrollBar(scrollBarFactory.createScrollBar(true));
            }
        } else {
            if (showsHorizontalScrollBar) {
                if (horizontalScrollBar.getSuperview() != this) {
                    addSubview(horizontalScrollBar);
                }
            } else {
                horizontalScrollBar.removeFromParent();
            }
        }

    }

    public boolean getShowsVerticalScrollBar() {
        return verticalScrollBar != null && verticalScrollBar.getSuperview() == this && scrollController.allowsVerticalScrolling();

    }

    public void setShowsVerticalScrollBar(boolean showsVerticalScrollBar) {
        if (verticalScrollBar == null) {
            if (showsVerticalScrollBar) {
                addScrollBar(scrollBarFactory.createScrollBar(false));
            }
        } else {
            if (showsVerticalScrollBar) {
                if (verticalScrollBar.getSuperview() != this) {
                    addSubview(verticalScrollBar);
                }
            } else {
                verticalScrollBar.removeFromParent();
            }
        }
    }

    public void flashScrollIndicators() {
        if (horizontalScrollBar != null) {
            horizontalScrollBar.flash();
        }
        if (verticalScrollBar != null) {
            verticalScrollBar.flash();
        }
    }

    @Override
    public void didMoveFromWindow(Window previousWindow) {
        if (getWindow() != null) {
            flashScrollIndicators();
        }
    }

    /**
     * Extra is content size minus view size, truncated to an int. The page count is ceil((extra +
     * page) / page). For content height 1000, view height 400 and page height 1, the extra is 600,
     * giving 601 pages that cover offsets 0 to 600. The current page is then clamped to the last
     * page.
     */
    public void resetScrollSize() {
        int horizontalExtra = (int) (contentView.getWidth() - getWidth());
        int verticalExtra = (int) (contentView.getHeight() - getHeight());

        if (verticalExtra > 0) {
            int pageCountY = (int) FloatMath.ceil((verticalExtra + scrollController.getPageHeight())
                    / (float) scrollController.getPageHeight());
            scrollController.setPageCountY(pageCountY);
            scrollController.setAllowsVerticalScrolling(true);
            if (scrollController.getCurrentPageY() > pageCountY - 1) {
                scrollController.setCurrentPageY(pageCountY - 1);
                scrollController.setTargetPageY(pageCountY - 1, false);
            }
        } else {
            scrollController.setAllowsVerticalScrolling(false);
            scrollController.setCurrentPageY(0);
            scrollController.setTargetPageY(0, false);
            scrollController.setPageCountY(0);
        }

        if (horizontalExtra > 0) {
            int pageCountX = (int) FloatMath.ceil((horizontalExtra + scrollController.getPageWidth())
                    / (float) scrollController.getPageWidth());
            scrollController.setPageCountX(pageCountX);
            scrollController.setAllowsHorizontalScrolling(true);
            if (scrollController.getCurrentPageX() > pageCountX - 1) {
                scrollController.setCurrentPageX(pageCountX - 1);
                scrollController.setTargetPageX(pageCountX - 1, false);
            }
        } else {
            scrollController.setAllowsHorizontalScrolling(false);
            scrollController.setCurrentPageX(0);
            scrollController.setTargetPageX(0, false);
            scrollController.setPageCountX(0);
        }

        // The content is placed straight from the current page, with no notification. The bars get
        // scrollSizeChanged instead of a scroll call.
        contentView.setPosition(-scrollController.getCurrentPageX() * scrollController.getPageWidth(),
                -scrollController.getCurrentPageY() * scrollController.getPageHeight());
        if (horizontalScrollBar != null) {
            horizontalScrollBar.scrollSizeChanged();
        }
        if (verticalScrollBar != null) {
            verticalScrollBar.scrollSizeChanged();
        }
    }

    @Override
    public void setPositionAndSize(float x, float y, float width, float height) {
        // This must be worked out before super changes the size, since afterwards getWidth and
        // getHeight return the new values.
        boolean changedSize = width != getWidth() || height != getHeight();
        super.setPositionAndSize(x, y, width, height);
        if (changedSize) {
            resetScrollSize();
        }
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * A null argument is replaced by an empty view the size of this one, so a content view always
     * exists at the same child index. The scroll size is then recalculated for the new content.
     */
    public void setContentView(View contentView) {
        if (this.contentView != contentView) {
            if (contentView == null) {
                contentView = new View();
                contentView.setSize(getSize());
            }
            contentView.setCullRenderingOfClippedViews(true);
            // The index is looked up while the field still points to the old content view.
            int index = indexOfNode(this.contentView);
            this.contentView = contentView;
            removeSubviewAtIndex(index);
            insertSubview(this.contentView, index);
            resetScrollSize();
        }
    }

    @Override
    protected boolean removeNode(Node node) {
        if (node == contentView) {
            return false;
        }
        return super.removeNode(node);
    }

    public int getCurrentPageIndexX() {
        return scrollController.getCurrentPageIndexX();
    }

    public int getCurrentPageIndexY() {
        return scrollController.getCurrentPageIndexY();
    }

    public int getTargetPageX() {
        return scrollController.getTargetPageX();
    }

    public int getTargetPageY() {
        return scrollController.getTargetPageY();
    }

    public float getCurrentPageX() {
        return scrollController.getCurrentPageX();
    }

    public float getCurrentPageY() {
        return scrollController.getCurrentPageY();
    }

    public int getPageCountX() {
        return scrollController.getPageCountX();
    }

    public int getPageCountY() {
        return scrollController.getPageCountY();
    }

    public int getPageWidth() {
        return scrollController.getPageWidth();
    }

    public void setPageWidth(int pageWidth) {
        // A value of zero or less becomes 1, which keeps the divisor in resetScrollSize above
        // zero. A page of 1 means scrolling by single units.
        if (pageWidth <= 0) {
            pageWidth = 1;
        }
        scrollController.setPageWidth(pageWidth);
        resetScrollSize();
    }

    public int getPageHeight() {
        return scrollController.getPageHeight();
    }

    public void setPageHeight(int pageHeight) {
        if (pageHeight <= 0) {
            pageHeight = 1;
        }
        scrollController.setPageHeight(pageHeight);
        resetScrollSize();
    }

    /**
     * When enabled and the ScrollView is first touched, the subviews will not receive the touch until a short time (0.1 second)
     * has passed or the touch ends. If the touch is recognized as a scroll gesture, the subviews that received it get a cancel.
     */
    public void setDelaysContentTouches(boolean delaysContentTouches) {
        this.delaysContentTouches = delaysContentTouches;
    }

    /**
     * This method returns the value set by setDelaysContentTouches(). See that method for more info.
     * 
     * @return true if subviews will only receive touches after a delay, false otherwise.
     */
    public boolean getDelaysContentTouches() {
        return delaysContentTouches;
    }

    @Override
    protected boolean needsUpdates() {
        // Stays true while the controller needs updates, so update keeps driving it each frame.
        return scrollController.needsUpdates() || super.needsUpdates();
    }

    @Override
    public void update(float elapsedTime) {
        // The controller updates first, so the content moves before the children update.
        scrollController.update(elapsedTime);
        super.update(elapsedTime);
    }

    @Override
    public void willStartScrolling() {
        if (horizontalScrollBar != null) {
            horizontalScrollBar.beginScrollInteraction();
        }
        if (verticalScrollBar != null) {
            verticalScrollBar.beginScrollInteraction();
        }
        if (!needsUpdates()) {
            setNeedsUpdates(true);
        }
    }

    @Override
    public void didFinishScrolling() {
        if (horizontalScrollBar != null) {
            horizontalScrollBar.endScrollInteraction();
        }
        if (verticalScrollBar != null) {
            verticalScrollBar.endScrollInteraction();
        }
        if (!needsUpdates()) {
            setNeedsUpdates(false);
        }
    }

    @Override
    public void setScrollLocation(float posX, float posY) {
        contentView.setPosition(-(int) (scrollController.getPageWidth() * posX), -(int) (scrollController.getPageHeight() * posY));
        userInfo.put(SCROLL_VIEW_NOTIFICATION_CONTROLLER, scrollController);
        userInfo.put(SCROLL_VIEW_NOTIFICATION_PAGE_X, posX);
        userInfo.put(SCROLL_VIEW_NOTIFICATION_PAGE_Y, posY);
        NotificationCenter.getDefaultCenter().postNotification(SCROLL_VIEW_DID_SCROLL_NOTIFICATION, this, userInfo);
        if (horizontalScrollBar != null) {
            horizontalScrollBar.scroll(posX);
        }
        if (verticalScrollBar != null) {
            verticalScrollBar.scroll(posY);
        }
    }

    /**
     * Only the targets are set; the controller moves toward them, animated or not.
     */
    public void scrollToPage(int pageX, int pageY, boolean animate) {
        scrollController.setTargetPageX(pageX, animate);
        scrollController.setTargetPageY(pageY, animate);
    }

    public void abortDrag() {
        scrollController.abortDrag();
    }

    private Node nodeForTouch(Touch touch) {
        return touchToNode.get(touch);
    }

    /**
     * Passing a null node stops tracking the touch.
     */
    private void setNodeForTouch(Node node, Touch touch) {
        if (node == null) {
            touchToNode.remove(touch);
        } else {
            touchToNode.put(touch, node);
        }
    }

    @Override
    public boolean touchEvent(Touch[] touches, TouchEvent event) {
        // The controller sees every touch first. When it returns true, the touch counts as
        // scrolling, and any content touch still tracked is cancelled.
        if (scrollController.touchEvent(touches, event)) {
            // Stops any delayed DOWN that has not been replayed yet.
            startDelayedContentTouches = null;
            if (touchToNode.size() > 0) {
                // Tracked touches are switched to CANCEL only while the content is being told.
                // forwardContentTouches then drops each one that is also in touches, and
                // afterwards the real phases are put back.
                Map<Touch, TouchPhase> oldPhases = new HashMap<Touch, TouchPhase>(4);
                for (Touch touch : touchToNode.keySet()) {
                    oldPhases.put(touch, touch.getPhase());
                    touch.setPhaseInternal(TouchPhase.CANCEL);
                }
                forwardContentTouches(touches,
                        TouchEvent.createFakeEvent(event.getTimestamp(), touches, TouchEvent.TouchPhase.CANCEL));

                for (Touch touch : oldPhases.keySet()) {
                    touch.setPhaseInternal(oldPhases.get(touch));
                }
            }
        } else {
            boolean sendEvent = true;
            // Delaying applies only while no content touch is tracked, so a second finger on
            // content that is already touched is forwarded at once. MOVE events during the delay
            // are dropped.
            if (delaysContentTouches && touchToNode.size() == 0) {
                sendEvent = false;
                if (event.getPhase() == TouchPhase.DOWN) {
                    // Only the first touch of the DOWN event is delayed and replayed.
                    final Touch touch = touches[0];
                    // The landing point is kept so that the replayed DOWN reports where the finger
                    // came down, not where it has moved since.
                    final Point originalPosition = touch.getPosition();
                    // Replays a DOWN at the original position, then restores the touch's real
                    // phase and position.
                    final Runnable myStartContentTouches = startDelayedContentTouches = new Runnable() {
                        @Override
                        public void run() {
                            TouchPhase phase = touch.getPhase();
                            Point position = touch.getPosition();
                            touch.setPhaseInternal(TouchPhase.DOWN);
                            touch.setFakePosition(originalPosition);
                            Touch[] touches = new Touch[] { touch };
                            TouchEvent evt = TouchEvent.createFakeEvent(event.getTimestamp(), touches, TouchPhase.DOWN);
                            forwardContentTouches(touches, evt);
                            touch.setPhaseInternal(phase);
                            touch.setFakePosition(position);
                        }
                    };
                    // Runs after 0.1 seconds, but only if this replay is still the pending one.
                    // The field is reset by a newer DOWN, by scrolling, or by an early UP.
                    Director.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (myStartContentTouches == startDelayedContentTouches) {
                                myStartContentTouches.run();
                                startDelayedContentTouches = null;
                            }
                        }
                    }, CONTENT_TOUCH_DELAY_INTERVAL);
                } else if (event.getPhase() == TouchPhase.UP) {
                    // A tap that ends before the delay replays the DOWN first and then forwards
                    // the UP, so the content sees the whole tap.
                    if (startDelayedContentTouches != null) {
                        startDelayedContentTouches.run();
                        startDelayedContentTouches = null;
                    }
                    sendEvent = true;
                }
            }
            if (sendEvent) {
                forwardContentTouches(touches, event);
            }
        }

        // Forget touches that have ended or been cancelled
        ArrayList<Touch> toRemove = null;
        // Touches are collected first and removed afterwards, so the map is not changed while it
        // is being iterated.
        for (Touch touch : touchToNode.keySet()) {
            if (touch.getPhase() == TouchPhase.CANCEL || touch.getPhase() == TouchPhase.UP) {
                if (toRemove == null) {
                    toRemove = new ArrayList<Touch>();
                }

                toRemove.add(touch);
            }
        }

        if (toRemove != null) {
            for (Touch touch : toRemove) {
                setNodeForTouch(null, touch);
            }
        }

        return true;
    }

    /**
     * Groups touches by target node. New DOWN touches are assigned by a hit test, subject to the
     * exclusivity rules. Each node then gets one touchEvent call with its own touches and the
     * shared event.
     */
    private void forwardContentTouches(Touch[] touches, TouchEvent event) {
        Map<Node, ArrayList<Touch>> nodeToTouches = new HashMap<Node, ArrayList<Touch>>(4);

        Touch internalTouch = null;
        // Whether a touch already goes to a non-exclusive node; exclusive nodes can then not be assigned
        boolean hasSecondNode = false;

        // Look at the first tracked touch: if its node is exclusive, only that node may receive new touches.
        for (Touch touch : event.getTouches()) {
            // Only the first tracked touch in the event is checked. A non-exclusive node marks
            // that a second node is in use, while an exclusive node becomes the only one allowed
            // new touches.
            Node node = nodeForTouch(touch);
            if (node != null) {
                if (!node.isExclusiveForTouch(touch)) {
                    hasSecondNode = true;
                    break;
                }
                internalTouch = touch;
                break;
            }
        }

        for (Touch touch : touches) {
            Node touchedNode = nodeForTouch(touch);
            // The node has left this view's subtree, so the touch is no longer routed to it.
            if (touchedNode != null && !touchedNode.isDescendantOf(this)) {
                // The node is no longer in this view, so stop tracking the touch
                setNodeForTouch(null, touch);
                touchedNode = null;
            }
            if (touchedNode == null && touch.getPhase() == TouchPhase.DOWN) {
                Point loc = touch.getPositionInView(this, tmpPoint);
                if (loc != null) {
                    // Calls super because this class's own hitTestChildren always returns this.
                    Node node = super.hitTestChildren(loc.x, loc.y);
                    if (node != null && node != this) {
                        // Only assign if no exclusive touch exists or it went to the same node, and an exclusive node
                        // only while no non-exclusive node has been assigned
                        if (internalTouch == null || nodeForTouch(internalTouch) == node) {
                            boolean exclusive = node.isExclusiveForTouch(touch);
                            if (!exclusive || !hasSecondNode) {
                                setNodeForTouch(node, touch);
                                touchedNode = node;
                                if (exclusive && internalTouch == null) {
                                    internalTouch = touch;
                                } else {
                                    if (!exclusive) {
                                        hasSecondNode = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (touchedNode != null) {
                ArrayList<Touch> nodeTouches = nodeToTouches.get(touchedNode);
                if (nodeTouches == null) {
                    nodeTouches = new ArrayList<Touch>();
                    nodeToTouches.put(touchedNode, nodeTouches);
                }
                // The touch reports its target node only during delivery; the loop after delivery
                // sets it back to this view.
                touch.setTouchedNode(touchedNode);
                nodeTouches.add(touch);
                // The touch is added to the batch before tracking stops, so its final UP or CANCEL
                // is still delivered.
                if (touch.getPhase() == TouchPhase.UP || touch.getPhase() == TouchPhase.CANCEL) {
                    setNodeForTouch(null, touch);
                }
            }
        }

        for (Node node : nodeToTouches.keySet()) {
            ArrayList<Touch> nodeTouches = nodeToTouches.get(node);
            node.touchEvent(nodeTouches.toArray(new Touch[nodeTouches.size()]), event);
        }
        for (Touch touch : touches) {
            touch.setTouchedNode(this);
        }
    }

    @Override
    protected Node hitTestChildren(float x, float y) {
        return this;
    }

    @Override
    public boolean isExclusiveForTouch(Touch touch) {
        // Without its own exclusive flag, this view answers as the node under the touch would.
        // That node comes from a hit test for a touch with no touched node, or from the tracked
        // map otherwise.
        if (isExclusiveTouch()) {
            return true;
        }
        Node node;
        if (touch.getTouchedNode() == null) {
            touch.getPositionInView(this, tmpPoint);
            node = super.hitTestChildren(tmpPoint.x, tmpPoint.y);
        } else {
            node = touchToNode.get(touch);
        }
        return (node == null) ? false : node.isExclusiveForTouch(touch);
    }
}
