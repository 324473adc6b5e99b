// Stand-in for AdColony's AdColonyAd.
package com.jirbo.adcolony;

public class AdColonyAd {
	boolean shown;

	public boolean shown() { return shown; }
	public boolean notShown() { return !shown; }
}
