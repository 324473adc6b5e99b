/*
 * Loads layout groups from a property-list resource and keeps one group active, exposing its
 * properties, resources and combined file and metadata maps. A static initializer reads the build
 * plist first and then builds the default layout, so each loaded group can receive the build
 * dictionary. Selection passes every group's groupinfo through a LayoutSelector and activates the
 * best candidate. Activation also resets the shared DEFAULT_IMAGE_SCALE and rebuilds the combined
 * maps. The static getters all read from the default layout.
 */
package com.welronix.system.layout;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.ResourceLoader;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Size;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

public class Layout {
	/**
	 * Shared by every Layout: each activation of a different group overwrites it with that group's
	 * imageScale, so it follows the most recent activation.
	 */
	public static float DEFAULT_IMAGE_SCALE = 1;
	private static Dictionary buildInfo;
	private static Layout defaultLayout;
	
	static {
		// Loaded before the default layout below because the Layout(String) constructor adds
		// buildInfo to each group only when it is already set.
		InputStream in = ResourceLoader.getInstance().loadLocalResource("/build.plist");
		try {
			buildInfo = (Dictionary) new PropertyList(in).getRootObject();
		} catch (Exception e) {
			// On failure buildInfo stays null, so getBuild returns null and getBuildName returns
			// its fallback.
			Log.tagE("Layout", "Illegal or missing build file.  No build information will be available.", e);
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException exception) {
			}
		}
		
		try {
			defaultLayout = new Layout();
		} catch (Exception e) {
			Log.tagE("Layout", "Illegal or missing layout file.  No build information will be available.", e);
			// Fallback of a single empty group, made active so the static getters still have a
			// Layout object to read from.
			defaultLayout = new Layout(new Dictionary[] { new Dictionary() });
		}
	}
	protected Layout() throws IOException
	{
		// Resolves to "/layout.plist" when no application instance exists, otherwise to "/" plus
		// the application's layout name plus ".plist".
		this("/" + (ConcreteApplication.getConcreteApplication() == null ? "layout" : ConcreteApplication.getConcreteApplication().getLayoutName()) + ".plist");
	}
	
	protected Layout(Dictionary[] groups) {
		this.groups = groups;
		if (this.groups.length > 0)
			setActiveLayoutDictionary(this.groups[0]);
	}
	
	public Layout(String filePath) throws IOException
	{
		InputStream in = ResourceLoader.getInstance().loadLocalResource(filePath);
		try {
			Dictionary dict = (Dictionary) new PropertyList(in).getRootObject();
			// Expects a dictionary root whose "groups" entry is a list of dictionaries; the casts
			// throw on any other shape.
			List list = dict.getList("groups");
			
			if (groups == null)
				groups = new Dictionary[list.size()];
			groups = (Dictionary[]) list.toArray(groups);
		}
		finally {
			in.close();
		}
		// Groups get no "build" entry when the build file failed to load.
		if (buildInfo != null) {
			for (int i = 0; i < groups.length; i++) {
				groups[i].putDictionary("build", buildInfo);
			}
		}

		if (groups.length > 0)
			setActiveLayoutDictionary(groups[0]);
	}
	
	private Dictionary wrappedDictionary;
	private Dictionary properties;
	private Dictionary resources;
	private Dictionary universalFileMap;
	private Dictionary universalMetadataMap;
	private Dictionary[] groups;
	
	public interface LayoutSelector {
		public Object validateLayout(Dictionary groupInfo);
		public boolean layoutBetterThanLayout(Object foundLayout1, Object foundLayout2);
	}
	
	/**
	 * Activates the group whose designed w by h is closest to the screen, among groups whose
	 * minimum size (minW/minH, defaulting to w/h) fits on it. It fills the optional out-parameters
	 * and returns false when no group fits or the chosen group has no groupinfo size.
	 */
	public boolean selectLayoutForScreenSize(final Size screenSize, Size outSelectedLayoutSize, Size outDefaultLayoutSize)
	{
		// How far a candidate layout's designed size is from the screen size; smaller is better.
		class LayoutInfo {
			float error;
			
			LayoutInfo(int w, int h, Size screenSize) {
				// Error is the sum of the width and height differences: an 800x600 group on an
				// 800x480 screen scores 0 + 120 = 120.
				error = Math.abs(w - screenSize.width) + Math.abs(h - screenSize.height);
			}
		}
		
		boolean layoutSelected = selectLayout(new LayoutSelector() {
			
			public boolean layoutBetterThanLayout(Object foundLayout1,
					Object foundLayout2) {
				LayoutInfo info1 = (LayoutInfo) foundLayout1;
				LayoutInfo info2 = (LayoutInfo) foundLayout2;
				// The strict comparison keeps the earlier group when two groups are equally close.
				return info1.error < info2.error;
			}
			
			public Object validateLayout(Dictionary groupInfo) {
				int w = groupInfo.getInt("w");
				int h = groupInfo.getInt("h");
				int minW = groupInfo.getInt("minW", w);
				int minH = groupInfo.getInt("minH", h);
				
				// Example: on an 800x480 screen, a group with w=1024, h=768 and no minW is
				// rejected because its minimum width defaults to 1024.
				if (minW <= screenSize.width && minH <= screenSize.height) {
					return new LayoutInfo(w, h, screenSize);
				}
				return null;
			}
		});
		
		if (layoutSelected) {
			Size groupInfoSize = wrappedDictionary.getSize("groupinfo");
			if (groupInfoSize != null) {
				if (outDefaultLayoutSize != null)
					outDefaultLayoutSize.set(groupInfoSize);
				if (outSelectedLayoutSize != null) {
					Dictionary groupInfo = wrappedDictionary.getDictionary("groupinfo");
					if (groupInfo.getBoolean("fitToScreen")) {
						outSelectedLayoutSize.set(screenSize);
					}
					else {
						int maxSupportedLayoutW = groupInfo.getInt("maxW");
						int maxSupportedLayoutH = groupInfo.getInt("maxH");
						// Raising the maximum to at least the designed size keeps it from going
						// below that size. Example: designed 800x600, maxW=1024, maxH=768 on an
						// 800x480 screen gives min(800,1024) by min(480,768), so the selected size
						// is 800x480.
						maxSupportedLayoutW = Math.max(maxSupportedLayoutW, (int) groupInfoSize.width);
						maxSupportedLayoutH = Math.max(maxSupportedLayoutH, (int) groupInfoSize.height);
						outSelectedLayoutSize.set(Math.min(screenSize.width, maxSupportedLayoutW), Math.min(screenSize.height, maxSupportedLayoutH));
					}
				}
			}
			else {
				// The chosen group stays active even though false is returned.
				layoutSelected = false;
			}
		}
		
		return layoutSelected;
	}
	
	public boolean selectLayout(LayoutSelector layoutSelector)
	{
		boolean layoutSelected = true;
		Dictionary bestDict = findBestLayout(layoutSelector);
		if (bestDict != null) {
			Log.tagD("Layout", "Selected layout: %s", bestDict.getDictionary("groupinfo").getString("name"));
			setActiveLayoutDictionary(bestDict);			
		}
		else {
			layoutSelected = false;
		}
		return layoutSelected;
	}
	
	/**
	 * Validates every group first, then keeps the earliest non-null candidate unless a later one
	 * is reported better. It returns null when there are no groups or every candidate is null.
	 */
	private Dictionary findBestLayout(LayoutSelector layoutSelector)
	{
		Object[] foundLayouts = new Object[groups.length];
		
		for (int i = 0; i < groups.length; i++) {
			foundLayouts[i] = layoutSelector.validateLayout(groups[i].getDictionary("groupinfo", true));
		}

		int bestIndex = -1;
		for (int i = 0; i < foundLayouts.length; i++) {
			if (foundLayouts[i] != null) {
				if (bestIndex == -1) {
					bestIndex = i;
				}
				else if (layoutSelector.layoutBetterThanLayout(foundLayouts[i], foundLayouts[bestIndex])) {
					bestIndex = i;
				}
			}
		}
		
		return bestIndex >= 0 ? groups[bestIndex] : null;
	}
	
	public Dictionary[] getAvailableLayouts() {
		return groups;
	}
	
	public void setActiveLayoutDictionary(Dictionary dict) {
		// Activating the group that is already active (the same object) does nothing, so the maps
		// are not rebuilt.
		if (dict != wrappedDictionary) {
			wrappedDictionary = dict;
			properties = wrappedDictionary.getDictionary("properties", true);
			resources = wrappedDictionary.getDictionary("resources", true);
			
			DEFAULT_IMAGE_SCALE = PropertyListFetcher.convertToFloat(wrappedDictionary.getValueForKeyPath("groupinfo.imageScale"), 1);
			// A non-positive imageScale is treated as 1.
			if (DEFAULT_IMAGE_SCALE <= 0) {
				DEFAULT_IMAGE_SCALE = 1;
			}
			buildUniversalMaps();
		}
	}
	/**
	 * The first pass adds up the sizes of every resource's filemap and metadatamap to presize the
	 * combined dictionaries. The second pass copies each map's entries into them.
	 */
	private void buildUniversalMaps() {
		Iterator iterator = resources.keySet().iterator();
		int fileMapCount = 0;
		int metadataMapCount = 0;
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			Dictionary resource = resources.getDictionary(key, false);
			Dictionary fileMap = resource.getDictionary("filemap");
			Dictionary metadataMap = resource.getDictionary("metadatamap");
			
			fileMapCount += fileMap.size();
			metadataMapCount += metadataMap.size();
		}
		
		universalFileMap = new Dictionary(fileMapCount);
		universalMetadataMap = new Dictionary(metadataMapCount);
		
		iterator = resources.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			Dictionary resource = resources.getDictionary(key);
			
			Dictionary fileMap = resource.getDictionary("filemap", false);
			Dictionary metadataMap = resource.getDictionary("metadatamap", false);
			
			if (fileMap != null) {
				universalFileMap.putAll(fileMap);
			}
			if (metadataMap != null) {
				universalMetadataMap.putAll(metadataMap);
			}
		}
	}
	
	public static Layout getDefaultLayout() {
		return defaultLayout;
	}
	
	public static Dictionary getDefaultProperties() {
		return defaultLayout.properties;
	}
	
	public static Dictionary getDefaultResources() {
		return defaultLayout.resources;
	}
	
	public static Dictionary getUniversalFileMap() {
		return defaultLayout.universalFileMap;
	}
	
	public static Dictionary getUniversalMetadataMap() {
		return defaultLayout.universalMetadataMap;
	}
	
	public static Dictionary getBuild() {
		return buildInfo;
	}

	public static String getBuildName(String defaultBuildName) {
		if (buildInfo == null)
			return defaultBuildName;
		// Interned, so equal build names come back as the same String instance.
		return buildInfo.getString("buildname", defaultBuildName).intern();
	}
}
