// Stand-in for PlayHaven's PlayHavenView.
package com.playhaven.android.view;

public class PlayHavenView {
	public enum DismissType { }
}
