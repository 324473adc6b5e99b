/*
 * Builds the scrolling about screen: a version line, a logo, text credits and a button that opens
 * the acknowledgments, stacked top to bottom in a scroll view sized from the layout. currentY is
 * threaded through the add helpers as a running vertical cursor. Ten touches on the logo
 * cross-fade the scroll view out and a cheat confirmation prompt in. Closing that prompt sets the
 * cheat flag and fades the scroll view back.
 */
package com.welronix.wordsplosion.menu;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Rect;
import com.welronix.wordsplosion.MainApplication;
import com.welronix.wordsplosion.misc.CheatCodes;
import com.welronix.wordsplosion.misc.Utilities;

public class AboutMenu extends View {
	private ScrollView scrollView;
	private View scrollViewContent;
	private ClickableSprite concreteLogo;
	private View enableCheatsView;
	
	/**
	 * This is kept as a field so updateBuildInfo can rewrite the version text after construction.
	 */
	private Label versionLabel;
	
	public AboutMenu() {
		setupAboutMenu();
	}
	
	private void setupAboutMenu() {
		Dictionary menuDict = Layout.getDefaultProperties().getChildDictionary("ui.Menu", false);
		
		// The top and bottom margins come from the shared menu layout. The top margin seeds the
		// cursor, and the bottom margin is added as padding once the content has been measured.
		int insetsTop = Utilities.getIntYValue(menuDict, "marginTop");
		int insetsBottom = Utilities.getIntYValue(menuDict, "marginBottom");
		scrollView = new ScrollView();
		scrollViewContent = new View();
		int currentY = insetsTop;
		
		String version = getVersionString();

		versionLabel = new Label();
		versionLabel.setText(version);
		
		// The gap used between sections is half the height of a text line, so a 40-high label
		// gives 20.
		int extraSpace = (int)(versionLabel.getHeight() / 2.0f);
		
		currentY = addLabel(versionLabel, currentY, extraSpace);
		
		concreteLogo = new ClickableSprite("concrete_logo_bw_shadow_large.ctx");
		currentY = addView(concreteLogo, currentY, 0);
		currentY = addLabel("www.northfieldstudio.example", currentY, 0);

		currentY = addLabel("Northfield Studio is:", currentY, extraSpace);

		Label names = new Label();
		names.setText("Alex Archer\n" +
				"Blake Bramley\n" +
				"Casey Corwin\n" +
				"Dana Dunmore\n" +
				"Elliot Everly\n" +
				"Frankie Fairlow\n" +
				"Gale Greaves\n" +
				"Harper Holloway\n" +
				"Indy Ingram\n" +
				"Jesse Jolliffe\n" +
				"Kerry Kestrel\n" +
				"Lane Lockwood\n" +
				"Morgan Mayhew\n" +
				"Noel Northcott\n" +
				"Oakley Orwin\n" +
				"Parker Pennick\n" +
				"Quinn Quarles\n" +
				"Reese Redfern\n" +
				"Sage Sutterby\n" +
				"Taylor Thistle"
				);
		names.setWraps(true);
		names.setWidth(Director.nominalScreenSize.width);
		names.setAlignment(AnchorAlignment.HCENTER);
		names.sizeToFit();
		currentY = addView(names, currentY, extraSpace);

		currentY = addLabel("Sounds by:", currentY, extraSpace);
		currentY = addLabel("Redbarn Audio", currentY, extraSpace);

		Button acknowledgements = new Button("ui.GreyGenericButton");
		acknowledgements.setTitle("more");
		acknowledgements.sizeToFit();
		acknowledgements.addListener(new AbstractButton.Listener<Button>() {

			public void buttonClicked(Button button) {
				MainApplication.getMainApplication().showAcknowledgments();
			}
		});

		// The returned cursor is not needed, because this is the last item and the content height
		// is measured by sizeToFit below.
		addView(acknowledgements, currentY, 0);
				
		
		
		Rect menuViewRect = Utilities.getRect(Layout.getDefaultProperties().getChildDictionary("Menu.InfoScreen", false), "menuRect");
		
		scrollView.setSize(menuViewRect.getSize());
		
		scrollViewContent.sizeToFit();
		
		// sizeToFit ends at the bottom of the last view, so the bottom margin is added by hand to
		// leave room under the button.
		scrollViewContent.setHeight(scrollViewContent.getHeight() + insetsBottom);

		scrollView.setContentView(scrollViewContent);
		
		addSubview(scrollView);
		
		sizeToFit();
	}

	private int addLabel(String labelText, int currentY, int extraSpace) {
		Label label = new Label();
		label.setText(labelText);
		return addLabel(label, currentY, extraSpace);
	}
	
	/**
	 * Labels wider than the nominal screen are narrowed to it and centered, while narrower ones
	 * keep their fitted width.
	 */
	private int addLabel(Label label, int currentY, int extraSpace) {
		label.sizeToFit();
		
		if (label.getWidth() > Director.nominalScreenSize.width) {
			label.setWidth(Director.nominalScreenSize.width);
			label.setAlignment(AnchorAlignment.HCENTER);
		}
		
		return addView(label, currentY, extraSpace);
	}
	
	/**
	 * Anchors the view at its top center on the screen's horizontal middle and returns the next
	 * cursor. For example, at currentY 100 with height 30 and extraSpace 20 it returns 150,
	 * truncated to an int.
	 */
	private int addView(View view, int currentY, int extraSpace) {
		view.setAnchorPoint(.5f, 0);
		view.setPosition(Director.nominalScreenSize.width / 2.0f, currentY);
		scrollViewContent.addSubview(view);
		return (int)(currentY + extraSpace + view.getHeight());
	}
	
	public void resetScrolling(boolean animate) {
		scrollView.scrollToPage(0, 0, animate);
	}
	
	private void showEnableCheatMenu() {
		// Content touches are turned off during the cross-fade and turned back on by the last step
		// of the sequence.
		scrollViewContent.setInteractionEnabled(false);
		
		scrollView.setOpacity(1);
		scrollView.addAction(new FadeAction(scrollView, .5f, 0));
		
		// The prompt is built the first time it is needed and reused after that.
		if (enableCheatsView == null) {
			setupEnableCheatsView();
		} else {
			// closed() turned off the prompt's touches and key events
			View confirmView = enableCheatsView.getSubviews().get(0);
			confirmView.setInteractionEnabled(true);
			Director.getKeyWindow().setSendKeyEvents(confirmView, true);
		}
		
		enableCheatsView.setOpacity(0);
		// The prompt waits out the 0.5 s fade of the scroll view and then fades in over 0.5 s, so
		// the two fades do not overlap.
		enableCheatsView.addAction(new SequenceAction(new WaitAction(.5f),
				new FadeAction(enableCheatsView, .5f, 1),
				new CallFunctionAction(new Runnable() {
					public void run() {
						scrollViewContent.setInteractionEnabled(true);
					}
				})
				));
	}
	
	private void hideEnableCheatMenu() {
		scrollViewContent.setInteractionEnabled(false);
		
		enableCheatsView.setOpacity(1);
		enableCheatsView.addAction(new FadeAction(enableCheatsView, .5f, 0));
		
		// This mirrors showEnableCheatMenu: the prompt fades out while the scroll view waits 0.5 s
		// and then fades back in.
		scrollView.setOpacity(0);
		scrollView.addAction(new SequenceAction(new WaitAction(.5f),
				new FadeAction(scrollView, .5f, 1),
				new CallFunctionAction(new Runnable() {
					public void run() {
						scrollViewContent.setInteractionEnabled(true);
					}
				})
				));
	}
	
	private void setupEnableCheatsView() {
		enableCheatsView = new View();
		
		final StartOverConfirmView confirmView = new StartOverConfirmView("Enable Cheats?");
		confirmView.getPopInAction().finish();
		confirmView.sizeToFit();
		confirmView.setWidth(Director.nominalScreenSize.width);
		confirmView.addClosedListener(new Runnable() {
			
			public void run() {
				// A result of 1 enables cheats, and any other result disables them.
				CheatCodes.setCheatsEnabled((confirmView.getResult() == 1));
				hideEnableCheatMenu();
			}
		});
		
		Label text = new Label();
		text.setText("You will not be able to submit high scores that you get by cheating.");
		text.setWraps(true);
		text.setWidth(Director.nominalScreenSize.width);
		text.setAlignment(AnchorAlignment.HCENTER);
		text.sizeToFit();
		
		// Places the warning text directly under the prompt inside the shared container.
		text.setY(confirmView.getHeight());
		
		enableCheatsView.addSubview(confirmView);
		enableCheatsView.addSubview(text);
		
		enableCheatsView.sizeToFit();
		enableCheatsView.setAnchorPoint(.5f, .5f);
		// The container is centered horizontally and placed a third of the way down this menu.
		// This runs only after construction, so the menu's size is already set by sizeToFit.
		enableCheatsView.setPosition(getWidth() / 2.0f, getHeight() / 3.0f);
		
		addSubview(enableCheatsView);
	}
	
	/**
	 * A logo image that counts touches and opens the cheat prompt on every tenth one, resetting
	 * the count each time.
	 */
	private class ClickableSprite extends ImageView {
		private int clickCount;
		
		public ClickableSprite(String imageName) {
			super(imageName);
			setInteractionEnabled(true);
		}
		
		@Override
		public boolean touchBegan(Touch touch, TouchEvent event) {
			clickCount++;
			
			if (clickCount >= 10) {
				clickCount = 0;
				showEnableCheatMenu();
			}
			
			return true;
		}
	}

	private String getVersionString() {
		// A missing buildversion entry reads as (Dev Build). The build letter is appended with no
		// space, and the version name and a space come before it.
		String buildVersion = Layout.getBuild().getString("buildversion", "(Dev Build)") + MainApplication.getMainApplication().getBuildLetter();

		return "Version " + MainApplication.getMainApplication().getVersionName() + " " + buildVersion;
	}
	
	public void updateBuildInfo() {
		versionLabel.setText(getVersionString());
	}
}
