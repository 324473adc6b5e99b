/*
 * Builds string-to-string parameter maps for analytics events and hands them to
 * Analytics.logEvent. A caller picks the values it wants as an EnumSet of AnalyticsParameter, and
 * each chosen constant puts one entry into the map. Values come from the game in progress, from
 * Game's all-time and session totals, or from TutorialScene. Any current-game value becomes "-1"
 * when there is no game in progress.
 */
package com.welronix.wordsplosion.misc;

import com.welronix.system.analytics.Analytics;
import com.welronix.util.MathUtilities;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.scene.TutorialScene;

import java.util.EnumSet;
import java.util.HashMap;

public class AnalyticsHelper
{
    /**
     * Lets each constant in the set add its own entry, in enum declaration order, since that is
     * how an EnumSet iterates. Each constant writes a different key, so no value overwrites
     * another. An empty set yields an empty map, not null.
     */
    public static HashMap<String, String> getStandardParametersDictionary(EnumSet<AnalyticsParameter> parameters)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        for (AnalyticsParameter p : parameters)
        {
            p.addParameter(params);
        }
        return params;
    }

    public static void logAnalyticsEvent(String eventName, HashMap<String, String> params)
    {
        Analytics.logEvent(eventName, params);
    }

    public static void logAnalyticsEvent(String eventName, EnumSet<AnalyticsParameter> parameters)
    {
        // Builds the map first, so the event is logged with every selected parameter already
        // filled in.
        logAnalyticsEvent(eventName, getStandardParametersDictionary(parameters));
    }

    public static void logAnalyticsEvent(String eventName)
    {
        // The cast to HashMap picks the map overload; a bare null would also match the EnumSet
        // overload and the call would not compile. Null here means the event is logged with no
        // parameters.
        logAnalyticsEvent(eventName, (HashMap<String, String>)null);
    }

    /**
     * Each constant overrides addParameter with its own key and value source, so a new parameter
     * needs only a new constant with its own body.
     */
    public static enum AnalyticsParameter
    {
        CURRENT_GAME_TIME()
        {
            @Override
            void addParameter(HashMap<String, String> params)
            {
                Game currentGame = getCurrentGame();
                // The total game time is cast to int before rounding, so the fraction is cut off:
                // 12.9 becomes 12.
                params.put("time", currentGame == null ? "-1" : String.valueOf(MathUtilities.roundDynamic((int)currentGame.getTotalGameTime())));
            }
        },
        CURRENT_GAME_ROUNDS()
        {
            @Override
            void addParameter(HashMap<String, String> params)
            {
                Game currentGame = getCurrentGame();
                params.put("rounds", currentGame == null ? "-1" : String.valueOf(MathUtilities.roundDynamic(currentGame.getCurrentRoundNumber())));
            }
        },
        CURRENT_GAME_WORDS_CORRECT()
        {
            @Override
            void addParameter(HashMap<String, String> params)
            {
                Game currentGame = getCurrentGame();
                params.put("correct", currentGame == null ? "-1" : String.valueOf(MathUtilities.roundDynamic(currentGame.getCorrectWordCount())));
            }
        },
        CURRENT_GAME_HINTS_USED()
        {
            @Override
            void addParameter(HashMap<String, String> params)
            {
                Game currentGame = getCurrentGame();
                params.put("hints", currentGame == null ? "-1" : String.valueOf(MathUtilities.roundDynamic(currentGame.getHintUsedCount())));
            }
        },
        CURRENT_GAME_LONGEST_STREAK()
        {
            @Override
            void addParameter(HashMap<String, String> params)
            {
                Game currentGame = getCurrentGame();
                params.put("longestStreak", currentGame == null ? "-1" : String.valueOf(MathUtilities.roundDynamic(currentGame.getLongestStreak())));
            }
        },
        CURRENT_GAME_SCORE()
        {
            @Override
            void addParameter(HashMap<String, String> params)
            {
                Game currentGame = getCurrentGame();
                params.put("score", currentGame == null ? "-1" : String.valueOf(MathUtilities.roundDynamic(currentGame.getScore())));
            }
        },
        CURRENT_GAME_LIVES()
        {
            @Override
            void addParameter(HashMap<String, String> params)
            {
                Game currentGame = getCurrentGame();
                params.put("lives", currentGame == null ? "-1" : String.valueOf(MathUtilities.roundDynamic(currentGame.getLives())));
            }
        },
        /**
         * The all-time, session and help-item constants read static counters and do not call
         * getCurrentGame, so they always give a number, even with no game in progress.
         */
        ALL_TIME_GAMES_STARTED()
        {
            @Override
            void addParameter(HashMap<String, String> params)
            {
                params.put("totalGamesStarted", String.valueOf(MathUtilities.roundDynamic(Game.getTotalNewGames())));
            }
        },
        ALL_TIME_WORDS_CORRECT()
        {
            @Override
            void addParameter(HashMap<String, String> params)
            {
                params.put("totalWordsCorrect", String.valueOf(MathUtilities.roundDynamic(Game.getTotalCorrect())));
            }
        },
        ALL_TIME_WORDS_INCORRECT()
        {
            @Override
            void addParameter(HashMap<String, String> params)
            {
                params.put("totalWordsIncorrect", String.valueOf(MathUtilities.roundDynamic(Game.getTotalIncorrect())));
            }
        },
        SESSION_GAMES_STARTED()
        {
            @Override
            void addParameter(HashMap<String, String> params)
            {
                params.put("gamesStarted", String.valueOf(MathUtilities.roundDynamic(Game.getSessionNewGames())));
            }
        },
        SESSION_WORDS_CORRECT()
        {
            @Override
            void addParameter(HashMap<String, String> params)
            {
                params.put("wordsCorrect", String.valueOf(MathUtilities.roundDynamic(Game.getSessionCorrect())));
            }
        },
        SESSION_WORDS_INCORRECT()
        {
            @Override
            void addParameter(HashMap<String, String> params)
            {
                params.put("wordsIncorrect", String.valueOf(MathUtilities.roundDynamic(Game.getSessionIncorrect())));
            }
        },
        HELP_ITEMS_VIEWED()
        {
            @Override
            void addParameter(HashMap<String, String> params)
            {
                params.put("totalHelpViewed", String.valueOf(MathUtilities.roundDynamic(TutorialScene.getTutorialItemsViewed())));
            }
        };

        /**
         * Package-private, so only this file's code can fill a map through it; outside callers
         * pass a parameter set instead.
         */
        abstract void addParameter(HashMap<String,String> params);

        /**
         * Holds exactly the seven CURRENT_GAME_ constants, one set to pass when logging the state
         * of the current game.
         */
        public static final EnumSet<AnalyticsParameter> STANDARD_GAME_PARAMETERS = EnumSet.of(CURRENT_GAME_HINTS_USED, CURRENT_GAME_LIVES, CURRENT_GAME_LONGEST_STREAK, CURRENT_GAME_ROUNDS, CURRENT_GAME_SCORE, CURRENT_GAME_TIME, CURRENT_GAME_WORDS_CORRECT);

        private static Game getCurrentGame()
        {
            Game currentGame = Game.getGame();
            // A game that has ended or is still pristine counts as absent, so all seven
            // current-game keys then report "-1" rather than a finished or untouched game's
            // numbers.
            if (currentGame == null || currentGame.isGameOver() || currentGame.isPristine())
            {
                currentGame = null;
            }
            return currentGame;
        }
    }
}
