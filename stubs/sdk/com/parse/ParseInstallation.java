// Stand-in for the Parse SDK's ParseInstallation.
package com.parse;

public class ParseInstallation extends ParseObject {
	private static final ParseInstallation current = new ParseInstallation();

	public static ParseInstallation getCurrentInstallation() { return current; }
}
