/*
 * Checks View.hitTest without starting a host. Later subviews win over earlier ones where they
 * overlap, and hidden, non-interactive or fully transparent subviews are skipped. A point outside
 * every child hits the parent, and the anchor point and scale set a child's hit area.
 */
package com.welronix.ui;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewTest {
	@Test
	public void hitTestPassesOverHiddenDisabledAndTransparentViews() {
		View parent = new View(), lower = new View(), upper = new View();
		parent.setSize(500, 500);
		lower.setPositionAndSize(0, 0, 100, 100);
		upper.setPositionAndSize(0, 0, 100, 100);
		parent.addSubview(lower);
		parent.addSubview(upper);
		// upper was added last, so it wins at a point both views cover.
		assertSame(upper, parent.hitTest(50, 50));
		upper.setVisible(false);
		assertSame(lower, parent.hitTest(50, 50));
		upper.setVisible(true);
		upper.setInteractionEnabled(false);
		assertSame(lower, parent.hitTest(50, 50));
		upper.setInteractionEnabled(true);
		upper.setOpacity(0);
		assertSame(lower, parent.hitTest(50, 50));
		// outside every child the parent itself is hit
		assertSame(parent, parent.hitTest(300, 300));
	}

	@Test
	public void hitTestFollowsAnchorAndScale() {
		View parent = new View(), child = new View();
		parent.setSize(500, 500);
		parent.addSubview(child);
		// centred on (100, 100), 40 wide, scaled twice: it covers 60..140
		child.setSize(40, 40);
		child.setAnchorPoint(0.5f, 0.5f);
		child.setPosition(100, 100);
		child.setScale(2);
		// 40 wide, scaled by 2, gives 80, anchored at its centre on 100, so it spans 60 to 140 on
		// each axis. (62, 138) is inside; 58 and 142 fall just outside.
		assertSame(child, parent.hitTest(62, 138));
		assertSame(parent, parent.hitTest(58, 100));
		assertSame(parent, parent.hitTest(100, 142));
	}
}
