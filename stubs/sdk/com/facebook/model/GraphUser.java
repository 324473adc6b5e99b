// Stand-in for the Facebook SDK's GraphUser (birthday as "MM/dd/yyyy").
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();
	String getName();
	String getFirstName();
	String getLastName();
	String getBirthday();
}
