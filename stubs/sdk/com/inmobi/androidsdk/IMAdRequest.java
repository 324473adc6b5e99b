// Stand-in for InMobi's IMAdRequest (the stand-in serves the same ad whatever the targeting).
package com.inmobi.androidsdk;

import android.location.Location;

import java.util.Calendar;

public class IMAdRequest {
	public enum GenderType { MALE, FEMALE }
	public enum EducationType { Edu_None, Edu_HighSchool, Edu_SomeCollege }
	public enum ErrorCode { INVALID_APP_ID }

	public void setGender(GenderType gender) { }
	public void setDateOfBirth(Calendar dateOfBirth) { }
	public void setEducation(EducationType education) { }
	public void setInterests(String interests) { }
	public void setCurrentLocation(Location location) { }
}
