/*
 * Shows an info panel on top of a game scene and returns it to the main menu. The constructor
 * builds a back button, an about menu and a strip view holding slices of the background and cloud
 * images, all placed from the "Menu.InfoScreen" layout dictionary. getAnimateInContentAction
 * returns an action that inserts these views into the scene below its clouds, registers an escape
 * handler and slides the menu up into its rect. Escape or the back button then leads to
 * backPressed, which reverses that state and queues the exit animation on the scene's action
 * runner.
 */
package com.welronix.wordsplosion.scene;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.ActionRunner;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.event.EventHandlerAdapter;
import com.welronix.ui.event.KeyEvent;
import com.welronix.util.Dictionary;
import com.welronix.util.Rect;
import com.welronix.wordsplosion.action.BallisticMoveAction;
import com.welronix.wordsplosion.menu.AboutMenu;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.view.BouncyButton;

public class InfoScreen {
    private MainMenuScreen mainMenu;
    private GameScene scene;

    private BouncyButton backButton;
    private AboutMenu aboutMenu;
    private Rect menuViewRect;

    private View fadeOutSprite;

    /**
     * Escape calls backPressed(false), so the button's out action starts with no wait and is
     * passed true.
     */
    private EventHandlerAdapter backCatcher = new EventHandlerAdapter() {
        @Override
        public boolean escapePressed(KeyEvent event) {
            backPressed(false);
            return true;
        }
    };

    public InfoScreen(GameScene theScene, MainMenuScreen mainMenuScreen) {
        this.scene = theScene;
        this.mainMenu = mainMenuScreen;
        // set up fadeout sprite
        fadeOutSprite = new View();
        fadeOutSprite.setSize(Director.nominalScreenSize.width, Director.nominalScreenSize.height);

        // get the back button for the menu and then set up the positioning
        backButton = new BouncyButton("Menu.InfoScreen.backButton");
        // setupInfoScreen positions the back button and sizes the strip, so both must already
        // exist; aboutMenu is created only after this call.
        setupInfoScreen();

        aboutMenu = new AboutMenu();
        backButton.addListener(new Button.Listener() {
            public void buttonClicked(Button button) {
                backPressed(true);
            }
        });

        aboutMenu.setClippingEnabled(true);
    }

    /**
     * Initialization method for positional reference stuff for the scene
     */
    private void setupInfoScreen() {
        Dictionary dict = Layout.getDefaultProperties().getChildDictionary("Menu.InfoScreen", false);

        backButton.setPosition(Utilities.getPoint(dict, "backButtonPos"));

        menuViewRect = Utilities.getRect(dict, "menuRect");

        // The strip starts at the top edge of the menu rect and spans the full nominal width; its
        // height, 30 when "fadeOutHeight" is absent, sets how many image rows are cut below.
        fadeOutSprite.setPosition(0, menuViewRect.y);
        fadeOutSprite.setWidth(Director.nominalScreenSize.width);
        fadeOutSprite.setHeight(dict.getInt("fadeOutHeight", 30));

        // create the background with proper fading on the top
        Image background = Image.getImage("background.ctx");
        // Cuts the background rows at the strip's own screen y, so the slice lines up with the
        // full background behind it.
        background = background.getSubimage(0, (int) menuViewRect.y, background.getWidth(), (int) fadeOutSprite.getHeight());
        FadableSprite backgroundSpriteClip = new FadableSprite(background);
        this.fadeOutSprite.addSubview(backgroundSpriteClip);

        // create the cloud backdrop, again with proper fading
        int cloudYPos = (int) Utilities.getPoint(Layout.getDefaultProperties().getChildDictionary("GameScene.BackgroundClouds", false), "pos").y;
        Image cloud = Image.getImage("clouds_back.ctx");
        int cloudClipYOffset = 0;
        // The clip start in cloud-image rows is menu top minus cloud layer y; with menu y 100,
        // cloud y 120 and height 30, the start is -20, so the height becomes 10, the offset 20 and
        // the start 0.
        int cloudClipYStartPos = (int) (menuViewRect.y - cloudYPos);
        int cloudClipHeight = (int) fadeOutSprite.getHeight();
        if (cloudClipYStartPos < 0) {
            cloudClipHeight += cloudClipYStartPos;
            cloudClipYOffset = -cloudClipYStartPos;
            cloudClipYStartPos = 0;
        }
        // Keeps the clip inside the image: with cloud height 50, start 40 and clip height 30, the
        // height is cut to 10.
        if (cloudClipHeight > cloud.getHeight() - cloudClipYStartPos) {
            cloudClipHeight = cloud.getHeight() - cloudClipYStartPos;
        }
        cloud = cloud.getSubimage(0, cloudClipYStartPos, cloud.getWidth(), cloudClipHeight);
        FadableSprite cloudBackClip = new FadableSprite(cloud);
        // Fade values are set only for a shortened clip; with offset 20, height 10 and strip
        // height 30, top is 1 - 20/30 ≈ 0.333 and bottom is 30/30 = 1.
        if (cloudClipHeight != fadeOutSprite.getHeight()) {

            float top = 1.0f - (float) cloudClipYOffset / fadeOutSprite.getHeight();
            float bottom = (float) (cloudClipYOffset + cloudClipHeight) / fadeOutSprite.getHeight();
            cloudBackClip.setFadeValues(top, bottom);
        }
        // Moves the slice down by the rows skipped above, so its rows keep the same screen y as
        // the full cloud layer.
        cloudBackClip.setY(cloudClipYOffset);
        fadeOutSprite.addSubview(cloudBackClip);
    }

    /**
     * Combines a setup call, the back button's in action and a 0.3 move whose absolute control
     * points keep x at 0 and take the menu's y from the bottom edge of menuViewRect to its top.
     */
    public Action getAnimateInContentAction() {
        // everything is done through the action system
        return new CompositeAction(
                new CallFunctionAction(new Runnable() {
                    public void run() {
                        // add the about menu and make sure it's in the proper position
                        aboutMenu.updateBuildInfo();
                        View clouds = scene.getClouds();
                        // The strip is inserted below the clouds after the menu, so it ends up
                        // between the menu and the clouds.
                        scene.insertSubviewBelow(aboutMenu, clouds);

                        scene.insertSubviewBelow(fadeOutSprite, clouds);
                        scene.addSubview(backButton);

                        // Starts the menu at the first y of the move below, so the slide begins
                        // without a jump.
                        aboutMenu.setY(menuViewRect.y + menuViewRect.height);
                        scene.addEventHandler(backCatcher);
                        backButton.setInteractionEnabled(true);
                        aboutMenu.resetScrolling(false);
                        // The bottom panel stays non-interactive while the info screen is open;
                        // backPressed turns it back on.
                        scene.getBottomPanel().setInteractionEnabled(false);
                    }
                }),
                backButton.getInAction(),
                new MoveAction(aboutMenu, .3f, new float[][] {
                        new float[]{0, 0, 0},
                        new float[]{menuViewRect.y + menuViewRect.height, menuViewRect.y, menuViewRect.y}
                }, BezierActionOffsetType.ABSOLUTE)
            );
    }

    /**
     * softButton is true for a button click; state is reversed at once, then one composite action
     * drops the menu from its rect's top to its bottom and removes both views, plays the button's
     * out action after 0.43333334 for a click or right away for escape, and after 0.2 shifts the
     * panels from info to menu mode and animates the main menu buttons in.
     */
    private void backPressed(boolean softButton) {
        scene.removeEventHandler(backCatcher);
        backButton.setInteractionEnabled(false);
        aboutMenu.resetScrolling(true);
        scene.getBottomPanel().setInteractionEnabled(true);
        /*
         * The contents drop down and are removed, while the back button goes
         * out, the panels shift back and the menu buttons animate in.
         */
        ActionRunner runner = scene.getActionRunner();
        runner.addAction(new CompositeAction(
                new SequenceAction(
                    new BallisticMoveAction(aboutMenu, menuViewRect.x, menuViewRect.y, menuViewRect.x, (menuViewRect.y + menuViewRect.height), 0, BallisticMoveAction.GRAVITY),
                    new CommonAction.RemoveFromParentAction(aboutMenu),
                    new CommonAction.RemoveFromParentAction(fadeOutSprite)),
                new SequenceAction(
                    new WaitAction(softButton? 0.43333334f : 0f),
                    backButton.getOutAction(!softButton)),
                new SequenceAction(
                    new WaitAction(0.2f),
                    scene.getShiftPanelsAction(GameScene.MODE_INFO, GameScene.MODE_MENU),
                    new CallFunctionAction(new Runnable(){
                        public void run() {
                            // The crop mode switches to menu mode only after the panel shift, as
                            // the last step of its sequence.
                            scene.setCropMode(GameScene.MODE_MENU);
                        }})
                ),
                new SequenceAction(
                    new WaitAction(0.2f),
                    mainMenu.getAnimateInButtonsAction())
        ));
    }

}
