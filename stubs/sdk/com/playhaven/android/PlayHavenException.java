// Stand-in for PlayHaven's PlayHavenException.
package com.playhaven.android;

public class PlayHavenException extends Exception { }
