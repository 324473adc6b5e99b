package com.welronix.ui.gl;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Texture2DTest {
	/** A small bitmap's provider whose load waits to be let through, then fails if told to. */
	static class GatedProvider extends BitmapTextureDataProvider {
		final CountDownLatch loading = new CountDownLatch(1), gate = new CountDownLatch(1);
		final boolean fails;

		GatedProvider(boolean fails) {
			super(null, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), null);
			this.fails = fails;
		}

		@Override
		public void load() {
			loading.countDown();
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
			if (fails) {
				throw new IllegalStateException("no image");
			}
			super.load();
		}
	}

	@Test
	public void aKeyIsCreatedOnceWhileOthersWaitAndAFailedCreationLeavesItFree() throws Exception {
		// A second creation of a key waits for the first and gets its texture.
		GatedProvider first = new GatedProvider(false);
		FutureTask<Texture2D> creating = create(first, "shared");
		assertTrue(first.loading.await(5, SECONDS));
		FutureTask<Texture2D> waiting = create(new GatedProvider(false), "shared");
		first.gate.countDown();
		assertSame(creating.get(5, SECONDS), waiting.get(5, SECONDS));

		// One whose creation fails: the creation waiting for it makes the texture itself.
		GatedProvider failing = new GatedProvider(true);
		FutureTask<Texture2D> failed = create(failing, "broken");
		assertTrue(failing.loading.await(5, SECONDS));
		GatedProvider retry = new GatedProvider(false);
		retry.gate.countDown();
		FutureTask<Texture2D> retried = create(retry, "broken");
		failing.gate.countDown();
		try {
			failed.get(5, SECONDS);
			fail();
		} catch (ExecutionException expected) {
		}
		assertSame(retried.get(5, SECONDS), Texture2D.getTextureForKey("broken"));
	}

	/** Creates the texture on a thread of its own, and returns once that thread waits or creates. */
	private static FutureTask<Texture2D> create(GatedProvider provider, String key) throws InterruptedException {
		FutureTask<Texture2D> task = new FutureTask<>((Callable<Texture2D>) () -> Texture2D.createTextureWithProvider(provider, key));
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		while (thread.getState() != Thread.State.WAITING && !task.isDone() && provider.loading.getCount() > 0) {
			Thread.sleep(10);
		}
		return task;
	}
}
