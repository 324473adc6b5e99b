/*
 * Streams a named sound file through an Android AudioTrack in stream mode, refilling a byte buffer
 * each time the track reports playback progress, and optionally looping between a loop start and
 * loop end frame. prepare opens the file, builds the track, seeks to startFrame and queues two
 * buffers; doStop releases both and rewinds to the intro frame, while pause keeps the current
 * frame in startFrame so the next prepare resumes there. The static playingSounds list holds every
 * sound meant to be playing, so interruptMusic and restartInterruptedMusic can pause and resume
 * them together according to Sound.masterAudioEnabled and Sound.isOtherAudioPlaying.
 */
package com.welronix.system.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.welronix.util.Log;
import com.welronix.util.WeakValueHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LongSound {

	private final String name;
	private float volume = 1f;
	private boolean playsOverOtherApplications;
	private boolean loop;
	/**
	 * The frame that stop rewinds to; the one-argument constructor uses 0 for it and for the loop
	 * start, and Integer.MAX_VALUE as the loop end so a loop runs to the end of the file.
	 */
	private final int introStartFrame;
	private final int loopStartFrame;
	private final int loopEndFrame;
	/**
	 * Frame that prepare seeks to and that is added to the track's playback head to get the file
	 * position; pause sets it to the current frame, doStop resets it to introStartFrame.
	 */
	private int startFrame;
	private SoundFile soundFile;
	private AudioTrack audioTrack;
	private int sampleRate;
	private int channelCount;
	private byte[] buffer;
	/**
	 * True while this sound is in playingSounds, meaning it should be playing; whether the track
	 * actually runs is answered by getPlaying.
	 */
	private boolean playing;
	private final float duration;

	public LongSound(String name) {
		this.name = name;
		this.introStartFrame = this.loopStartFrame = 0;
		this.loopEndFrame = Integer.MAX_VALUE;
		prepare();
		duration = calculateDurationForConstructor();
	}

	public LongSound(String name, int startFrame, int loopStartFrame, int loopEndFrame) {
		this.name = name;

		// A loop must cover at least one frame, which also keeps the loop length used in
		// getCurrentFrame above zero.
		if (loopStartFrame >= loopEndFrame) {
			throw new IllegalArgumentException("endFrame must be greater than loopFrame");
		}

		this.startFrame = startFrame;
		this.introStartFrame = startFrame;
		this.loopStartFrame = loopStartFrame;
		this.loopEndFrame = loopEndFrame;
		this.loop = true;
		prepare();
		duration = calculateDurationForConstructor();
	}

	/**
	 * If prepare failed, soundFile is null, so the file is opened briefly just to read its sample
	 * rate and length; the result is in seconds, e.g. 441000 frames at 44100 Hz gives 10.0.
	 */
	private float calculateDurationForConstructor() {
		int durationFrames;
		if (soundFile == null) {
			soundFile = new SoundFile(name);
			sampleRate = soundFile.getSampleRate();
			durationFrames = soundFile.getDuration();
			soundFile.close();
			soundFile = null;
		} else {
			durationFrames = soundFile.getDuration();
		}
		return (float) durationFrames / (float) sampleRate;
	}

	private static WeakValueHashMap<String, LongSound> cache = new WeakValueHashMap<String, LongSound>();

	public static LongSound getLongSoundNamed(String name) {
		// The lookup and insert share one lock, so two threads asking for the same name get one
		// instance from the cache.
		synchronized (cache) {
			LongSound sound = cache.get(name);
			if (sound == null) {
				sound = new LongSound(name);
				if (sound != null) {
					cache.put(name, sound);
				}
			}
			return sound;
		}
	}

	private static List<LongSound> playingSounds = new ArrayList<LongSound>();

	public static Collection<LongSound> getPlayingSounds() {
		return playingSounds;
	}

	/**
	 * Stops all music that was playing so that otherwise conflicting background audio can start. Keeps a note of what was
	 * paused, to be restarted later.
	 * 
	 */
	static void interruptMusic() {
		synchronized (playingSounds) {
			// pause removes each sound from playingSounds and clears its flag, so the copy is
			// added back and the flags set again, leaving the list ready for
			// restartInterruptedMusic.
			List<LongSound> playing = new ArrayList<LongSound>(playingSounds);
			for (LongSound sound : playing) {
				sound.pause();
			}
			playingSounds.addAll(playing);
			for (LongSound sound : playingSounds) {
				sound.playing = true;
			}
		}
	}

	/**
	 * Restarts any music that was playing before being interrupted (if appropriate).
	 */
	static void restartInterruptedMusic() {
		synchronized (playingSounds) {
			for (LongSound sound : playingSounds) {
				// A sound that may not play over other audio is fully stopped and rewound, but
				// doStop leaves it in the list, so a later restart can still start it.
				if (!Sound.isOtherAudioPlaying || sound.playsOverOtherApplications) {
					sound.play();
				} else {
					sound.doStop();
				}
			}
		}
	}

	static void soundsEnabledToggled() {
		if (Sound.masterAudioEnabled) {
			restartInterruptedMusic();
		} else {
			interruptMusic();
		}
	}

	public String getName() {
		return name;
	}

	public float getDuration() {
		return duration;
	}

	public boolean getLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public float getVolume() {
		return volume;
	}

	public void setVolume(float volume) {
		this.volume = volume;

		synchronized (this) {
			if (audioTrack != null) {
				audioTrack.setStereoVolume(volume, volume);
			}
		}
	}

	public boolean getPlaysOverOtherApplications() {
		return playsOverOtherApplications;
	}

	/**
	 * Sets whether this sound should be allowed to play if other background audio is playing. Off by default.
	 * If this is called while the music is playing and Sound.isOtherAudioPlaying is true, the music will be paused if set to
	 * false or play again if set to true (no action will be taken if the sound is not currently playing).
	 * 
	 */
	public void setPlaysOverOtherApplications(boolean playsOverOtherApplications) {
		if (this.playsOverOtherApplications != playsOverOtherApplications) {
			this.playsOverOtherApplications = playsOverOtherApplications;
			if (playsOverOtherApplications) {
				if (playing && Sound.masterAudioEnabled) {
					play();
				}
			} else if (playing && Sound.isOtherAudioPlaying && Sound.masterAudioEnabled) {
				// pause takes the sound off the list; putting it back keeps it marked as wanted so
				// it resumes when the other audio ends.
				pause();
				setInPlayingList(true);
			}
		}
	}

	public boolean getPlaying() {
		synchronized (this) {
			return audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
		}
	}

	public void setPlaying(boolean playing) {
		if (playing != getPlaying()) {
			if (playing) {
				play();
			} else {
				pause();
			}
		}
	}

	public float getCurrentTime() {
		return (float) getCurrentFrame() / (float) sampleRate;
	}

	private int getCurrentFrame() {
		int frame = -1;
		synchronized (this) {
			if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				frame = audioTrack.getPlaybackHeadPosition();
			}
		}
		if (frame >= 0) {
			frame += startFrame;
			// The head counts frames since startFrame, so past the loop end it is folded back into
			// the loop: with loopStart 1000, maxFrame 5000 and frame 12000, 7000 remain, one
			// 4000-frame loop is dropped, and 3000 + 1000 gives 4000.
			int maxFrame = Math.min(loopEndFrame, (int)(duration * sampleRate));
			if (loop && frame > maxFrame) {
				frame -= maxFrame;
				int loopLength = (maxFrame - loopStartFrame);
				int loops = frame / loopLength;
				frame -= (loopLength * loops);
				frame += loopStartFrame;
			}
		} else {
			// With no track, or a stopped one, the stored start frame is the position.
			frame = startFrame;
		}
		return frame;
	}

	public void setCurrentTime(float time) {
		synchronized (this) {
			if (time < 0) {
				time = 0;
			}
			if (time > duration) {
				time = duration;
			}
			boolean wasPlaying = getPlaying();
			// The old frame is only compared when paused; while playing the track is always
			// reseeked.
			int oldFrame = wasPlaying ? 0 : getCurrentFrame();
			startFrame = (int) (time * sampleRate);
			if (audioTrack != null) {
				if (!wasPlaying) {
					// A paused sound is rebuilt so that prepare seeks the new file to the new
					// startFrame and queues fresh data.
					if (startFrame != oldFrame) {
						audioTrack.release();
						soundFile.close();
						audioTrack = null;
						prepare();
					}
				} else {
					// Stop and flush drop the data already queued at the old position before the
					// file is seeked and two buffers are queued again.
					audioTrack.stop();
					audioTrack.flush();
					soundFile.seek(startFrame);
					fillBuffer(buffer.length);
					fillBuffer(buffer.length);
					audioTrack.play();
				}
			}
		}
	}

	public int getIntroStartFrame() {
		return introStartFrame;
	}

	public int getLoopStartFrame() {
		return loopStartFrame;
	}

	public int getLoopEndFrame() {
		return loopEndFrame;
	}

	public int getFramesPerSecond() {
		return sampleRate;
	}

	private void setInPlayingList(boolean inList) {
		synchronized (playingSounds) {
			if (playing != inList) {
				if (inList) {
					playingSounds.add(this);
				} else {
					playingSounds.remove(this);
				}
				playing = inList;
			}
		}
	}

	public void play() {
		setInPlayingList(true);
		// The sound is always listed as wanted, but the track only starts when master audio is on
		// and other audio allows it.
		if (Sound.masterAudioEnabled && (!Sound.isOtherAudioPlaying || playsOverOtherApplications)) {
			synchronized (this) {
				if (audioTrack == null) {
					prepare();
				}
				if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
					audioTrack.play();
				}
			}
		}
	}

	public void pause() {
		setInPlayingList(false);
		synchronized (this) {
			if (audioTrack != null) {
				// Read before doStop, which resets startFrame and releases the track that this
				// frame comes from.
				int currentFrame = getCurrentFrame();
				doStop();
				startFrame = currentFrame;
			}
		}
	}

	public void stop() {
		setInPlayingList(false);
		doStop();
	}

	private void doStop() {
		startFrame = introStartFrame;
		synchronized (this) {
			if (audioTrack != null) {
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;
				soundFile.close();
				soundFile = null;
				buffer = null;
			}
		}
	}

	/**
	 * Playback callbacks are delivered on the main thread's looper.
	 */
	private static Handler musicHandler = new Handler(Looper.getMainLooper());

	public void prepare() {
		synchronized (this) {
			if (audioTrack == null) {
				soundFile = new SoundFile(name);
				sampleRate = soundFile.getSampleRate();
				channelCount = soundFile.getChannelCount();
				int channelConfig;
				if (channelCount == 1) {
					channelConfig = AudioFormat.CHANNEL_OUT_MONO;
				} else if (channelCount == 2) {
					channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
				} else {
					throw new RuntimeException("need 1 or 2 tracks per audio file, "
												+ "but " + name + " has " + channelCount);
				}
				int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
				if (bufferSize > 0) {
					// The track gets twice the minimum size and the byte buffer half of that, so
					// the two fills at the end of prepare fill the track.
					bufferSize *= 2;
					audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
							bufferSize, AudioTrack.MODE_STREAM);
					try {
						// Reading the head position throws if the track was not created properly,
						// which marks creation as failed.
						audioTrack.getPlaybackHeadPosition();
					}catch (IllegalStateException e) {
						Log.e("Audio track creation appears to have failed. Too few resources?", e);
						audioTrack = null;
					}
				}else
				{
					Log.w("Unable to get a valid buffer size for audio track (got %d). "
							+ "Could be an unsupported format, or the "
							+ "audio system might not be working.", bufferSize);
				}
				if (audioTrack == null) {
					soundFile.close();
					soundFile = null;
				} else {
					buffer = new byte[bufferSize / 2];
					audioTrack.setStereoVolume(volume, volume);
					// The period is in frames, at two bytes per 16-bit sample per channel: a
					// 4096-byte stereo buffer gives a refill every 1024 frames.
					audioTrack.setPositionNotificationPeriod(buffer.length / (channelCount * 2));
					audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
						public void onMarkerReached(AudioTrack track) {
							LongSound.this.stop();
							// The marker is set only by the non-looping branch of fillBuffer;
							// after stop, a loop turned on later restarts from the loop start.
							if (loop) {
								setCurrentTime((float) loopStartFrame / sampleRate);
								LongSound.this.play();
							}
						}

						public void onPeriodicNotification(AudioTrack track) {
							synchronized (LongSound.this) {
								// A callback from a track that has since been replaced is ignored.
								if(audioTrack == track){
									fillBuffer(buffer.length);
								}
							}
						}
					}, musicHandler);
					soundFile.seek(startFrame);
					fillBuffer(buffer.length);
					fillBuffer(buffer.length);
				}
			}
		}
	}

	private void fillBuffer(int numBytes) {
		int bytesPerFrame = channelCount * 2;
		int frameCount = numBytes / bytesPerFrame;
		// If the head position plus the frames about to be queued would overflow an int, pausing
		// and playing rebuilds the track with the head at zero.
		if(audioTrack.getPlaybackHeadPosition() + frameCount*2 < 0){
			//The head position can overflow without an onMarkerReached() call right before it, so the
			//audio track is recreated, which leaves a noticeable silence.
			this.pause();
			this.play();
		}
		else if (loop) {
			int sourceFrame = soundFile.tell();
			// Frames left before the loop end; after reading them, the loop below seeks back to
			// the loop start until the buffer is full.
			int loopFrameCount = Math.min(loopEndFrame - sourceFrame, frameCount);
			int framesRead = 0;
			if (loopFrameCount > 0) {
				framesRead = soundFile.readFrames(buffer, 0, loopFrameCount);
			}
			while(framesRead < frameCount){
				soundFile.seek(loopStartFrame);
				// Each pass reads at most one whole loop, so a loop shorter than the buffer is
				// repeated several times.
				loopFrameCount = Math.min(loopEndFrame - loopStartFrame, frameCount - framesRead);
				int framesReadThisTime = soundFile.readFrames(buffer, framesRead * bytesPerFrame, loopFrameCount);
				if(framesReadThisTime <= 0){
					Log.w("Unable to read audio samples: got %d (%d total)", framesReadThisTime, framesRead);
					break;
				}
				framesRead += framesReadThisTime;
			}
			
			audioTrack.write(buffer, 0, frameCount * bytesPerFrame);
		} else {
			int framesRead = soundFile.readFrames(buffer, 0, frameCount);
			if (framesRead < frameCount) {
				// The track's head counts from startFrame, so the file position minus startFrame
				// is where the track runs out of data and the marker fires.
				audioTrack.setNotificationMarkerPosition(soundFile.tell() - startFrame);
			}

			audioTrack.write(buffer, 0, framesRead * bytesPerFrame);
		}
	}
}
