/*
 * Acts as a static front for a game-services integration: setHandler installs one handler, and
 * getServicesAvailable and showUI forward to it. The handler reports availability changes and UI
 * appearance through a Notifier that passes them to every registered listener. Each Notifier
 * remembers the handler it was created for, so reports from a replaced handler are dropped.
 */
package com.welronix.wordsplosion.game;

import java.util.ArrayList;
import java.util.Collection;

public class GameServicesManager {
	private static GameServicesHandler handler;
	private static Collection<GameServicesListener> listeners = new ArrayList<GameServicesListener>();

	public interface GameServicesHandler {
		public boolean getServicesAvailable();
		public void setNotifier(GameServicesNotifier notifier);
		public void showUI();
	}

	public interface GameServicesNotifier {
		public void noteAvailabilityChanged(boolean available);
		public void noteUiAppeared();
	}

	public interface GameServicesListener {
		public void availabilityChanged(boolean availble);
		public void uiAppeared();
	}

	/**
	 * Needs setHandler first; with no handler installed this throws NullPointerException.
	 */
	public static boolean getServicesAvailable() {
		return handler.getServicesAvailable();
	}

	public static void setHandler(GameServicesHandler newHandler) {
		handler = newHandler;
		handler.setNotifier(new Notifier(handler));
	}

	public static void showUI() {
		handler.showUI();
	}

	public static void addServicesListener(GameServicesListener l) {
		listeners.add(l);
	}

	public static void removeServicesListener(GameServicesListener l) {
		listeners.remove(l);
	}

	private static class Notifier implements GameServicesNotifier {
		private GameServicesHandler myHandler;

		public Notifier(GameServicesHandler handler) {
			myHandler = handler;
		}

		public void noteAvailabilityChanged(boolean available) {
			if (myHandler != handler) {
				return;
			}

			for (GameServicesListener l : listeners) {
				l.availabilityChanged(available);
			}
		}

		public void noteUiAppeared() {
			if (myHandler != handler) {
				return;
			}

			for (GameServicesListener l : listeners) {
				l.uiAppeared();
			}
		}
	}
}
