// Stand-in for Amazon GameCircle's UpdateProgressResponse.
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.RequestResponse;

public interface UpdateProgressResponse extends RequestResponse { }
