/*
 * Static helpers for layout code: they read values from a Dictionary and treat any number in [-1,
 * 1] as a fraction of the nominal screen size or of a given view's size, multiplying it out, while
 * larger values pass through as absolute units. Points from the default layout properties get the
 * same conversion. Other helpers copy between primitive and boxed arrays, build string maps from
 * value/key pairs and round integers. Two nested actions feed animated values into a Y scale or a
 * squish amount.
 */
package com.welronix.wordsplosion.misc;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.BezierAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.interfaces.Scalable;
import com.welronix.ui.view.Label;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Rect;
import com.welronix.util.Size;
import com.welronix.wordsplosion.view.InverseSquishable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Utilities {
	public static void configureLabel(Label label, Dictionary dict) {
		label.setFont(dict.getFont("font"));
		label.setColor(dict.getColor("color", 1,1,1,1));
		label.setScale(dict.getFloat("scale", 1));
	}

	public static void setPositionToInteger(View view){
		// Casts truncate toward zero, so -2.7 becomes -2 and 3.9 becomes 3.
		view.setPosition((int)view.getX(), (int)view.getY());
	}
	
	public static Boolean[] toBooleanArray(boolean[] bools){
		return toBooleanArray(bools, new Boolean[bools.length]);
	}
	
	/**
	 * bigBools must hold at least bools.length entries; each element becomes the shared
	 * Boolean.TRUE or Boolean.FALSE.
	 */
	public static Boolean[] toBooleanArray(boolean[] bools, Boolean[] bigBools){
		for(int i=0;i<bools.length; i++){
			bigBools[i] = (bools[i]) ? Boolean.TRUE : Boolean.FALSE;
		}
		return bigBools;
	}
	
	public static Integer[] toIntegerArray(int[] ints){
		return toIntegerArray(ints, new Integer[ints.length]);
	}
	
	/**
	 * integers must be at least as long as ints, or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Integer[] toIntegerArray(int[] ints, Integer[] integers){
		for(int i=0;i<ints.length;i++){
			integers[i] = ints[i];
		}
		return integers;
	}
	
	public static boolean[] toBoolArray(boolean[] bools, Object[] bigBools){
		// Only the shorter length is copied, so entries of bools beyond bigBools stay unchanged;
		// false is passed as the conversion fallback.
		int max = Math.min(bools.length, bigBools.length);
		for(int i=0;i<max;i++){
			bools[i]= PropertyListFetcher.convertToBoolean(bigBools[i], false); 
		}
		return bools;
	}
	
	public static int[] toIntArray(int[] ints, Object[] integers){
		// Copies only up to the shorter length, with 0 passed as the conversion fallback.
		int max = Math.min(ints.length, integers.length);
		for(int i=0;i<max;i++){
			ints[i]= PropertyListFetcher.convertToInt(integers[i], 0); 
		}
		return ints;
	}
	
	/**
	 * 
	 * @param objectsAndKeys Each value followed by its key: the second object is the key for the first, the fourth for the third,...
	 */
	public static HashMap<String, String> makeHashtableWithObjectsAndKeys(String... objectsAndKeys) {
		// An odd count means a value without its key. For ("a", "k1", "b", "k2") the map is {k1=a,
		// k2=b}; a repeated key keeps its last value.
		if((objectsAndKeys.length & 1) != 0){
			throw new IllegalArgumentException("Must provide a key for each value (got " + objectsAndKeys.length + " objects)");
		}
		HashMap<String, String> table = new HashMap<String, String>(objectsAndKeys.length / 2);
		for(int i=0;i<objectsAndKeys.length; i+=2){
			table.put(objectsAndKeys[i+1], objectsAndKeys[i]);
		}
		return table;
	}
	
	public static int roundToMultiple(int value, int multiple){
		
		// Integer division truncates to the lower multiple, which is raised when the remainder
		// exceeds half the multiple: 18 with 5 gives 15, remainder 3 > 2, so 20; 17 gives 15; ties
		// such as 6 with 4 round down. A multiple of 0 throws ArithmeticException.
		int rval = (value/multiple)*multiple;
		if(((value - rval) > (multiple/2))){
			rval+=multiple;
		}
		return rval;
	}

	public static Point[] loadPointsArray(String vertexArrayLayoutPath) {
		@SuppressWarnings("unchecked")
		List<String> v = (List<String>)Layout.getDefaultProperties().getValueForKeyPath(vertexArrayLayoutPath);
		Point[] points = new Point[v.size()];
		int i=0;
		for(String pointString : v){
			points[i] = PropertyListFetcher.convertToPoint(pointString, 0,0);
			Utilities.convertPointFromPercentage(points[i]);
			i++;
		}
		return points;
	}
	
	public static Point getPoint(Dictionary dict, String key){
		Point p = dict.getPoint(key);
		convertPointFromPercentage(p);
		return p;
	}

	public static Point getPoint(Dictionary dict, String key, Point defaultValue){
		Point p = dict.getPoint(key, defaultValue);
		convertPointFromPercentage(p);
		return p;
	}

	public static float getXValue(Dictionary dict, String key) {
		float value = dict.getFloat(key);
		// Exactly ±1 counts as a fraction, so 1 means the full width, not one unit; with a nominal
		// width of 800, 0.5 gives 400 while 1.5 stays 1.5.
		if(value <=1 && value >= -1){
			value = value * Director.nominalScreenSize.width;
		}
		return value;
	}

	public static int getIntXValue(Dictionary dict, String key) {
		return (int) Utilities.getXValue(dict, key);
	}
	
	public static float getYValue(Dictionary dict, String key) {
		float value = dict.getFloat(key);
		if(value <=1 && value >= -1){
			value = value * Director.nominalScreenSize.height;
		}
		return value;
	}

	public static int getIntYValue(Dictionary dict, String key) {
		return (int) Utilities.getYValue(dict, key);
	}
	
	@SuppressWarnings("unchecked")
	public static List<Point> getListOfPoints(Dictionary dict, String key) {
		List<Object> list = dict.getList(key);
		List<Point> points = new ArrayList<Point>();
		for(Object obj : list){
			// Each entry is parsed with (0, 0) as the fallback and then converted like a single
			// point.
			Point p = PropertyListFetcher.convertToPoint(obj, 0, 0);
			convertPointFromPercentage(p);
			points.add(p);
		}
		return points;
	}
	// Coordinates within [-1, 1] are fractions of the view's size.
	private static void convertPointFromPercentage(View view, Point p) {
		// Each axis is checked on its own, so (0.5, 40) becomes half the view's width with y kept
		// at 40.
		if(p!=null){
			if(p.x <= 1 && p.x>=-1){
				p.x = p.x*view.getWidth();
			}
			if(p.y <= 1 && p.y>=-1){
				p.y = p.y*view.getHeight();
			}
		}
	}
	// Coordinates within [-1, 1] are fractions of the nominal screen size.
	private static void convertPointFromPercentage(Point p) {
		if(p!=null){
			if(p.x <= 1 && p.x>=-1){
				p.x = p.x*Director.nominalScreenSize.width;
			}
			if(p.y <= 1 && p.y>=-1){
				p.y = p.y*Director.nominalScreenSize.height;
			}
		}
	}

	private static void convertSizeFromPercentage(Size size){
		if(size.width <= 1 && size.width>=-1){
			size.width = size.width*Director.nominalScreenSize.width;
		}
		if(size.height <= 1 && size.height>=-1){
			size.height = size.height*Director.nominalScreenSize.height;
		}
	}

	public static Size getSize(Dictionary dict, String key) {
		Size size = dict.getSize(key);
		convertSizeFromPercentage(size);
		return size;
	}

	private static void convertRectFromPercentage(Rect rect){
		if(rect.x <= 1 && rect.x>=-1){
			rect.x = rect.x*Director.nominalScreenSize.width;
		}
		if(rect.y <= 1 && rect.y>=-1){
			rect.y = rect.y*Director.nominalScreenSize.height;
		}
		if(rect.width <= 1 && rect.width>=-1){
			rect.width = rect.width*Director.nominalScreenSize.width;
		}
		if(rect.height <= 1 && rect.height>=-1){
			rect.height = rect.height*Director.nominalScreenSize.height;
		}
	}
	
	public static Rect getRect(Dictionary dict, String key) {
		Rect rect = dict.getRect(key);
		convertRectFromPercentage(rect);
		return rect;
	
	}

	public static int getIntYValue(Dictionary dict, String key,int defaultValue) {
		// The default also goes through the fraction rule, and the final cast truncates: 0.333 of
		// a height of 600 gives 199.8, stored as 199.
		float value = dict.getFloat(key, defaultValue);
		return (value<=1 && value>=-1) ? (int)(value * Director.nominalScreenSize.height) : (int)value;
	}

	public static List<Integer> getListOfXInts(Dictionary dict, String key) {
		List<Object> values = dict.getList(key);
		List<Integer> toReturn = new ArrayList<Integer>();
		for(Object o : values) {
			// 0 is the conversion fallback; it lies in [-1, 1] and stays 0 after scaling.
			float value = PropertyListFetcher.convertToFloat(o, 0.0f);
			if(value <=1 && value >= -1){
				value = value * Director.nominalScreenSize.width;
			}
			toReturn.add((int)value);
		}
		return toReturn;
	}

	public static Point getPoint(View baseView, Dictionary dict, String key) {
		Point p = dict.getPoint(key);
		convertPointFromPercentage(baseView, p);
		return p;
	}

	public static Insets getInsets(View baseView, Dictionary dict, String key) {
		Insets insets = dict.getInsets(key);
		// Top and bottom scale by the view's height, left and right by its width.
		if(insets.top <= 1 && insets.top>=-1) {
			insets.top = insets.top*baseView.getHeight();
		}
		if(insets.bottom <= 1 && insets.bottom>=-1) {
			insets.bottom = insets.bottom*baseView.getHeight();
		}
		if(insets.left <= 1 && insets.left>=-1) {
			insets.left = insets.left*baseView.getWidth();
		}
		if(insets.right <= 1 && insets.right>=-1) {
			insets.right = insets.right*baseView.getWidth();
		}
		return insets;
	}

	public static Rect getRect(View baseView, Dictionary dict, String key) {
		Rect rect = dict.getRect(key);
		convertRectFromPercentage(baseView, rect);
		return rect;
	}
	
	private static void convertRectFromPercentage(View baseView, Rect rect){
		if(rect.x <= 1 && rect.x>=-1){
			rect.x = rect.x*baseView.getWidth();
		}
		if(rect.y <= 1 && rect.y>=-1){
			rect.y = rect.y*baseView.getHeight();
		}
		if(rect.width <= 1 && rect.width>=-1){
			rect.width = rect.width*baseView.getWidth();
		}
		if(rect.height <= 1 && rect.height>=-1){
			rect.height = rect.height*baseView.getHeight();
		}

	}
	/**
	 * Reuses ScaleAction's interpolation but applies only the first interpolated value, and only
	 * to the Y scale.
	 */
	public static class ScaleYAction extends ScaleAction {
		private Scalable scalable;
		public ScaleYAction(Scalable theScalable, float duration, float... scaleValues){
			super(theScalable, duration, scaleValues);
			scalable = theScalable;
		}
		protected void update(float[] values) {
			scalable.setScaleY(values[0]);
		}
		
	}
	
	public static class InverseSquishAction extends BezierAction{
		private InverseSquishable squishable;
		public InverseSquishAction(InverseSquishable item, float duration, float endSquishAmount){
			// The start value is the squish amount read when the action is built, so changes made
			// before it runs are overwritten by the animation.
			super(duration, new float[][]{{item.getSquishAmount(), endSquishAmount}});
			squishable = item;
		}
		
		@Override
		protected void update(float[] values) {
			squishable.setSquishAmount(values[0]);
		}
		
	}

}
