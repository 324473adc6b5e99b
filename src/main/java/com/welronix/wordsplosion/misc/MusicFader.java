/*
 * Plays one looping music track, loaded lazily on first use, and fades its volume between 0 and 1.
 * fadeIn and fadeOut set a target volume and, if no fade is running, start a background thread
 * that moves the current volume toward the target in roughly 30 ms steps. play and stop clear the
 * shared musicFading flag, which ends that thread at its next check.
 */
package com.welronix.wordsplosion.misc;

import com.welronix.system.sound.LongSound;

public class MusicFader {
	private static final int FADE_STEP_LENGTH = 30;
	private float targetVolume = 1;
	private float currentVolume = 1;
	/**
	 * Seconds a full 0-to-1 fade takes; each step changes the volume by the elapsed seconds
	 * divided by this value.
	 */
	private float fadeDuration;
	private boolean musicFading;
	private LongSound music;
	private String musicFileName;
	public MusicFader(String musicFileName, float fadeDuration){
		this.musicFileName=musicFileName;
		this.fadeDuration = fadeDuration;
	}
	private void loadMusic(){
		if(music==null){
			music = new LongSound(musicFileName);
			music.setLoop(true);
		}
	}
	public void play(){
		synchronized (this) {
			loadMusic();
			if(musicFading){
				musicFading=false;
			}
			// Clearing musicFading above makes a running fade thread leave its loop at its next
			// check.
			setVolume(1);
			if(!music.getPlaying()){
				music.setCurrentTime(0);
				music.play();
			}
		}
	}
	private void setVolume(float volume){
		loadMusic();
		currentVolume = volume;
		music.setVolume(volume);
	}
	private void setTargetVolume(float volume){
		targetVolume = volume;
		synchronized(this){
			loadMusic();
			if(!music.getPlaying()){
				music.play();
			}
			if(!musicFading && currentVolume != targetVolume){
				startFadingLocked();
			}
		}
	}

	private void startFadingLocked() {
		if(!musicFading){
			musicFading = true;
			new Thread(new Runnable(){
				public void run(){
					long lastTime = System.currentTimeMillis();
					synchronized(this){
						long currentTime;
						boolean done = false;
						while(musicFading && !done){
							try {
								wait(FADE_STEP_LENGTH);
							} catch (InterruptedException e) {
							}
							if(musicFading){
								currentTime = System.currentTimeMillis();
								// Elapsed milliseconds become seconds; with fadeDuration 2, a 30
								// ms step moves the volume by 0.03 / 2 = 0.015, so going from 0 to
								// 1 takes about 2 s.
								float duration = (currentTime - lastTime)*0.001f;
								lastTime = currentTime;
								float newVolume = currentVolume;
								if(newVolume < targetVolume){
									newVolume += duration / fadeDuration;
									if(newVolume >= targetVolume){
										newVolume = targetVolume;
										done = true;
									}
								} else if(newVolume > targetVolume){
									newVolume -= duration / fadeDuration;
									if(newVolume <= targetVolume){
										newVolume = targetVolume;
										done = true;
									}
								} else {
									done=true;
								}
								// A fade that lands on 0 also stops playback.
								if(done && newVolume==0 && music != null) {
									music.stop();
								}
								setVolume(newVolume);
							}
						}
						
						musicFading = false;
					}
				}
			}, "musicFadeThread").start();
		}
	}
	public void stop() {
		if(music!=null){
			music.stop();
		}
		musicFading = false;
	}
	public void fadeIn() {
		setTargetVolume(1);
	}
	public void fadeOut() {
		setTargetVolume(0);
	}
	public LongSound getMusic() {
		loadMusic();
		return music;
	}
}
