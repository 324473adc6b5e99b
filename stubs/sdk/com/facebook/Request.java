// Stand-in for the Facebook SDK's Request: a local graph that answers on the main thread with what was sent
// (a request's parameters; "me" for the user of a /me request).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Runnable answer;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
		// Session, graphPath and method are ignored: the answer echoes the parameters instead of
		// calling the Graph API.
		answer = () -> callback.onCompleted(new Response(new GraphData(parameters)));
	}

	private Request(Runnable answer) { this.answer = answer; }

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		Bundle me = new Bundle();
		me.putString("id", "me");
		GraphData user = new GraphData(me);
		return new Request(() -> callback.onCompleted(user, new Response(user)));
	}

	/**
	 * Returns the boolean from post; the real SDK returns a RequestAsyncTask.
	 */
	public Object executeAsync() { return new Handler(Looper.getMainLooper()).post(answer); }
}

/** A graph object holding a bundle's values. */
class GraphData implements GraphUser {
	private final JSONObject json = new JSONObject();

	GraphData(Bundle values) {
		for (String key : values.keySet()) {
			try {
				json.put(key, values.get(key));
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	public JSONObject getInnerJSONObject() { return json; }
	public String getId() { return json.optString("id", null); }
	public String getName() { return json.optString("name", null); }
	public String getFirstName() { return json.optString("first_name", null); }
	public String getLastName() { return json.optString("last_name", null); }
	public String getBirthday() { return json.optString("birthday", null); }
}
