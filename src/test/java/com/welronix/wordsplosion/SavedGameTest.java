/*
 * Plays one game across two child JVMs in turn, each running Main with the test's folder as
 * start.files and driven by text commands on its stdin. Launch owns one process: a daemon thread
 * queues its output lines, and dump and until read them up to the usage line that the unknown
 * command "?" draws. The patterns pull the revealed letter, the guess and the score out of the
 * dumped views. The first process must quit before the second starts, because its files reach the
 * folder only at quit.
 */
package com.welronix.wordsplosion;

import static org.junit.Assert.*;

import com.welronix.host.Main;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * A game in progress is kept across the menu and across starts. The app ends its process when its activity is
 * destroyed, so each start is the start command (Main) in a process of its own, played through its commands; the
 * device's files are kept between the two in a folder of the test's.
 */
public class SavedGameTest {
	/** The start command with its stdin and stdout. */
	private static class Launch {
		final Process process;
		final PrintStream in;
		final BlockingQueue<String> out = new LinkedBlockingQueue<String>();

		Launch(File files) throws Exception {
			// The child runs on the same Java, classpath and native library path as the test, so
			// it finds Main and the app. Stderr is merged into stdout, so error output also lands
			// in the queue and can show up inside a dump.
			process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
					System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
					"-Drobolectric.usePreinstrumentedJars=false", "-Dstart.files=" + files, Main.class.getName())
					.redirectErrorStream(true).start();
			in = new PrintStream(process.getOutputStream(), true, "UTF-8");
			// A separate reader keeps the pipe drained while the test waits. A read error becomes
			// one more queued line, and because the thread is a daemon it never holds the test JVM
			// open.
			Thread reader = new Thread(() -> {
				try {
					BufferedReader lines = new BufferedReader(
							new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
					for (String line; (line = lines.readLine()) != null;) {
						out.add(line);
					}
				} catch (Exception e) {
					out.add(e.toString());
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		/** Runs the commands, then a dump; the dump's lines (ended by the answer to an empty command). */
		String dump(String... commands) throws Exception {
			for (String command : commands) {
				in.println(command);
			}
			in.println("dump");
			// "?" is no command, so the child prints its usage line, which starts with "? tap" and
			// ends the read. A malformed command among those given would print the same line and
			// cut the dump short.
			in.println("?");
			StringBuilder dump = new StringBuilder();
			// After 120 silent seconds poll gives null, startsWith then throws, and the test
			// fails.
			for (String line; !(line = out.poll(120, TimeUnit.SECONDS)).startsWith("? tap");) {
				dump.append(line).append('\n');
			}
			return dump.toString();
		}

		/** Runs the commands and a dump until the dump has the pattern (at most five times); the last dump. */
		String until(String regex, String... commands) throws Exception {
			String dump = dump(commands);
			// The commands are sent again on each try, so a tap repeats until the screen changes.
			// After five dumps the last one is returned anyway, and find() reports the miss.
			for (int i = 1; i < 5 && !Pattern.compile(regex).matcher(dump).find(); i++) {
				dump = dump(commands);
			}
			return dump;
		}

		void quit() throws Exception {
			in.println("quit");
			assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		}
	}

	/** The on-screen keyboard's key centre for the letter, as README gives them. */
	private static String tap(char letter) {
		String[] rows = { "qwertyuiop", "asdfghjkl", "zxcvbnm" };
		for (int row = 0; row < 3; row++) {
			int i = rows[row].indexOf(letter);
			if (i >= 0) {
				// For example, 'a' (row 1, index 0) gives tap 68 872, and 'm' (row 2, index 6)
				// gives tap 445 966. Each row sits 29 pixels further right and 94 pixels lower
				// than the one above.
				return "tap " + (39 + 29 * row + 58 * i) + " " + (778 + 94 * row);
			}
		}
		throw new AssertionError(letter);
	}

	private static String find(String regex, String dump) {
		Matcher match = Pattern.compile(regex).matcher(dump);
		// The failure message carries the whole dump. Every pattern passed here must have a group
		// 1, which is why RESUME is wrapped in parentheses below.
		assertTrue(regex + " in\n" + dump, match.find());
		return match.group(1);
	}

	/**
	 * What the dumps show: the revealed first letter, the last guess, the score (the score display's second label;
	 * the first is the high score's), the menu's Resume.
	 */
	private static final String LETTER = "MainWordDisplay.*\n.*\n.*\n *AtlasSprite .* sprite=(\\w)",
			GUESS = "FloatingGuessView.*\n *Label [^\"]*\"(\\w{5})\"", SCORE = "ScoreDisplay.*\n *Label .*\n *Label [^\"]*\"(\\d+)\"",
			RESUME = "btn_resume_normal";

	@Test
	public void aGameIsResumedFromTheMenuAndOnTheNextStart() throws Exception {
		File files = Files.createTempDirectory("device-files").toFile();
		// Only a free name is kept. With no folder there, the first start copies in no files and
		// begins fresh, and its quit creates the folder.
		files.delete();
		Launch first = new Launch(files);
		// Play; a dictionary word after the revealed first letter, submitted.
		first.dump("wait 3");
		char letter = find(LETTER, first.until(LETTER, "tap 300 420", "wait 5")).charAt(0);
		// A word that is never a secret one (those come from words.txt), so the guess is a wrong one.
		String words = new String(Files.readAllBytes(Paths.get("src/main/assets/words/dictionary.txt")), StandardCharsets.US_ASCII);
		String secrets = new String(Files.readAllBytes(Paths.get("src/main/assets/words/words.txt")), StandardCharsets.US_ASCII);
		String word = null;
		// The dictionary is read as five-letter words packed without separators and checked at
		// offsets 0, 5, 10 and so on. If no word fits, charAt runs past the end and throws.
		for (int i = 0; word == null; i += 5) {
			if (words.charAt(i) == letter && !secrets.contains(words.substring(i, i + 5))) {
				word = words.substring(i, i + 5);
			}
		}
		// No dump follows this command, so no output is read here; the taps below queue behind it.
		first.in.println("wait 4"); // the count-down to the round's start
		for (char c : word.substring(1).toCharArray()) {
			first.in.println(tap(c));
		}
		String dump = first.dump("tap 530 573", "wait 4");
		assertEquals(word, find(GUESS, dump));
		String score = find(SCORE, dump);

		// Paused (the menu key; a first-time pop-up takes the first press), Menu, then Resume on the menu: the guess
		// and the score are still there.
		find("(btn_menu_small_normal)", first.until("btn_menu_small_normal", "key menu", "wait 2"));
		find("(" + RESUME + ")", first.until(RESUME, "tap 300 265", "wait 2"));
		dump = first.dump("tap 300 400", "wait 6");
		assertEquals(word, find(GUESS, dump));
		assertEquals(score, find(SCORE, dump));
		// The app goes to the background (it saves the game) and the launcher ends.
		first.in.println("pause");
		first.quit();

		// The next start offers Resume, which brings the game back.
		Launch second = new Launch(files);
		find("(" + RESUME + ")", second.until(RESUME, "wait 2"));
		dump = second.dump("tap 300 400", "wait 6");
		assertEquals(word, find(GUESS, dump));
		assertEquals(score, find(SCORE, dump));
		second.quit();
	}
}
