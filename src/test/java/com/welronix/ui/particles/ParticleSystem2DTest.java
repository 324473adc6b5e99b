/*
 * On the frame thread, adds a particle system with a one-shot burst producer to the game scene and
 * counts live particles in an overridden update. It checks that the burst peaks near its emitted
 * count, that particles stay alive a while with a real sprite size, and that the system ends with
 * no subviews.
 */
package com.welronix.ui.particles;

import static org.junit.Assert.*;

import com.welronix.host.Host;
import com.welronix.ui.Director;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.wordsplosion.scene.GameScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParticleSystem2DTest {
	/** The most particles seen alive at once, the seconds some were alive, and the size of the first one. */
	private volatile int peak;
	/**
	 * volatile because the frame thread writes these fields and the test thread reads them.
	 */
	private volatile float aliveTime, spriteWidth;

	@Test
	public void burstEmitsThenEnds() throws Exception {
		Host host = Host.start();
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() instanceof GameScene, 60));
		// set up as GameScene does: an atlas, a producer placed in the system, the system in the scene
		ParticleSystem2D system = host.onFrameThread(() -> {
			ParticleSystem2D particles = new ParticleSystem2D() {
				@Override
				public void update(float dt) {
					super.update(dt);
					int alive = 0;
					// Each of the system's subviews is treated as a group whose own subviews are
					// live particles, so the sum is the live count.
					for (View group : getSubviews()) {
						alive += group.getSubviews().size();
						if (spriteWidth == 0 && group.getSubviews().size() > 0)
							spriteWidth = group.getSubviewAtIndex(0).getWidth();
					}
					peak = Math.max(peak, alive);
					if (alive > 0)
						aliveTime += dt;
				}
			};
			particles.setAtlas(TextureAtlas.getAtlasNamed("particles.atlas"));
			ParticleProducer producer = new ParticleProducer("burst_pink.particle");
			producer.setPosition(300, 500);
			particles.addProducer(producer);
			Director.getCurrentScene().addSubview(particles);
			return particles;
		});
		// the burst is 0.1 s at 400 a second; its particles live 0.6 +- 0.15 s, then the producer is dropped
		assertTrue(host.idleUntilOnFrameThread(() -> peak > 0 && system.getSubviews().isEmpty(), 20));
		// 0.1 seconds at 400 per second is at most 40 particles. Every life, at least 0.45
		// seconds, outlasts the burst, so all are alive at once. The lower bound of 35 allows for
		// emission falling across frame boundaries.
		assertTrue("peak " + peak, peak >= 35 && peak <= 40);
		// The shortest life is 0.6 - 0.15 = 0.45 seconds, so at least 0.4 seconds with particles
		// alive is expected.
		assertTrue("alive " + aliveTime, aliveTime >= 0.4f);
		assertTrue(spriteWidth > 0);
	}
}
