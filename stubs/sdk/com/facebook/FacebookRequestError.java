// Stand-in for the Facebook SDK's FacebookRequestError (the stand-in's requests do not fail).
package com.facebook;

public class FacebookRequestError { }
