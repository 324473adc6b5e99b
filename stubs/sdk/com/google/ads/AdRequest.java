// Stand-in for the legacy AdMob SDK's AdRequest (the stand-in serves the same ad whatever the targeting; it keeps
// each request's location for tests).
package com.google.ads;

import android.location.Location;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdRequest {
	public enum Gender { MALE, FEMALE }
	public enum ErrorCode { }

	/** The requests made, oldest first. */
	public static final List<AdRequest> made = new CopyOnWriteArrayList<AdRequest>();
	public volatile Location location;

	public AdRequest() { made.add(this); }

	public AdRequest setGender(Gender gender) { return this; }
	public AdRequest setBirthday(Date birthday) { return this; }
	public AdRequest setKeywords(Set<String> keywords) { return this; }
	public AdRequest setLocation(Location location) { this.location = location; return this; }
}
