/*
 * Shows the help screen without blocking the current scene: a worker thread builds the
 * TutorialScene while the current scene is dimmed, locked and given a pulsing loading image. Once
 * the dim fade ends, a background task waits on this object's monitor until the worker has
 * published the scene. The main thread then removes the loading views, captures the backdrop and
 * pushes the scene. The scene field is written and read under synchronized (this), with notify and
 * wait handing it from one thread to the other.
 */
package com.welronix.wordsplosion.scene;

import com.welronix.system.layout.Layout;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Scene;
import com.welronix.util.Dictionary;
import com.welronix.wordsplosion.misc.Utilities;

public class TutorialSceneDisplayer {
	/**
	 * The loading image pulses between this scale and 1, taking 11/30 s to grow and 9/30 s to
	 * shrink.
	 */
	private static final float LOADING_MIN_SCALE = 0.79831934f;
	private static final float LOADING_MAX_SCALE = 1;

	private TutorialScene scene;
	private ImageView loadingImage;
	private View dimmerView;

	/**
	 * delay is how long, in seconds, the current scene stays undimmed; the loading image appears
	 * 0.5 s later, when the fade completes.
	 */
	public void loadAndDisplayTutorialScene(float delay) {
		Thread loadThread = new Thread(new Runnable() {
			public void run() {
				doTutorialLoad();
			}
		}, "Tutorial Load Thread");
		loadThread.start();
		Scene currentScene = Director.getCurrentScene();
		dimmerView = new View();
		dimmerView.setSize(Director.nominalScreenSize.width, Director.nominalScreenSize.height);
		dimmerView.setBackgroundColor(0, 0, 0, 1);
		dimmerView.setOpacity(0);
		currentScene.addSubview(dimmerView);
		// Input on the current scene stays off until the tutorial scene is pushed.
		currentScene.setInteractionEnabled(false);

		loadingImage = new ImageView("loading.ctx");
		loadingImage.setAnchorPoint(0.5f, 0.5f);
		currentScene.addSubview(loadingImage);
		Dictionary dict = Layout.getDefaultProperties().getChildDictionary("LoadingScreen", false);
		loadingImage.setPosition(Utilities.getPoint(dict, "loadingImagePos"));
		loadingImage.setScale(LOADING_MIN_SCALE);
		loadingImage.setVisible(false);

		loadingImage.addAction(new SequenceAction(new WaitAction(delay + 0.5f), new CommonAction.ChangeVisibilityAction(loadingImage, true),
				new RepeatForeverAction(new SequenceAction(new ScaleAction(loadingImage, 11f / 30f, LOADING_MIN_SCALE, LOADING_MAX_SCALE),
						new ScaleAction(loadingImage, 9f / 30f, LOADING_MAX_SCALE, LOADING_MIN_SCALE)))));

		dimmerView.addAction(new SequenceAction(new WaitAction(delay), new FadeAction(dimmerView, 0.5f, 0.67f), new CallFunctionAction(
				new Runnable() {
					public void run() {
						// now that the screen is dimmed, we can perform the
						// rest of our
						// loading on another thread
						Director.runOnBackgroundThread(new Runnable() {
							public void run() {
								doDisplayTutorialScene();
							}
						});
					}
				})));
	}

	private void doTutorialLoad() {
		TutorialScene theScene = new TutorialScene();
		synchronized (this) {
			scene = theScene;
			notify();
		}
	}

	private void doDisplayTutorialScene() {
		synchronized (this) {
			// Loops because wait can return without a notify; an interrupt is caught and the loop
			// keeps waiting until scene is set.
			while (scene == null) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}

		Director.runOnMainThread(new Runnable() {
			public void run() {
				loadingImage.removeAllActions();
				// These views are detached before updateBackground runs, so they are already gone
				// from the current scene when its screenshot is taken.
				loadingImage.removeFromParent();
				dimmerView.removeFromParent();
				scene.updateBackground();
				Director.getCurrentScene().setInteractionEnabled(true);
				Director.pushScene(scene);
				SoundEffect.getSoundEffectNamed("guess_to_word_bank.ogg").play();
			}
		});
	}
}
