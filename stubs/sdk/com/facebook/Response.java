// Stand-in for the Facebook SDK's Response: a graph request's answer.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final GraphObject graphObject;

	Response(GraphObject graphObject) { this.graphObject = graphObject; }
	public GraphObject getGraphObject() { return graphObject; }
	/**
	 * Always null here; the real one reports failed requests.
	 */
	public FacebookRequestError getError() { return null; }
}
