package com.welronix.ui.particles;

import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;

import java.util.ArrayList;

/**
 * A view that runs ParticleProducers and draws their particles, in its own coordinates, with sprites of its atlas.
 * Each producer draws as one sprite group (above the producers added before it); a producer that is done is
 * dropped. The view takes no touches.
 */
public class ParticleSystem2D extends View {
	private TextureAtlas atlas;
	private ArrayList<ParticleProducer> producers = new ArrayList<ParticleProducer>();

	public ParticleSystem2D() {
		setInteractionEnabled(false);
	}

	/** The atlas holding the sprites the particle files name. */
	public void setAtlas(TextureAtlas atlas) {
		this.atlas = atlas;
		for (ParticleProducer producer : producers) {
			producer.setAtlas(atlas);
		}
	}

	/**
	 * Starts running the producer from its current time (adding a producer already running here does nothing).
	 */
	public void addProducer(ParticleProducer producer) {
		if (producers.contains(producer)) {
			return;
		}
		boolean needed = needsUpdates();
		producers.add(producer);
		producer.attach(this, atlas);
		if (!needed) {
			setNeedsUpdates(true);
		}
	}

	/** Stops the producer at once, with its live particles. */
	public void removeProducer(ParticleProducer producer) {
		if (producers.remove(producer)) {
			producer.detach();
			if (!needsUpdates()) {
				setNeedsUpdates(false);
			}
		}
	}

	@Override
	public boolean needsUpdates() {
		return !producers.isEmpty() || super.needsUpdates();
	}

	@Override
	public void update(float dt) {
		super.update(dt);
		if (producers.isEmpty()) {
			return;
		}
		for (int i = producers.size() - 1; i >= 0; i--) {
			ParticleProducer producer = producers.get(i);
			producer.update(dt);
			if (producer.isDone()) {
				producers.remove(i);
				producer.detach();
			}
		}
		if (!needsUpdates()) {
			setNeedsUpdates(false);
		}
	}
}
