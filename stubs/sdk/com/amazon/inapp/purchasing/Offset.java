// Stand-in for Amazon In-App Purchasing's Offset: a position in the user's purchase history (here a count of receipts).
package com.amazon.inapp.purchasing;

public class Offset {
	public static final Offset BEGINNING = new Offset("0");
	private final String position;

	private Offset(String position) { this.position = position; }
	public static Offset fromString(String position) { return new Offset(position); }
	@Override public String toString() { return position; }
}
