// Stand-in for NativeX's RichMediaEvent.
package com.nativex.monetization.enums;

public enum RichMediaEvent { FETCHED, NO_AD, ERROR, EXPIRED, DISMISSED }
