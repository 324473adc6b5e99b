/*
 * Cannot be instantiated because its constructor is private, and offers only a static
 * initialisation hook, currently empty.
 */
package com.welronix.ui.objects;

/**
 * 3D models. The game draws no models, so there is nothing to set up yet; ConcreteApplication calls
 * initStatics with the other engine classes at start-up.
 */
public class Model {
	private Model() {
	}

	/** Sets up the class-wide state; models keep none so far. */
	public static void initStatics() {
	}
}
