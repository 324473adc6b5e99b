// Stand-in for Amazon GameCircle's SubmitScoreResponse.
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.RequestResponse;

public interface SubmitScoreResponse extends RequestResponse { }
