/*
 * Places two front cloud images side by side and positions and crops them per screen mode. The
 * constructor aligns their bottom edges, puts the right one against the right screen edge, and
 * reads each mode's Y and crop height from the layout. setCropMode, getYForMode and getHiddenY map
 * mode numbers to those values. Callers get actions that move the whole view between modes, and a
 * part action that pushes the clouds apart and slowly brings them back.
 */
package com.welronix.wordsplosion.view;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Dictionary;
import com.welronix.util.Point;
import com.welronix.wordsplosion.misc.Utilities;

// Modes: 0 gameplay, 1 game over, 2 paused, 3 main menu, 4 loading, 5 info
public class CloudView extends View {
	/**
	 * Read at class load so the static getHiddenY can return them without an instance.
	 */
	private static int hiddenYGameOver;
	private static int hiddenYGameplay;
	private static int hiddenYMenu;
	private ImageView leftCloud;
	private ImageView rightCloud;
	private Action partAction;
	private int rightCloudXOffset;
	private int rightYOffset;
	private int gameplayY;
	private int pausedY;
	private int gameOverY;
	private int loadingY;
	private int mainMenuY;
	private int infoY;
	private Point partOffset;
	private int gameplayCropHeight;
	private int gamePausedCropHeight;
	private int gameOverCropHeight;
	private int mainMenuCropHeight;
	private int infoCropHeight;
	private int leftYOffset;
	
	static 
	{
		Dictionary layoutDict = Layout.getDefaultProperties().getChildDictionary("GameScene.CloudView", false);
		hiddenYGameOver = Utilities.getIntYValue(layoutDict, "hiddenYGameOver");
		hiddenYGameplay = Utilities.getIntYValue(layoutDict, "hiddenYGameplay");
		hiddenYMenu = Utilities.getIntYValue(layoutDict, "hiddenYMenu");
	}
	
	public CloudView() 
	{
		setInteractionEnabled(false);
		Dictionary layoutDict = Layout.getDefaultProperties().getChildDictionary("GameScene.CloudView", false);
		leftCloud = new ImageView("clouds_front_left.ctx");
		rightCloud = new ImageView("clouds_front_right.ctx");
		addSubview(leftCloud);
		addSubview(rightCloud);
		
		rightCloudXOffset = Utilities.getIntXValue(layoutDict, "rightCloudXOffset");
		// Right edge of the right cloud sits at the screen's right edge, shifted by
		// rightCloudXOffset.
		rightCloud.setX(Director.nominalScreenSize.width - rightCloud.getWidth() + rightCloudXOffset);
		
		// Only the shorter cloud gets a Y offset, which lines up both bottoms; with equal heights
		// both offsets stay 0.
		if (leftCloud.getHeight() > rightCloud.getHeight())
		{
			rightYOffset = (int) (leftCloud.getHeight() - rightCloud.getHeight());
			rightCloud.setY(rightYOffset);
		}
		else if (rightCloud.getHeight() > leftCloud.getHeight())
		{
			leftYOffset = (int) (rightCloud.getHeight() - leftCloud.getHeight());
			leftCloud.setY(leftYOffset);
		}
    	sizeToFit();
    	setPosition(Utilities.getPoint(layoutDict, "pos"));
    	
    	// The gameplay Y is the layout position just applied; pausedY falls back to it when the
    	// layout has no pausedY.
    	gameplayY = (int) getY();
    	pausedY = Utilities.getIntYValue(layoutDict, "pausedY", gameplayY);
    	gameOverY = Utilities.getIntYValue(layoutDict, "gameOverY");
    	loadingY = Utilities.getIntYValue(layoutDict, "loadingY");
    	mainMenuY = Utilities.getIntYValue(layoutDict, "mainMenuY");
    	infoY = Utilities.getIntYValue(layoutDict, "infoY");
    	partOffset = Utilities.getPoint(layoutDict, "partOffset");
    	gameplayCropHeight = Utilities.getIntYValue(layoutDict, "gameplayCropHeight");
    	gamePausedCropHeight = Utilities.getIntYValue(layoutDict, "gamePausedCropHeight");
    	gameOverCropHeight = Utilities.getIntYValue(layoutDict, "gameOverCropHeight");
    	mainMenuCropHeight = Utilities.getIntYValue(layoutDict, "mainMenuCropHeight");
    	infoCropHeight = Utilities.getIntYValue(layoutDict, "infoCropHeight");
	}
	
	public Action getPartAction()
	{
		if (partAction == null)
		{
			// Computed as in the constructor, so the right cloud returns to exactly its resting X.
			int rightCloudX = (int) (Director.nominalScreenSize.width - rightCloud.getWidth() + rightCloudXOffset);
			
			// The clouds part over 4 frames at 24 per second and return over 52; with partOffset
			// (30, 10) the left cloud goes to x -30 with y raised by 10, then back to 0 and
			// leftYOffset.
			SequenceAction leftSequence = new SequenceAction(
					new MoveAction(leftCloud, 
							4 / 24f, 
							new float[][] { {0, -partOffset.x}, { leftYOffset, partOffset.y + leftYOffset } }, 
							BezierActionOffsetType.ABSOLUTE),
					new MoveAction(leftCloud, 
							52 / 24f, 
							new float[][] { {-partOffset.x, 0}, { partOffset.y + leftYOffset, leftYOffset } }, 
							BezierActionOffsetType.ABSOLUTE)
				);
			
			SequenceAction rightSequence = new SequenceAction(
					new MoveAction(rightCloud, 
							4 / 24f, 
							new float[][] { {rightCloudX, rightCloudX + partOffset.x}, { rightYOffset, partOffset.y + rightYOffset } }, 
							BezierActionOffsetType.ABSOLUTE), 
					new MoveAction(rightCloud, 
							52 / 24f, 
							new float[][] { {rightCloudX + partOffset.x, rightCloudX}, { partOffset.y + rightYOffset, rightYOffset } }, 
							BezierActionOffsetType.ABSOLUTE)
				);
			
			partAction = new CompositeAction(leftSequence, rightSequence);
			
		}
		// Running actions are removed and the cached action rewound, so each part starts again
		// from the rest positions.
		removeAllActions();
		partAction.rewind();
		return partAction;
	}
	
	public void setCropMode(int mode)
	{
		int height;
		switch (mode)
		{
		
		case 1:
			height = gameOverCropHeight;
			break;
		case 2:
			height = gamePausedCropHeight;
			break;
		case 3:
		case 4:
			height = mainMenuCropHeight;
			break;
		case 5:
			height = infoCropHeight;
			break;
		default:
			height = gameplayCropHeight;
			break;
		}
		// The third inset is the cloud height minus the mode height, e.g. 200 minus 150 gives 50;
		// modes 3 and 4 share the main menu height and unknown modes use gameplay's.
		leftCloud.setEdgeInsets(0.0f, 0.0f, leftCloud.getHeight() - height, 0.0f);
		rightCloud.setEdgeInsets(0.0f, 0.0f, rightCloud.getHeight() - height, 0.0f);
	}
	
	public Action getGameOverDropAction()
	{
		return getMoveAction(0, 1);
	}
	
	public Action getMoveAction(int sourceMode, int destMode)
	{
		int startY = getYForMode(sourceMode);
		int endY = getYForMode(destMode);
		// x stays 0; the repeated control point makes the move start slowly when Y grows and end
		// slowly when Y shrinks.
		return 
			startY < endY ? 
					new MoveAction(this, 0.3f, new float[][] { {0, 0, 0}, {startY, startY, endY}}, BezierActionOffsetType.ABSOLUTE)
					: new MoveAction(this, 0.3f, new float[][] { {0, 0, 0}, {startY, endY, endY}}, BezierActionOffsetType.ABSOLUTE);
	}
	
	private int getYForMode(int mode) {
		int y;
		switch (mode)
		{
		case 0:
			y = gameplayY;
			break;
		case 2:
			y = pausedY;
			break;
		case 1:
			y = gameOverY;
			break;
		case 4:
			y = loadingY;
			break;
		case 3:
			y = mainMenuY;
			break;
		case 5:
			y = infoY;
			break;
		default:
			// Unknown modes keep the view's current Y, so a move to or from one stays in place.
			y = (int) getY();
			break;
		}
		return y;
	}
	
	public void setPositionFromMode(int mode)
	{
		setY(getYForMode(mode));
	}
	
	public static int getHiddenY(int mode)
	{
		int y;
		switch (mode)
		{
		// Only modes 1 and 3 have their own hidden Y; all other values, 2, 4 and 5 included, use
		// the gameplay one.
		default:
			y = hiddenYGameplay;
			break;
		case 1:
			y = hiddenYGameOver;
			break;
		case 3:
			y = hiddenYMenu;
			break;
		}
		return y;
	}

}
