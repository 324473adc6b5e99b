/*
 * Opens a hidden debug console and applies the commands typed into it. When cheats are enabled, a
 * touch in a small corner area pushes CheatScene, and doCheat then takes the entered text.
 * "name=value" or "name:value" text goes to performSet, and plain words go to
 * processSimpleCommand. Most commands change the public static switches or the current Game, then
 * call cheatActivated, which plays a beep and may set the cheated flag. setCheated logs a
 * "Cheated" analytics event each time it is set to true. resetCheatsAndClearCheatedFlag restores
 * the switches.
 */
package com.welronix.wordsplosion.misc;

import com.welronix.system.Preferences;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Director;
import com.welronix.ui.action.Action;
import com.welronix.ui.event.EventHandlerAdapter;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.Scene;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;
import com.welronix.wordsplosion.MainApplication;
import com.welronix.wordsplosion.action.BallisticMoveAction;
import com.welronix.wordsplosion.game.AchievementsManager;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.game.LeaderboardsManager;
import com.welronix.wordsplosion.scene.CheatScene;
import com.welronix.wordsplosion.scene.GameScene;
import com.welronix.wordsplosion.scene.TutorialScene;
import com.welronix.wordsplosion.view.GuessInputView;
import com.welronix.wordsplosion.view.LifeDisplay;

public class CheatCodes extends EventHandlerAdapter
{
    /**
     * These public statics are read directly by game code. 1.0 is the neutral time distortion, and
     * resetCheatsAndClearCheatedFlag puts it back.
     */
    public static float timeDistortionFactor = 1.0f;
    public static boolean validationDisabled = false;
    public static boolean timeBonusDisabled = false;
    public static boolean timerDisabled = false;
    public static boolean timerRunsFast = false;
    public static String nextWord = null;
    /**
     * Marks the session as played with cheats. Writes go through setCheated so that the analytics
     * event is logged, except in the highscore command.
     */
    private static boolean cheated = false;
    /**
     * This flag and cheatsEnabled below are read from shared preferences when the class loads, so
     * values saved by a previous run take effect at once.
     */
    public static boolean customAmazonAchievementNotifications = Preferences.getSharedPreferences().getBoolean("cheat:customAmazonAchievementNotifications");
    private static boolean cheatsEnabled = Preferences.getSharedPreferences().getBoolean("cheatsEnabled");
    
    /**
     * The single instance that is installed as an event handler; the private constructor keeps any
     * other from being made.
     */
    public static final CheatCodes SHARED_INSTANCE = new CheatCodes();

    private CheatCodes()
    {

    }

    @Override
    public boolean touchesBegan(Touch[] touches, TouchEvent event)
    {
        Scene scene = Director.getCurrentScene();
        if (cheatsEnabled)
        {
            int bottomToCheat = 0;
            // In a game scene, the visible ad height is added to the hit area's height, so the
            // corner trigger still fits around the ad.
            if (scene instanceof GameScene)
            {
                GameScene game = (GameScene)scene;
                bottomToCheat = game.getCurrentVisibleAdHeight();
            }
            Point where = touches[0].getPosition();
            int x = (int)where.x;
            int y = (int)where.y;
            // The hit area runs from 0 to 80 in x and from 0 to 80 plus the ad height in y. With a
            // 50-unit ad, a touch at (40,120) opens the console.
            if (x >= 0 && y >= 0 && x <= 80 && y <= 80 + bottomToCheat)
            {
                showCheatConsole();
            }
        }
        // Returns false in every case, even after the console is pushed.
        return false;
    }

    private void showCheatConsole()
    {
        Director.pushScene(new CheatScene());
    }

    /**
     * Tries the assignment form first. If performSet doesn't know the name, the whole string still
     * goes to the simple commands, but it contains '=' or ':' and matches none of them, so the
     * result is false.
     */
    public static boolean doCheat(String s)
    {
        if (parseCommand(s))
        {
            return true;
        }
        else
        {
            return processSimpleCommand(s);
        }
    }

    private static boolean parseCommand(String s)
    {
        // '=' is checked first, so in "a:b=c" the split falls at '=', giving command "a:b" and
        // parameter "c".
        int separator = s.indexOf('=');
        if (separator == -1)
        {
            separator = s.indexOf(':');
        }
        // Requires at least one character before and after the separator. "tdf=2" gives command
        // "tdf" and parameter "2", while "=2" and "tdf=" both return false.
        if (separator > 0 && s.length() > (separator + 1))
        {
            String command = s.substring(0, separator).trim();
            String parameter = s.substring(separator + 1).trim();
            return performSet(command, parameter);
        }
        return false;
    }

    /**
     * Returns true only for a recognised word, compared without regard to case. Most branches use
     * the current game scene or Game.getGame directly.
     */
    private static boolean processSimpleCommand(String s)
    {
        boolean processed = true;
        if (s.equalsIgnoreCase("tell"))
        {
            cheatActivated();
            GameScene scene = MainApplication.getMainApplication().getCurrentGameScene();
            String secret = scene.getGame().getCurrentRound().getSecretWord();
            GuessInputView guessInput = scene.getBottomPanel().getGuessInputView();
            for (int i = 0; i < 5; i++)
            {
                // Copies the secret word's first five characters into the guess slots. The last
                // argument is true only for the fifth letter.
                guessInput.setLetter(i, secret.charAt(i), false, i == 4);
            }
        }
        else if (s.equalsIgnoreCase("hintnow"))
        {
            GameScene scene = MainApplication.getMainApplication().getCurrentGameScene();
            Game g = Game.getGame();
            // Adds the gap between the bonus threshold and the bonus points collected: with 500
            // needed and 320 held, it adds 180, then the bonus bar is redrawn.
            g.addScore(g.getPointsForBonus() - g.getBonusPoints());
            scene.getBottomPanel().getHud().updateBonusBar();
            cheatActivated();
        }
        else if (s.equalsIgnoreCase("gogogo"))
        {
            GameScene scene = MainApplication.getMainApplication().getCurrentGameScene();
            Action startAction = scene.getBottomPanel().getHud().getStartAction(true);
            scene.addAction(startAction);
        }
        else if (s.equalsIgnoreCase("1up"))
        {
            GameScene scene = MainApplication.getMainApplication().getCurrentGameScene();
            Game.getGame().oneUp();
            LifeDisplay view = scene.getLifeDisplay();
            // The life display is not updated by the lives change itself, so its update action is
            // queued after changing the lives here and in "1down" and "megalose".
            view.addAction(view.updateDisplay(true));
            cheatActivated();
        }
        else if (s.equalsIgnoreCase("1down"))
        {
            GameScene scene = MainApplication.getMainApplication().getCurrentGameScene();
            Game.getGame().setLives(Game.getGame().getLives() - 1);
            LifeDisplay view = scene.getLifeDisplay();
            view.addAction(view.updateDisplay(true));
            cheatActivated();
        }
        else if (s.equalsIgnoreCase("lose"))
        {
            GameScene scene = MainApplication.getMainApplication().getCurrentGameScene();
            scene.consumeAllButLastGuess();
            cheatActivated(false); // just tell people that this is cheating,
            // not that they're going to fail
        }
        else if (s.equalsIgnoreCase("megalose"))
        {
            GameScene scene = MainApplication.getMainApplication().getCurrentGameScene();
            Game game = Game.getGame();
            game.setLives(1);
            scene.consumeAllButLastGuess();
            LifeDisplay view = scene.getLifeDisplay();
            view.addAction(view.updateDisplay(true));
            cheatActivated(false); // just tell people that this is cheating,
            // not that they're going to fail
        }
        else if (s.equalsIgnoreCase("lunar"))
        {
            // Sets gravity to half the nominal screen height, so a 480-high screen gives 240.
            // resetCheatsAndClearCheatedFlag does not change it back.
            BallisticMoveAction.GRAVITY = Director.nominalScreenSize.height * 3f / 6f;
            cheatActivated();
        }
        else if (s.equalsIgnoreCase("diequick"))
        {
            // A toggle, so entering "diequick" a second time turns it off.
            timerRunsFast = !timerRunsFast;
            cheatActivated();
        }
        else if (s.equalsIgnoreCase("irate"))
        {
            Preferences prefs = Preferences.getSharedPreferences();
            prefs.set("hideRateMe", false);
            cheatActivated(false);
        }
        else if (s.equalsIgnoreCase("resettutorial"))
        {
            TutorialScene.resetTutorialItemsRead();
            cheatActivated(false);
        }
        else if (s.equalsIgnoreCase("resetamazonachievements"))
        {
            AchievementsManager.resetAchievements();
            cheatActivated(false);
        }
        else
        {
            processed = false;
        }
        return processed;
    }

    private static boolean getBooleanValue(String s)
    {
        return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("on");
    }


    /**
     * Returns true for any recognised name. A NumberFormatException from parsing is caught, and
     * false is returned.
     */
    private static boolean performSet(String command, String parameter)
    {
        try
        {
            if (command.equalsIgnoreCase("timeDistortionFactor") || command.equalsIgnoreCase("tdf"))
            {
                timeDistortionFactor = Float.parseFloat(parameter);
                cheatActivated();
            }
            else if (command.equalsIgnoreCase("showfps"))
            {
                boolean show = getBooleanValue(parameter);
                Director.setShowFPS(show);
                cheatActivated(false);
            }
            else if (command.equalsIgnoreCase("showads"))
            {
                boolean show = getBooleanValue(parameter);
                MainApplication.getMainApplication().cheatToShowAds(show);
                cheatActivated(false);
            }
            else if (command.equalsIgnoreCase("validation"))
            {
                // The value states whether validation is on, so "validation=off" sets
                // validationDisabled to true.
                validationDisabled = !getBooleanValue(parameter);
                cheatActivated();
            }
            else if (command.equalsIgnoreCase("timeBonus"))
            {
                timeBonusDisabled = !getBooleanValue(parameter);
                cheatActivated(false);
            }
            else if (command.equalsIgnoreCase("timer"))
            {
                timerDisabled = !getBooleanValue(parameter);
                // Marks the session as cheated only when the timer is being turned off. Turning it
                // back on just beeps.
                cheatActivated(timerDisabled);
            }
            else if (command.equalsIgnoreCase("highscore"))
            {
                int score = PropertyListFetcher.convertToInt(parameter, 0);
                // Assigns the field directly instead of calling setCheated, so Game.setHighScore
                // sees the flag set, no "Cheated" event is logged, and the earlier value is
                // restored afterwards.
                boolean old = cheated;
                cheated = true;
                Game.setHighScore(score);
                cheated = old;
                LeaderboardsManager.resetBestSubmittedScore(score);
                cheatActivated(false);
            }
            else if (command.equalsIgnoreCase("streaklength"))
            {
                Game.getGame().setStreakLength(PropertyListFetcher.convertToInt(parameter, 0));
                cheatActivated();
            }
            else if (command.equalsIgnoreCase("nextword"))
            {
                // Only a five-character parameter is kept. Anything else clears nextWord, and
                // beeps only if a word was set before.
                if (parameter.length() == 5)
                {
                    nextWord = parameter;
                    cheatActivated();
                }
                else
                {
                    if (nextWord != null)
                    {
                        cheatActivated(false);
                    }
                    nextWord = null;
                }
            }
            else if (command.equalsIgnoreCase("correct"))
            {
                Game.getGame().setCorrectWordCount(PropertyListFetcher.convertToInt(parameter, 0));
                cheatActivated(true);
            }
            else if (command.equalsIgnoreCase("addPoints"))
            {
                Game.getGame().addScore(PropertyListFetcher.convertToInt(parameter, 0));
                MainApplication.getMainApplication().getCurrentGameScene().getBottomPanel().getHud().updateBonusBar();
                cheatActivated(true);
            }
            else if (command.equalsIgnoreCase("difficultyMultiplier"))
            {
                float fv = PropertyListFetcher.convertToFloat(parameter, 1.0f);
                cheatActivated(true);
                // The parse default is 1.0, and zero or negative values are also replaced by 1.
                // The cheat is marked before this check, even for such values.
                if (fv <= 0)
                {
                    fv = 1;
                }
                Game.setDifficultyMultiplier(fv);
            }
            else if (command.equalsIgnoreCase("supplementAmazonAchievementNotifications"))
            {
                // The new value is saved to preferences under the same key the field is loaded
                // from, so it carries over to later runs.
                customAmazonAchievementNotifications = PropertyListFetcher.convertToBoolean(parameter, true);
                Preferences.getSharedPreferences().set("cheat:customAmazonAchievementNotifications", customAmazonAchievementNotifications);
                cheatActivated(false);
            }
            else
            {
                return false;
            }
            return true;
        }
        catch (NumberFormatException e)
        {
            // garbage in, garbage out
            return false;
        }
    }



    public static void cheatActivated()
    {
        cheatActivated(true);
    }

    /**
     * The beep always plays; only a true argument sets the cheated flag, and so logs the "Cheated"
     * event.
     */
    private static void cheatActivated(boolean setCheated)
    {
        if (setCheated)
        {
            setCheated(true);
        }
        SoundEffect cheat = SoundEffect.getSoundEffectNamed("cheatbeep.ogg");
        cheat.play();
    }

    /**
     * Resets every switch that resetCheatsAndClearCheatedFlag lists, plus the cheated flag.
     * Gravity, the FPS display, the difficulty multiplier and the preference-backed flags stay as
     * they are.
     */
    public static void resetCheatsAndClearCheatedFlag()
    {
        timeDistortionFactor = 1.0f;
        validationDisabled = false;
        timeBonusDisabled = false;
        timerDisabled = false;
        timerRunsFast = false;
        nextWord = null;
        setCheated(false);
    }

    public static boolean getCheated()
    {
        return cheated;
    }

    public static void setCheated(boolean cheated)
    {
        // Each call with true logs a new "Cheated" event, even if the flag is already set.
        if (cheated)
            AnalyticsHelper.logAnalyticsEvent("Cheated");
        CheatCodes.cheated = cheated;
    }

    public static void setCheatsEnabled(boolean b)
    {
        // Enabling beeps without marking the session as cheated. The setting is saved, so the
        // corner touch keeps working in later runs.
        if(b)
            cheatActivated(false);
        Preferences.getSharedPreferences().set("cheatsEnabled", b);
        cheatsEnabled=b;
    }
}
