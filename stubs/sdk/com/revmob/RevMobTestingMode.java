// Stand-in for the RevMob SDK's RevMobTestingMode.
package com.revmob;

public enum RevMobTestingMode { WITH_ADS }
