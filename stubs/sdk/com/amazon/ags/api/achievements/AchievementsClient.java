// Stand-in for Amazon GameCircle's AchievementsClient.
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.constants.IconSize;

/**
 * Lacks the real client's achievements overlay call.
 */
public interface AchievementsClient {
	AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percentComplete);
	AGResponseHandle<LoadIconResponse> loadIcon(String achievementId, IconSize size, boolean unlocked);
	AGResponseHandle<GetAchievementResponse> getAchievement(String achievementId);
}
