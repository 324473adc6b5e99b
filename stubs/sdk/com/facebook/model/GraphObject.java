// Stand-in for the Facebook SDK's GraphObject: a JSON object from the graph.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();
}
