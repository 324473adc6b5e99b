// Stand-in for the legacy AdMob SDK's AdRequest (the stand-in serves the same ad whatever the targeting).
package com.google.ads;

import android.location.Location;

import java.util.Date;
import java.util.Set;

public class AdRequest {
	public enum Gender { MALE, FEMALE }
	public enum ErrorCode { }

	public AdRequest setGender(Gender gender) { return this; }
	public AdRequest setBirthday(Date birthday) { return this; }
	public AdRequest setKeywords(Set<String> keywords) { return this; }
	public AdRequest setLocation(Location location) { return this; }
}
