/*
 * Shows a loading scene made of the background, cloud layers placed for loading mode, a title, a
 * bottom panel and a pulsing loading image. setLoadDone sets a flag, and update runs the
 * completion callback once on the first frame after the flag is true.
 */
package com.welronix.wordsplosion.scene;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Scene;
import com.welronix.util.Dictionary;
import com.welronix.wordsplosion.menu.PlainTitle;
import com.welronix.wordsplosion.misc.CheatCodes;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.view.BackgroundCloudView;
import com.welronix.wordsplosion.view.CloudView;

public class LoadingScreen extends Scene {
    private ImageView background;
    private BackgroundCloudView bgClouds;

    private ImageView loadingImage;

    private CloudView clouds;

    private ImageView bottomPanel;
    private PlainTitle titleText;

    private boolean loadCompleted;
    private Runnable onLoadComplete;

    private static final float LOADING_MAX_SCALE = 1f;
    private static final float LOADING_MIN_SCALE = 0.79831934f;

    public LoadingScreen(Runnable runOnLoadComplete) {
        onLoadComplete = runOnLoadComplete;
        // set the background
        background = new ImageView("background.ctx");
        addSubview(background);

        // add the background clouds
        bgClouds = new BackgroundCloudView();
        addSubview(bgClouds);

        // add the clouds
        clouds = new CloudView();
        addSubview(clouds);
        clouds.setCropMode(GameScene.MODE_LOADING);
        clouds.setPositionFromMode(GameScene.MODE_LOADING);

        // add the titles
        bottomPanel = new ImageView("bottom_backdrop.ctx");
        titleText = new PlainTitle();
        addSubview(titleText);
        addSubview(bottomPanel);
        int bottomPanelY = Utilities.getIntYValue(Layout.getDefaultProperties().getChildDictionary("GameScene.BottomPanel", false), "loadingY");
        bottomPanel.setY(bottomPanelY);

        loadingImage = new ImageView("loading.ctx");
        // A centred anchor makes the scale pulse grow and shrink around the image centre.
        loadingImage.setAnchorPoint(.5f, .5f);
        addSubview(loadingImage);

        setupLoadingScreen();

        // Starting at the minimum scale matches the first scale step, so the first pulse has no
        // jump.
        loadingImage.setScale(LOADING_MIN_SCALE);
        // Each cycle grows over .55 * 2/3 ≈ 0.367 and shrinks over 0.3, repeating without end.
        addAction(new RepeatForeverAction(
                new SequenceAction(
                        new ScaleAction(loadingImage, .55f * 2 / 3f, LOADING_MIN_SCALE, LOADING_MAX_SCALE),
                        new ScaleAction(loadingImage, .3f, LOADING_MAX_SCALE, LOADING_MIN_SCALE)
                )));

        // The shared CheatCodes instance receives this scene's events; its timeDistortionFactor
        // also scales update.
        addEventHandler(CheatCodes.SHARED_INSTANCE);
        // When the nominal width exceeds the real one, the scene moves left by half the
        // difference; nominal 1024 on a 960 screen gives x = -32.
        if (Director.nominalScreenSize.width > Director.screenSize.width) {
            setX((Director.screenSize.width - Director.nominalScreenSize.width) / 2.0f);
        }
    }


    private void setupLoadingScreen() {
        Dictionary dict = Layout.getDefaultProperties().getChildDictionary("LoadingScreen", false);
        loadingImage.setPosition(Utilities.getPoint(dict, "loadingImagePos"));
    }

    public void setLoadDone(boolean loadDone) {
        loadCompleted = loadDone;
    }

    public void update(float dt) {
        // The frame time is scaled by CheatCodes.timeDistortionFactor, so every action on this
        // scene, including the pulse, runs at that scaled rate.
        super.update(dt * CheatCodes.timeDistortionFactor);
        // The callback runs after super.update, and clearing it means it runs only once; setting
        // the flag to false afterwards has no effect.
        if (loadCompleted && onLoadComplete != null) {
            onLoadComplete.run();
            onLoadComplete = null;
        }
    }

    /**
     * Returns the text label that shows up on this screen
     */
    public PlainTitle getTitleText() {
        return titleText;
    }

    public ImageView getLoadingSprite() {
        return loadingImage;
    }
}
