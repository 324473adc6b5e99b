/*
 * Wraps a VideoView for one cached video file. The setters only store options: play() reads
 * fullScreen and size when it lays the view out, the prepared callback reads loop, and every
 * callback reads delegate at the moment it fires. play() always calls stop() first, so at most one
 * VideoView per player is on screen, and stop() may be called any number of times.
 */
package com.welronix.sauron.concreteads;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Size;

import java.net.URL;

/**
 * Plays a cached marketing video in a VideoView added to a FrameLayout, either filling it (full
 * screen) or centred at a set size. A tap reports videoWasClicked, the back key or a playback
 * error videoWasCanceled, the end videoDidFinish (unless it loops). Use on the UI thread.
 */
public class AdVideoPlayer {
	public interface Delegate {
		void videoWasClicked(AdVideoPlayer player);

		void videoWasCanceled(AdVideoPlayer player);

		void videoDidFinish(AdVideoPlayer player);
	}

	private final URL url;
	/**
	 * Full screen is the default; size only matters after this is set to false.
	 */
	private boolean fullScreen = true;
	private boolean loop;
	private Size size;
	private Delegate delegate;
	private VideoView videoView;

	/** @param url a file: URL of the cached video */
	public AdVideoPlayer(URL url) {
		this.url = url;
	}

	public void setPlaysVideosFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	/** The size (pixels) used when not playing full screen. */
	public void setSize(Size size) {
		this.size = size;
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	/** @return the video's own size in pixels (0 x 0 if the file does not tell) */
	public Size getNaturalSize() {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// The retriever is given the local path of the file: URL, not the URL itself.
				retriever.setDataSource(Uri.parse(url.toString()).getPath());
				return new Size(PropertyListFetcher.convertToInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), 0),
						PropertyListFetcher.convertToInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), 0));
			} finally {
				// Released in finally so native resources are freed even when reading metadata
				// fails.
				retriever.release();
			}
		} catch (Exception e) {
			return new Size(0, 0);
		}
	}

	/** Starts the video over, in parent. */
	public void play(FrameLayout parent) {
		stop();
		final VideoView view = new VideoView(parent.getContext());
		videoView = view;
		view.setVideoURI(Uri.parse(url.toString()));
		view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer player) {
				// Read once the player is prepared, so a setLoop call made after play() but before
				// preparation still counts.
				player.setLooping(loop);
			}
		});
		view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				if (delegate != null) {
					delegate.videoDidFinish(AdVideoPlayer.this);
				}
			}
		});
		view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer player, int what, int extra) {
				if (delegate != null) {
					delegate.videoWasCanceled(AdVideoPlayer.this);
				}
				// Returning true marks the error handled, so VideoView shows no error dialog and
				// does not also call the completion listener.
				return true;
			}
		});
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && delegate != null) {
					delegate.videoWasClicked(AdVideoPlayer.this);
				}
				// Every touch is consumed and only ACTION_UP reports, so one tap gives one
				// videoWasClicked.
				return true;
			}
		});
		view.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode != KeyEvent.KEYCODE_BACK) {
					// Other keys are left to the rest of the view hierarchy.
					return false;
				}
				if (event.getAction() == KeyEvent.ACTION_UP && delegate != null) {
					delegate.videoWasCanceled(AdVideoPlayer.this);
				}
				// The back key is consumed on both down and up but reported once, on up.
				return true;
			}
		});
		// A null size falls back to filling the parent; otherwise the size is truncated, so 320.7
		// x 180 becomes 320 x 180, centred.
		FrameLayout.LayoutParams layout = fullScreen || size == null
				? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
				: new FrameLayout.LayoutParams((int)size.width, (int)size.height, Gravity.CENTER);
		parent.addView(view, layout);
		// The view must hold focus for the key listener to receive the back key.
		view.setFocusable(true);
		view.requestFocus();
		view.start();
	}

	/** Stops playback and takes the video off the screen. */
	public void stop() {
		if (videoView != null) {
			videoView.stopPlayback();
			((ViewGroup)videoView.getParent()).removeView(videoView);
			// Clearing the field makes a second stop() do nothing.
			videoView = null;
		}
	}
}
