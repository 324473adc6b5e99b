// Stand-in for Amazon GameCircle's AmazonGamesStatus (the stand-in service is always ready, so it names no reason).
package com.amazon.ags.api;

public enum AmazonGamesStatus { }
