/*
 * Tests that step UI actions by hand, mostly in fixed 1/60 s frames, and check where views,
 * opacity and call counts end up, including after finish and rewind.
 */
package com.welronix.ui.action;

import static org.junit.Assert.*;

import com.welronix.ui.View;
import com.welronix.util.Point;
import com.welronix.wordsplosion.action.BallisticMoveAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionTest {
	/**
	 * One 60 Hz frame, so the 0.25 s wait plus the 0.5 s move take about 0.75 × 60 = 45 frames.
	 */
	private static final float FRAME = 1 / 60f;

	@Test
	public void sequenceWaitsMovesThenCallsOnce() {
		View view = new View();
		view.setPosition(10, 20);
		int[] calls = new int[1];
		SequenceAction sequence = new SequenceAction(new WaitAction(0.25f),
				new MoveAction(view, 0.5f, new Point(10, 20), new Point(110, 220)),
				new CallFunctionAction(() -> calls[0]++));
		int frames = 0;
		// The 600-frame cap ends the loop if the sequence never reports done.
		while (!sequence.isDone() && frames < 600) {
			sequence.update(FRAME);
			frames++;
			float time = frames * FRAME;
			// The checks skip frames near 0.25 s and 0.75 s, where frame rounding could put the
			// view at either side of a step boundary.
			if (time < 0.24f) {
				assertEquals(10, view.getX(), 0);
			} else if (time > 0.26f && time < 0.74f) {
				assertTrue(view.getX() > 10 && view.getX() < 110);
				assertEquals(0, calls[0]);
			}
		}
		assertEquals(45, frames, 1);
		assertEquals(110, view.getX(), 0);
		assertEquals(220, view.getY(), 0);
		assertEquals(1, calls[0]);
		// Updating or finishing a sequence that is already done must not run its call again.
		sequence.update(FRAME);
		sequence.finish();
		assertEquals(1, calls[0]);
	}

	@Test
	public void compositeEndsWithItsLongestPart() {
		View view = new View();
		MoveAction move = new MoveAction(view, 0.25f, new Point(0, 0), new Point(50, 0));
		CompositeAction composite = new CompositeAction(move, new WaitAction(0.5f));
		// the game times sequences around a composite by its duration
		assertEquals(0.5f, composite.getDuration(), 0);
		int frames = 0, moveFrames = 0;
		while (!composite.isDone() && frames < 600) {
			composite.update(FRAME);
			frames++;
			if (move.isDone() && moveFrames == 0) {
				moveFrames = frames;
			}
		}
		// The 0.25 s move ends after about 15 frames, while the composite keeps running for its
		// 0.5 s wait, about 30 frames.
		assertEquals(15, moveFrames, 1);
		assertEquals(30, frames, 1);
		assertEquals(50, view.getX(), 0);
	}

	@Test
	public void finishMidwayLandsOnTheEndAndRunsTheRestOnce() {
		View view = new View();
		int[] calls = new int[1];
		// a curved path: the control point pulls the view off the straight line meanwhile
		SequenceAction sequence = new SequenceAction(
				new MoveAction(view, 1, new Point(0, 0), new Point(300, 400), new Point(33, 77)),
				new CallFunctionAction(() -> calls[0]++));
		sequence.update(0.3f);
		assertNotEquals(33, view.getX(), 1);
		// Finishing mid-move puts the view on (33, 77), the last point given, although it was
		// elsewhere at 0.3 s.
		sequence.finish();
		assertTrue(sequence.isDone());
		assertEquals(33, view.getX(), 0);
		assertEquals(77, view.getY(), 0);
		assertEquals(1, calls[0]);
		sequence.finish();
		assertEquals(1, calls[0]);
	}

	@Test
	public void fadeFromAGivenOpacityStartsThere() {
		View view = new View();
		view.setOpacity(1);
		// The opacity set earlier is ignored; after 0.25 s of 1 s the fade gives 0.2 + 0.25 × (0.6
		// − 0.2) = 0.3.
		FadeAction fade = new FadeAction(view, 1, 0.2f, 0.6f);
		fade.update(0.25f);
		assertEquals(0.3f, view.getOpacity(), 1e-4f);
	}

	@Test
	public void rewoundBallisticMovePlaysAgain() {
		View view = new View();
		BallisticMoveAction fall = new BallisticMoveAction(view, 0, 0, 0, 100, 0, 200);
		while (!fall.isDone()) {
			fall.update(FRAME);
		}
		assertEquals(100, view.getY(), 0);
		// Rewinding clears the done state, so half a second later the view is at y 25 rather than
		// 100.
		fall.rewind();
		assertFalse(fall.isDone());
		fall.update(0.5f);
		assertEquals(25, view.getY(), 0);
	}
}
