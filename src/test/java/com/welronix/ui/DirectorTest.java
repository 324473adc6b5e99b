package com.welronix.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welronix.host.Host;
import com.welronix.wordsplosion.scene.GameScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectorTest {
	/** Counts the frames it is updated in and the seconds they add up to. */
	static class Ticker extends View {
		int frames;
		double seconds;

		@Override
		protected void update(float dt) {
			frames++;
			seconds += dt;
		}
	}

	@Test
	public void theStartedGameRendersFramesThatUpdateTheRunningScene() throws Exception {
		Host host = Host.start();
		long first = Director.getFrameCount();
		assertTrue(host.idleUntil(() -> Director.getFrameCount() >= first + 30, 30));
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() instanceof GameScene, 60));

		// Each frame walks the running scene once, with the real time since the last frame.
		Ticker ticker = new Ticker();
		double[] before = host.onFrameThread(() -> {
			Director.getCurrentScene().addSubview(ticker);
			return new double[] { System.nanoTime() / 1e9, Director.getFrameCount() };
		});
		host.idle(2);
		double[] after = host.onFrameThread(
				() -> new double[] { System.nanoTime() / 1e9, Director.getFrameCount(), ticker.frames, ticker.seconds });
		assertTrue(after[2] >= 10);
		assertEquals(after[1] - before[1], after[2], 0);
		assertEquals(after[0] - before[0], after[3], 0.5);

		// The portrait game draws on no landscape surface, and draws again once the surface turns back.
		changeSurfaceSize(Host.SCREEN_HEIGHT, Host.SCREEN_WIDTH);
		host.idle(0.5);
		long stopped = Director.getFrameCount();
		host.idle(1);
		assertEquals(stopped, Director.getFrameCount());
		changeSurfaceSize(Host.SCREEN_WIDTH, Host.SCREEN_HEIGHT);
		assertTrue(host.idleUntil(() -> Director.getFrameCount() >= stopped + 10, 30));
	}

	private static void changeSurfaceSize(int width, int height) {
		SurfaceView view = (SurfaceView) Director.getView();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, width, height);
		}
	}
}
