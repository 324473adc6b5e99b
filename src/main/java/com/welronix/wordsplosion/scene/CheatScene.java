/*
 * Supplies the game-specific half of a cheat entry screen: each entered string is handed to
 * CheatCodes.doCheat, and a fixed list of preset cheat strings is offered as defaults.
 */
package com.welronix.wordsplosion.scene;

import java.util.ArrayList;
import java.util.List;

import com.welronix.wordsplosion.misc.CheatCodes;

public class CheatScene extends com.welronix.ui.scene.CheatScene {
    /**
     * Returns whatever CheatCodes.doCheat reports for the string, with no parsing or checks here.
     */
    protected boolean doCheat(String cheat) {
        return CheatCodes.doCheat(cheat);
    }

    /**
     * Builds the presets in insertion order; entries in name:value form carry their argument
     * inline, such as streaklength:4.
     */
    protected String[] getDefaultCheats() {
        List<String> cheats = new ArrayList<String>();
        cheats.add("lose");
        cheats.add("megalose");
        cheats.add("tell");
        cheats.add("hintnow");
        cheats.add("1up");
        cheats.add("1down");
        cheats.add("showfps:on");
        cheats.add("showads:on");
        cheats.add("validation:off");
        cheats.add("timebonus:off");
        cheats.add("timer:off");
        cheats.add("highscore:0");
        cheats.add("streaklength:4");
        cheats.add("nextword:ninja");
        cheats.add("tdf:0.1");
        cheats.add("diequick");
        cheats.add("resettutorial");
        cheats.add("lunar");
        cheats.add("gogogo");
        cheats.add("irate");
        cheats.add("addpoints:100");
        cheats.add("difficultyMultiplier:1");
        cheats.add("difficultyMultiplier:2");
        cheats.add("resetAmazonAchievements");
        cheats.add("supplementAmazonAchievementNotifications:1");
        return cheats.toArray(new String[cheats.size()]);
    }
}
