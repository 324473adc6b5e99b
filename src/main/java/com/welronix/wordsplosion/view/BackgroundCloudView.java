/*
 * Draws the back cloud layer at a layout position and supplies a flash effect. The flash attaches
 * a glow image, makes it fully opaque, fades it to zero and detaches it. The action is built once
 * and rewound on each request, so every caller receives the same instance.
 */
package com.welronix.wordsplosion.view;

import com.welronix.system.layout.Layout;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.view.ImageView;
import com.welronix.wordsplosion.misc.Utilities;

public class BackgroundCloudView extends View
{
	private Action flashAction;
	private ImageView normalClouds;
	private ImageView flashClouds;
	
	public BackgroundCloudView()
	{
		setInteractionEnabled(false);
		normalClouds = new ImageView("clouds_back.ctx");
		flashClouds = new ImageView("clouds_back_glow.ctx");
		addSubview(normalClouds);
		sizeToFit();
		setPosition(Utilities.getPoint(Layout.getDefaultProperties().getChildDictionary("GameScene.BackgroundClouds", false), "pos"));
	}

	public Action getFlashAction()
	{
		if (flashAction == null)
		{
			flashAction = new SequenceAction(
					new CallFunctionAction(new Runnable() {
						public void run() {
							// The parent check stops a flash restarted before the last one
							// detached the glow from adding it a second time.
							if (flashClouds.getParentNode() == null) {
								addSubview(flashClouds);
							}
							flashClouds.setOpacity(1.0f);
						}}
					),
					new FadeAction(flashClouds, 1.0f, 0.0f), 
					new CommonAction.RemoveFromParentAction(flashClouds)
				);
		}
		flashAction.rewind();
		return flashAction;
	}
}
