/*
 * Runs one emitter. The constructor takes a parsed definition from a shared cache, parsing the
 * file the first time, and copies its keyframe tracks so edits stay on this producer. attach
 * builds an AtlasSpriteGroup inside the system. Each update ages, moves and redraws the live
 * particles, then wraps the clock, emits the particles the birth rate owes, and only then advances
 * time. Dead particles go to a free list with their sprites, and emit takes them back before
 * allocating. attach must come before emission, since update emits nothing while the group is
 * null, and detach returns every live particle to the pool.
 */
package com.welronix.ui.particles;

import com.welronix.ui.TextureAtlas;
import com.welronix.ui.view.AtlasSprite;
import com.welronix.ui.view.AtlasSpriteGroup;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * One particle emitter, set up from a particle file; a ParticleSystem2D runs and draws it. The producer has its own
 * clock (setCurrentTime), runs for its sequence length (or loops), and every float property can change over that
 * time through keyframes. It is done, and its system drops it, when it has stopped emitting and its last particle
 * has died.
 * <p>
 * <b>Particle file format.</b> A property list (Apple plist, XML normally), loaded through
 * {@code Dictionary.getDictionaryNamed(name)}, so the name given to the constructor (e.g. "sparks_gold.particle")
 * must be in the layout's file map. Its root dictionary holds:
 * 
 * <pre>
 * sprite        string   the sprite drawn for each particle: a sprite name in the ParticleSystem2D's atlas
 *                        (the game uses particles.atlas). Required.
 * duration      real     seconds the producer emits (its sequence length). Default: the time of its last
 *                        keyframe (0 if none, which emits nothing unless it loops).
 * loops         boolean  when true the producer starts again from time 0 at the end of the duration, forever.
 *                        Default false.
 * additive      boolean  draw with additive blending (glows, sparks). Default false (normal blending).
 * maxParticles  integer  most live particles at once. Default 500.
 * properties    dict     the float properties below, keyed by number ("17") or by name ("birthRate").
 *                        A property left out keeps its default. A value is either a real (a constant) or an
 *                        array of keyframes, each an array of two reals [time, value] (time in seconds from
 *                        the producer's start). Between keyframes a value is interpolated linearly; before the
 *                        first and after the last it keeps the first and the last value.
 * </pre>
 * 
 * The properties. Distances are pixels of the particle system (the system's own scale applies on top), y grows
 * downwards, angles are radians (0 points to +x, pi/2 to +y), times are seconds. A variance v adds a random amount
 * in [-v, v] for each particle. birthRate is read every frame; every other property is read when a particle is born,
 * at the producer's time then, and the particle keeps that value for its life (start/end values are blended over
 * the particle's life).
 * 
 * <pre>
 *  0 emitterX                x offset of the emitter from the producer's position (setPosition)       default 0
 *  1 emitterY                y offset of the emitter                                                  default 0
 *  2 emitterWidth            particles are born anywhere in a box this wide, centred on the emitter   default 0
 *  3 emitterHeight           ... and this high                                                        default 0
 *  4 angle                   direction of the initial velocity                                        default 0
 *  5 angleVariance                                                                                    default 0
 *  6 speed                   initial speed, pixels/s                                                  default 0
 *  7 speedVariance                                                                                    default 0
 *  8 gravityX                constant acceleration, pixels/s/s                                        default 0
 *  9 gravityY                                                                                         default 0
 * 10 radialAcceleration      acceleration away from the point the particle was emitted from           default 0
 * 11 tangentialAcceleration  acceleration at right angles to that (clockwise on screen when positive)  default 0
 * 12 drag                    fraction of the velocity lost per second (0 none, 2 = stops fast)        default 0
 * 13 startScale              size at birth, as a scale of the sprite's own size                       default 1
 * 14 startScaleVariance                                                                               default 0
 * 15 endScale                size at death                                                            default 1
 * 16 endScaleVariance                                                                                 default 0
 * 17 birthRate               particles born per second; the number born over a span is the integral  default 0
 *                            of the rate, so a burst of 40 is a rate of 400 with a duration of 0.1
 * 18 lifespan                seconds a particle lives                                                 default 1
 * 19 lifespanVariance                                                                                 default 0
 * 20 startOpacity            opacity at birth, 0-1                                                    default 1
 * 21 endOpacity              opacity at death                                                         default 1
 * 22 rotation                sprite rotation at birth                                                 default 0
 * 23 rotationVariance                                                                                 default 0
 * 24 spin                    rotation speed, radians/s                                                default 0
 * 25 spinVariance                                                                                     default 0
 * 26 startRed   27 startGreen   28 startBlue   tint at birth, 0-1                                     default 1
 * 29 endRed     30 endGreen     31 endBlue     tint at death                                          default 1
 * </pre>
 * 
 * What the game's code does with the files: it reads birthRate and lifespan at time 0 (sparkle_green,
 * possible_letter); it sets birthRate at time 0 (sparkle_green, turned on and off) and adds a birthRate keyframe of 0
 * at the end of a letter's fall (possible_letter, whose emitter it moves with keyframes on 0/1 while the producer's
 * position stays 0,0); it sets rotation at time 0 (burst_questionmark); and for bluelaunch it replaces emitterX/Y
 * at time 0 and at the next keyframe of emitterY after 0, so bluelaunch must key emitterY at 0 and at the time the
 * beam arrives (the emitter then runs along the beam).
 */
public class ParticleProducer {
	/**
	 * Index i of this array is property number i, so a file key matches either this name or the
	 * decimal i.
	 */
	private static final String[] PROPERTY_NAMES = { "emitterX", "emitterY", "emitterWidth", "emitterHeight", "angle",
			"angleVariance", "speed", "speedVariance", "gravityX", "gravityY", "radialAcceleration",
			"tangentialAcceleration", "drag", "startScale", "startScaleVariance", "endScale", "endScaleVariance",
			"birthRate", "lifespan", "lifespanVariance", "startOpacity", "endOpacity", "rotation", "rotationVariance",
			"spin", "spinVariance", "startRed", "startGreen", "startBlue", "endRed", "endGreen", "endBlue" };
	/**
	 * The default for each property, indexed like PROPERTY_NAMES. It is used when a property has
	 * no track and is passed as the fallback when converting a constant from the file.
	 */
	private static final float[] DEFAULTS = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1, 0, 1, 1, 0, 0,
			0, 0, 1, 1, 1, 1, 1, 1 };
	/**
	 * Only the indices read by name. A variance is always the index after its base, because vary
	 * reads property + 1, and green and blue follow red because of START_RED + c and END_RED + c.
	 */
	private static final int EMITTER_X = 0, EMITTER_Y = 1, EMITTER_WIDTH = 2, EMITTER_HEIGHT = 3, ANGLE = 4,
			SPEED = 6, GRAVITY_X = 8, GRAVITY_Y = 9, RADIAL = 10, TANGENTIAL = 11, DRAG = 12, START_SCALE = 13,
			END_SCALE = 15, BIRTH_RATE = 17, LIFESPAN = 18, START_OPACITY = 20, END_OPACITY = 21, ROTATION = 22,
			SPIN = 24, START_RED = 26, END_RED = 29;

	/** Parsed files by name; each producer copies the keyframes it may change. */
	private static final HashMap<String, ParticleProducer> definitions = new HashMap<String, ParticleProducer>();
	private static final Random random = new Random();

	/** The keyframes of one property, sorted by time. */
	private static class Track {
		/**
		 * Parallel arrays in which only the first count entries are valid. They start with room
		 * for 4 and double when full.
		 */
		float[] times = new float[4];
		float[] values = new float[4];
		int count;

		/**
		 * Clones both arrays, so keyframe edits on one producer never reach the cached definition
		 * or other producers.
		 */
		Track copy() {
			Track copy = new Track();
			copy.times = times.clone();
			copy.values = values.clone();
			copy.count = count;
			return copy;
		}

		/**
		 * Scans for the first time not below the new one, and an equal time overwrites in place,
		 * so times stay unique and ascending. For example, adding 0.5 to times [0, 1] shifts the 1
		 * right and gives [0, 0.5, 1].
		 */
		void add(float time, float value) {
			int i = 0;
			while (i < count && times[i] < time) {
				i++;
			}
			if (i < count && times[i] == time) {
				values[i] = value;
				return;
			}
			// When full, capacity doubles before the tail is shifted right by one.
			if (count == times.length) {
				times = Arrays.copyOf(times, count * 2);
				values = Arrays.copyOf(values, count * 2);
			}
			System.arraycopy(times, i, times, i + 1, count - i);
			System.arraycopy(values, i, values, i + 1, count - i);
			times[i] = time;
			values[i] = value;
			count++;
		}

		/**
		 * Needs count > 0, which holds for every stored track because load drops empty ones and
		 * removeKeyFrame nulls a track that empties. With keys (0,0) and (2,10), time 0.5 gives f
		 * = 0.25 and value 2.5. Time 3 finds no later key and returns 10.
		 */
		float valueAt(float time) {
			if (time <= times[0]) {
				return values[0];
			}
			for (int i = 1; i < count; i++) {
				if (time < times[i]) {
					float f = (time - times[i - 1]) / (times[i] - times[i - 1]);
					return values[i - 1] + (values[i] - values[i - 1]) * f;
				}
			}
			return values[count - 1];
		}
	}

	/**
	 * A live or pooled particle whose sprite and colour arrays survive pooling, so a reused
	 * particle needs no new sprite. originX/Y is the emission point that radial and tangential
	 * acceleration are measured from.
	 */
	private static class Particle {
		AtlasSprite sprite;
		float x, y, vx, vy, originX, originY;
		float gravityX, gravityY, radial, tangential, drag;
		float age, life;
		float startScale, endScale, startOpacity, endOpacity, rotation, spin;
		float[] startColor = new float[3], endColor = new float[3];
	}

	/**
	 * The sprite name looked up in the atlas. It is null at least when the file was not found, and
	 * attach then draws nothing.
	 */
	private String sprite;
	/**
	 * Seconds of emission. Past it, update stops emitting unless the producer loops, and isDone
	 * waits for time to reach it.
	 */
	private float sequenceLength;
	private boolean loops;
	private boolean additive;
	private int maxParticles;
	/**
	 * One Track per property number, null where the property uses its DEFAULTS value.
	 */
	private Track[] tracks = new Track[PROPERTY_NAMES.length];

	private float x, y;
	/**
	 * The producer clock in seconds. While looping, update wraps it into [0, sequenceLength)
	 * before emitting.
	 */
	private float time;
	/**
	 * Fractional particles owed from earlier frames, carried so that low rates still emit. At 3
	 * per second and 60 frames per second, each frame adds 0.05, so one particle appears about
	 * every 20 frames.
	 */
	private float births;
	private ArrayList<Particle> particles = new ArrayList<Particle>();
	/**
	 * Dead particles kept with their sprites for reuse; emit takes from the end first.
	 */
	private ArrayList<Particle> freeParticles = new ArrayList<Particle>();
	/** The sprites of this producer's particles, a subview of its system while it runs there. */
	private AtlasSpriteGroup group;

	/**
	 * Used only by load to hold a parsed definition.
	 */
	private ParticleProducer() {
	}

	/**
	 * A producer set up from the particle file with the given name, at position 0,0 and time 0.
	 */
	public ParticleProducer(String particleFile) {
		ParticleProducer definition;
		// The lock makes check-then-load one step, so two threads asking for the same new file
		// parse it once and share the result.
		synchronized (definitions) {
			definition = definitions.get(particleFile);
			if (definition == null) {
				// A missing file still caches an empty definition. The warning is therefore logged
				// once per name, and later producers get no sprite and no tracks.
				definition = load(particleFile);
				definitions.put(particleFile, definition);
			}
		}
		sprite = definition.sprite;
		sequenceLength = definition.sequenceLength;
		loops = definition.loops;
		additive = definition.additive;
		maxParticles = definition.maxParticles;
		// Tracks are copied rather than shared because addKeyFrame, setProperty and removeKeyFrame
		// change them in place.
		for (int i = 0; i < tracks.length; i++) {
			tracks[i] = definition.tracks[i] == null ? null : definition.tracks[i].copy();
		}
	}

	/**
	 * Defaults are set before the file is read, so a missing file still yields an empty producer.
	 * lastKeyFrame gathers the latest keyframe time over all properties to serve as the default
	 * duration.
	 */
	private static ParticleProducer load(String particleFile) {
		ParticleProducer definition = new ParticleProducer();
		definition.maxParticles = 500;
		Dictionary dict = Dictionary.getDictionaryNamed(particleFile);
		if (dict == null) {
			Log.w("Particle file %s not found", particleFile);
			return definition;
		}
		definition.sprite = dict.getString("sprite");
		definition.loops = dict.getBoolean("loops", false);
		definition.additive = dict.getBoolean("additive", false);
		definition.maxParticles = dict.getInt("maxParticles", 500);
		float lastKeyFrame = 0;
		Dictionary properties = dict.getDictionary("properties");
		if (properties != null) {
			for (String key : properties.keySet()) {
				int property = propertyNumber(key);
				if (property < 0) {
					Log.w("Particle file %s: unknown property %s", particleFile, key);
					continue;
				}
				Track track = new Track();
				Object value = properties.get(key);
				if (value instanceof List) {
					for (Object keyFrame : (List<?>) value) {
						// Each keyframe is expected to be a list holding at least [time, value].
						List<?> pair = (List<?>) keyFrame;
						float time = PropertyListFetcher.convertToFloat(pair.get(0), 0);
						track.add(time, PropertyListFetcher.convertToFloat(pair.get(1), 0));
						lastKeyFrame = Math.max(lastKeyFrame, time);
					}
				} else {
					// A constant becomes a single keyframe at time 0, which valueAt returns for
					// every time. It does not raise lastKeyFrame.
					track.add(0, PropertyListFetcher.convertToFloat(value, DEFAULTS[property]));
				}
				// An empty keyframe array leaves the property on its default.
				if (track.count > 0) {
					definition.tracks[property] = track;
				}
			}
		}
		// For example, keys at 0 and 1.5 with no duration key give a 1.5 s sequence.
		definition.sequenceLength = dict.getFloat("duration", lastKeyFrame);
		return definition;
	}

	/**
	 * Either form matches, so "17" and "birthRate" both give 17; anything else gives -1.
	 */
	private static int propertyNumber(String key) {
		for (int i = 0; i < PROPERTY_NAMES.length; i++) {
			if (PROPERTY_NAMES[i].equals(key) || String.valueOf(i).equals(key)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds a keyframe (or replaces the one at exactly that time).
	 */
	public void addKeyFrame(int property, float time, float value) {
		// property must be a valid index into tracks, since an out-of-range number throws here.
		if (tracks[property] == null) {
			tracks[property] = new Track();
		}
		tracks[property].add(time, value);
	}

	/** Removes the keyframe at exactly that time, if there is one. */
	public void removeKeyFrame(int property, float time) {
		Track track = tracks[property];
		if (track == null) {
			return;
		}
		// Matches only an exact float time. The arrays keep their capacity and only count drops.
		for (int i = 0; i < track.count; i++) {
			if (track.times[i] == time) {
				System.arraycopy(track.times, i + 1, track.times, i, track.count - i - 1);
				System.arraycopy(track.values, i + 1, track.values, i, track.count - i - 1);
				// Nulling an emptied track returns the property to its default and keeps valueAt
				// from reading an empty track.
				if (--track.count == 0) {
					tracks[property] = null;
				}
				return;
			}
		}
	}

	/**
	 * Changes the value of the keyframe nearest to time (adds one at time when the property has none).
	 */
	public void setProperty(int property, float time, float value) {
		Track track = tracks[property];
		if (track == null) {
			addKeyFrame(property, time, value);
			return;
		}
		// Only an existing keyframe's value changes, never its time. With keys at 0 and 2, time
		// 0.8 changes the key at 0. At time 1 the distances tie and the earlier key wins, because
		// only a strictly smaller distance replaces nearest.
		int nearest = 0;
		for (int i = 1; i < track.count; i++) {
			if (Math.abs(track.times[i] - time) < Math.abs(track.times[nearest] - time)) {
				nearest = i;
			}
		}
		track.values[nearest] = value;
	}

	/** The value of a property at a time of the producer's sequence. */
	public float getFloatProperty(int property, float time) {
		Track track = tracks[property];
		return track == null ? DEFAULTS[property] : track.valueAt(time);
	}

	/** The time of the first keyframe of the property after time, or positive infinity when there is none. */
	public float getNextKeyFrame(int property, float time) {
		Track track = tracks[property];
		if (track != null) {
			// Times are ascending, so the first later time is the next keyframe.
			for (int i = 0; i < track.count; i++) {
				if (track.times[i] > time) {
					return track.times[i];
				}
			}
		}
		return Float.POSITIVE_INFINITY;
	}

	/** Moves the producer's clock (0 restarts it); particles alive keep living. */
	public void setCurrentTime(float time) {
		this.time = time;
		// Clearing births drops any fraction owed, so a moved clock starts counting emissions
		// afresh.
		births = 0;
	}

	public void setLoops(boolean loops) {
		this.loops = loops;
	}

	/** How long the producer emits (overrides the file's duration). */
	public void setSequenceLength(float length) {
		sequenceLength = length;
	}

	public void setPosition(Point position) {
		setPosition(position.x, position.y);
	}

	/** The producer's position in the particle system's coordinates; the emitter offsets 0/1 are added to it. */
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/** Puts the producer's sprites into the system (their group is made on the first call). */
	void attach(ParticleSystem2D system, TextureAtlas atlas) {
		// Without an atlas or a sprite name no group is made, and update then never emits because
		// it checks group.
		if (atlas == null || sprite == null) {
			Log.w("Particle producer without %s: nothing will be drawn", atlas == null ? "atlas" : "sprite");
			return;
		}
		// The group is built once and reused across detach and attach, keeping its vertex format,
		// blending and interaction settings.
		if (group == null) {
			group = new AtlasSpriteGroup(atlas);
			// Per-vertex colour, which carries each particle's tint and opacity.
			group.setVertexFormat(group.getVertexFormat() | 0x300);
			if (additive) {
				group.getOpenGLState().setBlendFunction(1, 1, 1, 1);
			}
			group.setInteractionEnabled(false);
		} else if (group.getAtlas() != atlas) {
			group.setAtlas(atlas);
		}
		system.addSubview(group);
	}

	/** Takes the producer's sprites out of its system; live particles are dropped. */
	void detach() {
		// Live particles go to the pool with their sprites, so emit reuses them after a later
		// attach.
		for (Particle particle : particles) {
			particle.sprite.removeFromParent();
			freeParticles.add(particle);
		}
		particles.clear();
		if (group != null) {
			group.removeFromParent();
		}
	}

	/**
	 * Only changes an existing group. Before the first attach it does nothing, and attach then
	 * uses the atlas passed to it.
	 */
	void setAtlas(TextureAtlas atlas) {
		if (group != null) {
			group.setAtlas(atlas);
		}
	}

	/** Emitting is over and no particle is alive. */
	boolean isDone() {
		// A looping producer is never done. A file with no duration and no keyframes has length 0,
		// so its producer is done before its first update.
		return !loops && time >= sequenceLength && particles.isEmpty();
	}

	/**
	 * Advances the particles and the clock by dt seconds and emits the particles born meanwhile.
	 */
	void update(float dt) {
		// The loop runs backwards so that removing a dead particle does not skip the next one.
		for (int i = particles.size() - 1; i >= 0; i--) {
			Particle particle = particles.get(i);
			particle.age += dt;
			// A particle dies in the frame its age reaches life, before it is moved or shown.
			if (particle.age >= particle.life) {
				particle.sprite.removeFromParent();
				particles.remove(i);
				freeParticles.add(particle);
				continue;
			}
			// This is the unit vector from the emission point to the particle. At the origin it is
			// 0, so radial and tangential acceleration do nothing until gravity or speed moves the
			// particle away.
			float dx = particle.x - particle.originX, dy = particle.y - particle.originY;
			float distance = (float) Math.sqrt(dx * dx + dy * dy);
			float rx = distance > 0 ? dx / distance : 0, ry = distance > 0 ? dy / distance : 0;
			// Radial acts along (rx, ry) and tangential along (-ry, rx). For a particle straight
			// to the right of its origin (rx 1, ry 0), a positive tangential value adds to vy,
			// moving it down the screen.
			particle.vx += (particle.gravityX + rx * particle.radial - ry * particle.tangential) * dt;
			particle.vy += (particle.gravityY + ry * particle.radial + rx * particle.tangential) * dt;
			// Drag is a linear per-frame factor, clamped at 0 so that a large drag*dt stops the
			// particle instead of reversing it. Drag 2 at dt 0.016 keeps 0.968 of the velocity.
			float keep = Math.max(0, 1 - particle.drag * dt);
			particle.vx *= keep;
			particle.vy *= keep;
			// Velocity is updated before position, so this frame's acceleration already moves the
			// particle.
			particle.x += particle.vx * dt;
			particle.y += particle.vy * dt;
			particle.rotation += particle.spin * dt;
			show(particle);
		}
		// Wraps the clock into [0, sequenceLength), so time 2.3 with length 1 becomes 0.3. The
		// length > 0 check keeps a zero length from looping forever.
		if (loops && sequenceLength > 0) {
			while (time >= sequenceLength) {
				time -= sequenceLength;
			}
		}
		// Without looping, only the part of dt still inside the sequence emits. At time 0.95,
		// length 1 and dt 0.1, emission covers 0.05 s. Past the end this is negative and nothing
		// is born.
		float emitting = loops ? dt : Math.min(dt, sequenceLength - time);
		if (emitting > 0 && group != null) {
			// The rate is sampled once, at the frame's start time. Rate 400 over dt 0.016 adds
			// 6.4, so 6 particles are born now and 0.4 is carried.
			births += getFloatProperty(BIRTH_RATE, time) * emitting;
			int count = (int) births;
			births -= count;
			// Births beyond maxParticles are dropped rather than deferred, because their count has
			// already been subtracted.
			for (int i = 0; i < count && particles.size() < maxParticles; i++) {
				emit();
			}
		}
		// The clock advances after emitting, so particles born in this frame read their properties
		// at the frame's start time.
		time += dt;
	}

	/**
	 * Returns the base value plus a uniform offset in [-v, v], where v is the value of the next
	 * property. It relies on each varied property being directly followed by its variance.
	 */
	private float vary(int property) {
		return getFloatProperty(property, time) + getFloatProperty(property + 1, time) * (2 * random.nextFloat() - 1);
	}

	private void emit() {
		// Reuses the last pooled particle when there is one. Every field is overwritten below, so
		// nothing carries over from its earlier life.
		Particle particle = freeParticles.isEmpty() ? new Particle() : freeParticles.remove(freeParticles.size() - 1);
		particle.originX = x + getFloatProperty(EMITTER_X, time);
		particle.originY = y + getFloatProperty(EMITTER_Y, time);
		// The (random - 0.5) term spreads births over a box centred on the origin, so width 40
		// gives x offsets in [-20, 20).
		particle.x = particle.originX + (random.nextFloat() - 0.5f) * getFloatProperty(EMITTER_WIDTH, time);
		particle.y = particle.originY + (random.nextFloat() - 0.5f) * getFloatProperty(EMITTER_HEIGHT, time);
		float angle = vary(ANGLE);
		float speed = vary(SPEED);
		particle.vx = (float) Math.cos(angle) * speed;
		particle.vy = (float) Math.sin(angle) * speed;
		particle.gravityX = getFloatProperty(GRAVITY_X, time);
		particle.gravityY = getFloatProperty(GRAVITY_Y, time);
		particle.radial = getFloatProperty(RADIAL, time);
		particle.tangential = getFloatProperty(TANGENTIAL, time);
		particle.drag = getFloatProperty(DRAG, time);
		particle.startScale = vary(START_SCALE);
		particle.endScale = vary(END_SCALE);
		// A floor of 0.01 s keeps show's age/life from dividing by zero, or by a negative life
		// when the variance exceeds the lifespan.
		particle.life = Math.max(0.01f, vary(LIFESPAN));
		particle.age = 0;
		particle.startOpacity = getFloatProperty(START_OPACITY, time);
		particle.endOpacity = getFloatProperty(END_OPACITY, time);
		particle.rotation = vary(ROTATION);
		particle.spin = vary(SPIN);
		for (int c = 0; c < 3; c++) {
			particle.startColor[c] = getFloatProperty(START_RED + c, time);
			particle.endColor[c] = getFloatProperty(END_RED + c, time);
		}
		// A new particle gets its sprite once. A pooled particle puts its kept sprite back into
		// the group, from which update or detach removed it.
		if (particle.sprite == null) {
			// The sprite adds itself to the group.
			particle.sprite = new AtlasSprite(sprite, group);
			particle.sprite.setAnchorPoint(0.5f, 0.5f);
		} else {
			group.addSprite(particle.sprite);
		}
		particles.add(particle);
		// Shown at birth, so the first draw already places it at its birth position with its start
		// values.
		show(particle);
	}

	/**
	 * Blends every start/end pair by the fraction of life used, f = age/life. At age 0.25 with
	 * life 1, a scale going from 1 to 3 gives 1.5.
	 */
	private static void show(Particle particle) {
		float f = particle.age / particle.life;
		AtlasSprite sprite = particle.sprite;
		sprite.setPosition(particle.x, particle.y);
		sprite.setRotation(particle.rotation);
		sprite.setScale(particle.startScale + (particle.endScale - particle.startScale) * f);
		sprite.setColor(particle.startColor[0] + (particle.endColor[0] - particle.startColor[0]) * f,
				particle.startColor[1] + (particle.endColor[1] - particle.startColor[1]) * f,
				particle.startColor[2] + (particle.endColor[2] - particle.startColor[2]) * f,
				particle.startOpacity + (particle.endOpacity - particle.startOpacity) * f);
	}
}
