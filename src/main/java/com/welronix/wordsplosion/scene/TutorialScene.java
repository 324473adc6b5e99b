/*
 * Builds and runs the in-game help screen: a darkened screenshot behind a framed picture with
 * seven item buttons, each of which opens one or more tutorial pages over a dimmed copy of the
 * content. The constructor lays everything out from the TutorialScene layout dictionary, then
 * plays a scale-in. Button taps go through doShowTutorial and doCloseTutorial, which queue their
 * steps on one ActionRunner and keep tutorialContent input off until the last step turns it back
 * on. Read state for the seven items plus a secret button is kept in shared preferences and
 * mirrored in the static tutorialItemsSeen count, which feeds the WELL_INFORMED achievement as a
 * percentage of eight.
 */
package com.welronix.wordsplosion.scene;

import android.os.Build;

import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.ActionRunner;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Scene;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.wordsplosion.MainApplication;
import com.welronix.wordsplosion.game.AchievementsManager;
import com.welronix.wordsplosion.misc.AnalyticsHelper;
import com.welronix.wordsplosion.misc.CheatCodes;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.view.BouncyButton;

import java.util.List;
import java.util.Vector;

public class TutorialScene extends Scene {
	private static final int TUTORIAL_ITEM_COUNT = 7;
	private ActionRunner runner;
	private ImageView normalContent;
	private View darkContent;

	/**
	 * One entry per tutorial item; the array index is also the button tag that the show listener
	 * passes to doShowTutorial.
	 */
	private BouncyButton[] buttons = new BouncyButton[TUTORIAL_ITEM_COUNT];
	private ImageView[] highlightedContent = new ImageView[TUTORIAL_ITEM_COUNT];
	/**
	 * Pages for each item; the inner length comes from that item's content list, so it may differ
	 * from item to item.
	 */
	private ImageView[][] tutorials = new ImageView[TUTORIAL_ITEM_COUNT][];
	private BouncyButton closeScreenButton;
	private Button secretButton;
	/**
	 * Holds only the last close button built for each item; every page with a closePos gets its
	 * own button, and all of them are tagged with the item index.
	 */
	private BouncyButton[] closeButtons = new BouncyButton[TUTORIAL_ITEM_COUNT];
	/**
	 * Marks items opened since this scene was created, used only to count distinct views for the
	 * close analytics event.
	 */
	private boolean[] viewedThisTime = new boolean[TUTORIAL_ITEM_COUNT];

	private ImageView background;
	private ImageView frame;
	private View backgroundDarkener;
	private float tutorialsScale;
	
	private View tutorialContent;
	/**
	 * Insets applied to the screenshot once the scene has scaled in; setupTutorialScene computes
	 * them from the opaque frame insets plus the margins around the scaled frame.
	 */
	private Insets backgroundInsets;
	
	/**
	 * Count of read items out of eight: seven items plus the secret button. Being static, it is
	 * shared by every TutorialScene and is kept in step with the preference flags by the setters
	 * below.
	 */
	private static int tutorialItemsSeen = 0;
	/**
	 * Every show tap counts here, repeats included, unlike viewedThisTime.
	 */
	private int totalViewedThisTime;
	static {
		Preferences prefs = Preferences.getSharedPreferences();
		tutorialItemsSeen += prefs.getBoolean("secretTutorialSeen") ? 1 : 0;
		for (int i = 0; i < TUTORIAL_ITEM_COUNT; i++) {
			tutorialItemsSeen += prefs.getBoolean("tutorial"+i+"Seen") ? 1 : 0;
		}
		
		AchievementsManager.updateAchievement(AchievementsManager.WELL_INFORMED, (tutorialItemsSeen / 8f) * 100);
	}
	
	public static boolean isItemRead(int tutorialItem){
		Preferences prefs = Preferences.getSharedPreferences();
		return prefs.getBoolean("tutorial" + tutorialItem + "Seen");
	}
	
	/**
	 * Writes the flag and adjusts the count only when the stored value actually changes, so
	 * marking an already read item again neither double counts nor re-reports the achievement.
	 */
	public static void setItemRead(int tutorialItem, boolean read){
		Preferences prefs = Preferences.getSharedPreferences();
		if (isItemRead(tutorialItem) != read){
			prefs.set("tutorial" + tutorialItem + "Seen", read);
			if (read){
				tutorialItemsSeen++;
			} else {
				tutorialItemsSeen--;
			}
			AchievementsManager.updateAchievement(AchievementsManager.WELL_INFORMED, (tutorialItemsSeen / 8f) * 100);
		}
	}

	public TutorialScene() {
		// first add the background, which consists of a screenshot and a view to darken it
		background = new ImageView();
		background.setSize(Director.nominalScreenSize.width, Director.nominalScreenSize.height);
		backgroundDarkener = new View();
		backgroundDarkener.setSize(Director.nominalScreenSize.width, Director.nominalScreenSize.height);

		// The top inset starts at the full nominal height; animateSceneOn swaps in
		// backgroundInsets after the scale-in, and doCloseScreen puts this value back before
		// scaling out.
		background.setEdgeInsets((int) Director.nominalScreenSize.height, 0f, 0f, 0f);
		backgroundDarkener.setBackgroundColor(0f, 0f, 0f, 1f);
		addSubview(background);
		addSubview(backgroundDarkener);

		// next initialize all the views
		tutorialContent = new View();
		tutorialContent.setSize(Director.nominalScreenSize.width, Director.nominalScreenSize.height);
		tutorialContent.setAnchorPoint(0.5f, 0.5f);

		// Chooses the background picture by the application's isAmazonBuild flag.
		String backgroundImageName = "help_background_google.jpg";
		if (MainApplication.getMainApplication().isAmazonBuild()) {
			backgroundImageName = "help_background.jpg";
		}

		normalContent = new ImageView(backgroundImageName);
		darkContent = new View();
		darkContent.setBackgroundColor(new RGBAColor(0, 0, 0, 0.8f));
		// The dark overlay is sized to the content image so that it covers exactly the same area
		// once both are positioned in setupTutorialScene.
		darkContent.setSize(normalContent.getSize());
		frame = new ImageView("help_border.ctx");
		frame.setDrawMode(ImageView.DrawMode.STRETCH_EDGES);
		background.setDrawMode(ImageView.DrawMode.STRETCH_EDGES);

		tutorialContent.addSubview(normalContent);
		tutorialContent.addSubview(darkContent);
		// Hidden until a tutorial opens; doShowTutorial makes it visible at opacity 0 and fades it
		// in.
		darkContent.setVisible(false);

		tutorialContent.addSubview(frame);
		addSubview(tutorialContent);

		closeScreenButton = new BouncyButton("TutorialScene.closeScreenButton");
		closeScreenButton.logEventOnTap("Help Screen - Close");
		tutorialContent.addSubview(closeScreenButton);
		closeScreenButton.addListener(new Button.Listener() {
			@Override
			public void buttonClicked(Button sender) {
				doCloseScreen(true);
			}
		});
		
		secretButton = new Button();
		tutorialContent.addSubview(secretButton);
		secretButton.logEventOnTap("Help Screen - Secret Button");
		secretButton.addListener(new Button.Listener() {
			public void buttonClicked(Button sender) {
				secretButtonClicked();
			}
		});
		

		// All show, close and exit sequences are queued on this one runner attached to the scene.
		runner = new ActionRunner(false);
		runner.addToNode(this);

		// Layout must run before the scale-in, because the scale-in's final step applies the
		// backgroundInsets computed here.
		setupTutorialScene();
		animateSceneOn();
		addEventHandler(CheatCodes.SHARED_INSTANCE);
		
		// When the nominal layout is wider than the real screen, shifts the scene left to centre
		// it, e.g. nominal 1024 on a 960 wide screen gives x = -32.
		if(Director.nominalScreenSize.width > Director.screenSize.width) {
			setX((Director.screenSize.width - Director.nominalScreenSize.width) / 2);
		}
	}

	/**
	 * Hides the backdrop when the build fingerprint contains "generic" or the nominal width is at
	 * least 1200; otherwise uses a capture of the current screen as the backdrop.
	 * TutorialSceneDisplayer calls this just before pushing the scene.
	 */
	public void updateBackground() {
		if (Build.FINGERPRINT.contains("generic") || Director.nominalScreenSize.width >= 1200) {
			background.setVisible(false);
		} else {
			background.setImage(Director.createScreenshot());
		}
	}

	/**
	 * Scales each frame's time step by the cheat time factor, e.g. dt 0.016 with factor 0.5
	 * advances animations by 0.008.
	 */
	public void update(float dt) {
		super.update(dt * CheatCodes.timeDistortionFactor);
	}

	private void setupTutorialScene() {
		int frameWidth = (int) frame.getWidth();
		int frameHeight = (int) frame.getHeight();
		// Centres the frame on the nominal screen, e.g. width 1024 and a 900 wide frame give
		// frameX = 62.
		int frameX = (int) ((Director.nominalScreenSize.width - frameWidth) / 2);
		int frameY = (int) ((Director.nominalScreenSize.height - frameHeight) / 2);

		frame.setPosition(frameX, frameY);

		Dictionary dict = Layout.getDefaultProperties().getChildDictionary("TutorialScene", false);
		backgroundInsets = Utilities.getInsets(frame, dict, "frameOpaqueInsets");
		float contentScale = dict.getFloat("scaleFactor", 1);
		// Grows each opaque inset by the screen margin around the frame at contentScale; with
		// width 1024, a 900 wide frame at x 62 and scale 1, left and right both grow by 62.
		backgroundInsets.left += (Director.nominalScreenSize.width - frameWidth * contentScale) / 2;
		backgroundInsets.right += Director.nominalScreenSize.width - (frameX + frameWidth) * contentScale;
		backgroundInsets.top += (Director.nominalScreenSize.height - frameHeight * contentScale) / 2;
		backgroundInsets.bottom += Director.nominalScreenSize.height - (frameY + frameHeight) * contentScale;

		frame.setEdgeInsets(Utilities.getInsets(frame, dict, "frameTransparentInsets"));

		Point frameContentOffset = Utilities.getPoint(frame, dict, "frameContentOffset");
		// Content sits at the frame origin plus a configured offset; every later position read
		// relative to normalContent is shifted by this point, so it must be set first.
		normalContent.setPosition(frameX + frameContentOffset.x, frameY + frameContentOffset.y);
		darkContent.setPosition(frameX + frameContentOffset.x, frameY + frameContentOffset.y);

		closeScreenButton.setPosition(Utilities.getPoint(normalContent, dict, "closeButtonPos"));
		// Converts the layout point, which is relative to normalContent, into tutorialContent
		// coordinates by adding the content position.
		closeScreenButton.setPosition(closeScreenButton.getX() + normalContent.getX(), closeScreenButton.getY() + normalContent.getY());
		
		secretButton.setRect(Utilities.getRect(normalContent, dict, "secretButton"));
		secretButton.setPosition(secretButton.getX() + normalContent.getX(), secretButton.getY() + normalContent.getY());
		

		Button.Listener show = new Button.Listener() {
			@Override
			public void buttonClicked(Button sender) {
				doShowTutorial(sender.tag);
			}
		};

		Button.Listener hide = new Button.Listener() {
			@Override
			public void buttonClicked(Button sender) {
				doCloseTutorial(sender.tag);
			}
		};

		tutorialsScale = dict.getFloat("tutorialsScale", 1);

		List<Object> items = dict.getList("tutorialItems");
		for (int i = 0; i < TUTORIAL_ITEM_COUNT; i++) {
			// Reads indexes 0 to 6 and casts each to Dictionary, so the layout list needs at least
			// seven dictionary entries.
			Dictionary itemDict = (Dictionary) items.get(i);

			buttons[i] = new BouncyButton(itemDict.getString("button"));
			buttons[i].setPosition(Utilities.getPoint(normalContent, itemDict, "buttonPos"));
			buttons[i].addListener(show);
			// Both listeners read this tag to pick the item.
			buttons[i].tag = i;
			buttons[i].setPosition(buttons[i].getX() + normalContent.getX(), buttons[i].getY() + normalContent.getY());
			tutorialContent.addSubview(buttons[i]);

			// Highlights are built but not added here; doShowTutorial adds one on open and
			// doCloseTutorial removes it.
			highlightedContent[i] = new ImageView(itemDict.getString("highlight"));
			highlightedContent[i].setPosition(Utilities.getPoint(normalContent, itemDict, "highlightPos"));
			highlightedContent[i].setPosition(highlightedContent[i].getX() + normalContent.getX(), highlightedContent[i].getY()
													+ normalContent.getY());

			List<Object> contentArray = itemDict.getList("content");
			int count = contentArray.size();
			tutorials[i] = new ImageView[count];
			for (int j = 0; j < count; j++) {
				Dictionary contentDict = (Dictionary) contentArray.get(j);
				tutorials[i][j] = new ImageView(contentDict.getImage("background"));
				tutorials[i][j].setInteractionEnabled(true);
				// Pages also stay out of the view tree until opened; the centre anchor makes the
				// pop scaling grow from the middle.
				tutorials[i][j].setAnchorPoint(0.5f, 0.5f);
				tutorials[i][j].setPosition(Utilities.getPoint(normalContent, contentDict, "pos"));
				tutorials[i][j].setPosition(tutorials[i][j].getX() + normalContent.getX(), tutorials[i][j].getY()
											+ normalContent.getY());
				// A page gets a close button only if its dictionary yields a closePos; the point
				// is relative to the page itself, since the button becomes its subview.
				Point closePos = Utilities.getPoint(tutorials[i][j], contentDict, "closePos");
				if (closePos != null) {
					closeButtons[i] = new BouncyButton("TutorialScene.closeTutorialButton");
					closeButtons[i].tag = i;
					tutorials[i][j].addSubview(closeButtons[i]);
					closeButtons[i].setPosition(closePos);
					closeButtons[i].addListener(hide);
				}

				tutorials[i][j].setScale(tutorialsScale);
			}
		}
	}

	private void animateSceneOn() {
		backgroundDarkener.setOpacity(0.67f);
		// Starts collapsed at scale 0 behind a darkener at 0.67 opacity; the sequence scales
		// tutorialContent with values 0, 1.3 × scaleFactor and scaleFactor over 0.5 s, and only
		// after that applies backgroundInsets to the screenshot.
		tutorialContent.setScale(0);

		final float scaleFactor = Layout.getDefaultProperties().getChildDictionary("TutorialScene", false).getFloat("scaleFactor", 1);

		addAction(new SequenceAction(new ScaleAction(tutorialContent, 0.5f, 0, 1.3f * scaleFactor, scaleFactor), new CallFunctionAction(
				new Runnable() {
					@Override
					public void run() {
						background.setEdgeInsets(backgroundInsets);
					}
				})));
	}

	/**
	 * Logs how many distinct items were opened and how many opens happened in total, then locks
	 * input and queues the exit: optional wait, reset of the backdrop inset, a 0.5 s shrink with
	 * the darkener fading to 0, then the scene pop. Example: opening item 2 twice and item 4 once
	 * logs uniqueThisTime 2 and totalThisTime 3.
	 */
	private void doCloseScreen(boolean waitForButton) {
		int uniqueSeenThisTime = 0;
		for (int i = 0;i < viewedThisTime.length; i++){
			if (viewedThisTime[i]){
				uniqueSeenThisTime++;
			}
		}
		AnalyticsHelper.logAnalyticsEvent("Help Closed",Utilities.makeHashtableWithObjectsAndKeys(String.valueOf(TutorialScene.tutorialItemsSeen), "totalHelpViewed",String.valueOf(uniqueSeenThisTime),"uniqueThisTime",String.valueOf(totalViewedThisTime),"totalThisTime"));
		setInteractionEnabled(false);
		// Button taps wait 13/30 s, about 0.43 s, before closing; the escape key passes false and
		// skips the wait.
		if (waitForButton) {
			runner.addAction(new WaitAction(13f / 30f));
		}
		runner.addRunnableAction(new Runnable() {
			public void run() {
				background.setEdgeInsets((int) Director.nominalScreenSize.height, 0f, 0f, 0f);
			}
		});
		final float scaleFactor = Layout.getDefaultProperties().getChildDictionary("TutorialScene", false).getFloat("scaleFactor", 1);

		runner.addAction(new CompositeAction(new ScaleAction(tutorialContent, 0.5f, scaleFactor, 1.3f * scaleFactor, 0),
				new FadeAction(backgroundDarkener, 0.5f, 0)));
		runner.addAction(new CommonAction.PushPopSceneAction());
	}

	/**
	 * Returning true marks the key as handled.
	 */
	public boolean escapePressed(KeyEvent e) {
		doCloseScreen(false);
		return true;
	}

	private void doShowTutorial(final int index) {
		// Read before marking, so a second open of the same item in this session logs repeat as
		// "yes".
		boolean repeat = viewedThisTime[index];
		viewedThisTime[index] = true;
		totalViewedThisTime++;
		AnalyticsHelper.logAnalyticsEvent("Help Viewed",Utilities.makeHashtableWithObjectsAndKeys(String.valueOf(index), "index", (repeat)?"yes":"no", "repeat"));
		// Persists the read flag and may raise the achievement progress.
		setItemRead(index, true);
		// Input stays off until the queued ChangeEnabledAction at the end turns it back on, so
		// taps cannot start overlapping sequences.
		tutorialContent.setInteractionEnabled(false);
		// After the same 13/30 s wait, all item buttons play their out actions together before the
		// overlay and pages are set up.
		runner.addAction(new WaitAction(13f / 30f));
		runner.addAction(getShrinkOffButtonsAction());
		runner.addRunnableAction(new Runnable() {
			public void run() {
				darkContent.setVisible(true);
				darkContent.setOpacity(0);

				tutorialContent.addSubview(highlightedContent[index]);
				highlightedContent[index].setOpacity(0);

				for (int i = 0; i < tutorials[index].length; i++) {
					tutorialContent.addSubview(tutorials[index][i]);
					tutorials[index][i].setScale(0);
					// Clears any close sequence still running on the page, so its pending
					// remove-from-parent step cannot detach the page that was just re-added.
					tutorials[index][i].removeAllActions();
					tutorials[index][i].addAction(new ScaleAction(tutorials[index][i], 0.25f, 0, 1.3f * tutorialsScale, 1f
											* tutorialsScale));
				}
			}
		});
		// Highlight and dark overlay fade from 0 to 1 together over 0.25 s.
		runner.addAction(new CompositeAction(new FadeAction(highlightedContent[index], 0.25f, 1), new FadeAction(darkContent, 0.25f, 1)));
		runner.addAction(new CommonAction.ChangeEnabledAction(tutorialContent, true));
	}

	/**
	 * Puts every button's out action into one composite so they all run together.
	 */
	private Action getShrinkOffButtonsAction() {
		Vector<Action> toComposite = new Vector<Action>();
		for (int i = 0; i < buttons.length; i++) {
			toComposite.addElement(buttons[i].getOutAction(false));
		}
		return new CompositeAction(toComposite);
	}

	private Action getPopOnButtonsAction() {
		Vector<Action> toComposite = new Vector<Action>();
		// The first composite member re-adds all buttons to tutorialContent, so they are back in
		// the view tree when their in actions play.
		toComposite.addElement(new CallFunctionAction(new Runnable() {
			public void run() {
				for (int i = 0; i < buttons.length; i++) {
					tutorialContent.addSubview(buttons[i]);
				}
			}
		}));
		for (int i = 0; i < buttons.length; i++) {
			toComposite.addElement(buttons[i].getInAction());
		}
		return new CompositeAction(toComposite);
	}

	/**
	 * Reverses doShowTutorial: after the wait, each page scales from tutorialsScale through 1.3 ×
	 * tutorialsScale to 0 in 0.25 s and removes itself. Meanwhile the queue fades the highlight
	 * and overlay out, hides the overlay, detaches the highlight, pops the buttons back and
	 * re-enables input last.
	 */
	private void doCloseTutorial(final int index) {
		tutorialContent.setInteractionEnabled(false);
		runner.addAction(new WaitAction(13f / 30f));
		runner.addRunnableAction(new Runnable() {
			public void run() {
				normalContent.setVisible(true);
				for (int i = 0; i < tutorials[index].length; i++) {
					tutorials[index][i].removeAllActions();
					tutorials[index][i].addAction(new SequenceAction(new ScaleAction(tutorials[index][i], 0.25f, 1f * tutorialsScale, 1.3f
											* tutorialsScale, 0), new CommonAction.RemoveFromParentAction(tutorials[index][i])));
				}
			}
		});

		runner.addAction(new CompositeAction(new FadeAction(highlightedContent[index], 0.25f, 0), new FadeAction(darkContent, 0.25f, 0)));
		runner.addAction(new CommonAction.ChangeVisibilityAction(darkContent, false));
		runner.addAction(new CommonAction.RemoveFromParentAction(highlightedContent[index]));
		runner.addAction(getPopOnButtonsAction());
		runner.addAction(new CommonAction.ChangeEnabledAction(tutorialContent, true));
	}

	private void secretButtonClicked(){
		Preferences preferences = Preferences.getSharedPreferences();
		// The flag guard counts the secret button only once, so repeat taps cannot push the count
		// past eight.
		if(!preferences.getBoolean("secretTutorialSeen")){
			preferences.set("secretTutorialSeen", true);
			tutorialItemsSeen++;
			AchievementsManager.updateAchievement(AchievementsManager.WELL_INFORMED, (tutorialItemsSeen / 8.0f) * 100.0f);
		}
	}

	/**
	 * Clears all eight stored flags and sets the shared count to zero.
	 */
	public static void resetTutorialItemsRead(){
		Preferences preferences = Preferences.getSharedPreferences();
		preferences.set("secretTutorialSeen", false);
		for (int i=0; i < TUTORIAL_ITEM_COUNT; i++){
			preferences.set("tutorial"+i+"Seen", false);
		}
		tutorialItemsSeen = 0;
	}
	public static int getTutorialItemsViewed(){
		return tutorialItemsSeen;
	}
	/**
	 * Item index within 0 to 6, usable with isItemRead and setItemRead.
	 */
	public static final int ITEM_MISPLACED_LETTERS = 5;
}
