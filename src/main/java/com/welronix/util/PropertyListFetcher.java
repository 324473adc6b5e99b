/*
 * Lenient converters from loosely typed property-list values to primitives, strings, dates,
 * dictionaries and geometry objects, each falling back to the caller's default. Scalar conversions
 * go through toNumber, which accepts numbers, booleans and numeric strings. The geometry
 * converters copy an object of the target type, read a map through Dictionary.wrap and field, or
 * else pull numbers from a string or list with numbers, which enforces how many there may be.
 * Localized strings parse an embedded dictionary and pick an entry by the current language.
 */
package com.welronix.util;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.welronix.system.StringFetcher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts property-list values to the types callers want; each returns def when the value is
 * null or cannot be converted.
 *
 * Numbers: any Number, a Boolean (1/0) or a numeric String. Booleans: a Boolean, a Number
 * (non-zero is true) or a String ("true"/"yes"/"y"/"t" or a non-zero number; "false"/"no"/"n"/"f"
 * or zero). Strings: a CharSequence, or a Number/Boolean as its toString(). Dates: a Date or an
 * ISO 8601 string "yyyy-MM-dd'T'HH:mm:ss'Z'".
 *
 * Geometry (each call returns a new object) is read from:
 * a String holding exactly the needed numbers, e.g. Point "{x, y}", Size "{w, h}",
 * Rect "{{x, y}, {w, h}}", Insets "{top, left, bottom, right}", RGBAColor "{r, g, b, a}" or
 * "{r, g, b}" (alpha 1), components 0..1;
 * a List of that many numbers (same order);
 * a dictionary with keys x/y (Point), w/h or width/height (Size), x/y plus w/h or width/height
 * (Rect), top/left/bottom/right (Insets; absent = 0), r/g/b/a (RGBAColor; a absent = 1);
 * or an object of the type itself (copied).
 */
public class PropertyListFetcher {
	/**
	 * Matches signed decimals with an optional fraction and exponent, such as -3, 2., .5 and 1e-3;
	 * braces and commas around them are skipped.
	 */
	private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

	public static boolean convertToBoolean(Object v, boolean def) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		if (v instanceof CharSequence) {
			// Trimmed and lower-cased with Locale.US, so " YES " matches and the result does not
			// depend on the device locale.
			String s = v.toString().trim().toLowerCase(Locale.US);
			if (s.equals("true") || s.equals("yes") || s.equals("y") || s.equals("t")) {
				return true;
			}
			if (s.equals("false") || s.equals("no") || s.equals("n") || s.equals("f")) {
				return false;
			}
			// Any other text is tried as a number: "0.0" gives false, "2" gives true, and "maybe"
			// falls through to def.
			Double d = parseNumber(s);
			if (d != null) {
				return d != 0;
			}
		}
		return def;
	}

	/** The number v holds, or null. */
	private static Number toNumber(Object v) {
		if (v instanceof Number) {
			return (Number) v;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? 1 : 0;
		}
		if (v instanceof CharSequence) {
			String s = v.toString().trim();
			try {
				// Whole numbers are tried as Long first, so a large integer such as
				// 9007199254740993 keeps full precision; text such as "1.5" or "1e3" goes through
				// Double instead.
				return Long.valueOf(s);
			} catch (NumberFormatException e) {
				return parseNumber(s);
			}
		}
		return null;
	}

	private static Double parseNumber(String s) {
		try {
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static int convertToInt(Object v, int def) {
		Number n = toNumber(v);
		return n != null ? n.intValue() : def;
	}

	public static long convertToLong(Object v, long def) {
		Number n = toNumber(v);
		return n != null ? n.longValue() : def;
	}

	public static float convertToFloat(Object v, float def) {
		Number n = toNumber(v);
		return n != null ? n.floatValue() : def;
	}

	public static double convertToDouble(Object v, double def) {
		Number n = toNumber(v);
		return n != null ? n.doubleValue() : def;
	}

	public static String convertToString(Object v, String def) {
		// Only these types become text; a Date, List or Map gives def rather than its toString.
		if (v instanceof CharSequence || v instanceof Number || v instanceof Boolean) {
			return v.toString();
		}
		return def;
	}

	public static Date convertToDate(Object v, Date def) {
		if (v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof CharSequence) {
			// A new formatter is built for each call because SimpleDateFormat is not thread safe;
			// UTC is set because the pattern treats Z as a literal character.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				// DateFormat.parse may stop before the end of the text, so anything after the Z is
				// ignored.
				return format.parse(v.toString().trim());
			} catch (ParseException e) {
				return def;
			}
		}
		return def;
	}

	/** A Dictionary as is, or any other Map wrapped (not copied). */
	public static Dictionary convertToDictionary(Object v, Dictionary def) {
		return v instanceof Map ? Dictionary.wrap((Map<?, ?>) v) : def;
	}

	/**
	 * The numbers of a geometry value: from a String (all numbers in it) or a List of numbers.
	 * Null unless there are between min and max of them; the array has exactly as many.
	 */
	private static float[] numbers(Object v, int min, int max) {
		// Sized for max, so a value with too many numbers can be caught while scanning; the result
		// is then copied down to count.
		float[] result = new float[max];
		int count = 0;
		if (v instanceof CharSequence) {
			Matcher m = NUMBER.matcher((CharSequence) v);
			while (m.find()) {
				// A number beyond max makes the whole value invalid; for example, "{1, 2, 3}"
				// fails as a Size.
				if (count == max) {
					return null;
				}
				result[count++] = Float.parseFloat(m.group());
			}
		} else if (v instanceof List) {
			List<?> list = (List<?>) v;
			if (list.size() > max) {
				return null;
			}
			for (Object o : list) {
				Number n = toNumber(o);
				// One non-numeric element rejects the whole list.
				if (n == null) {
					return null;
				}
				result[count++] = n.floatValue();
			}
		} else {
			return null;
		}
		// Too few numbers, including an empty string or list, also give null.
		if (count < min) {
			return null;
		}
		float[] exact = new float[count];
		System.arraycopy(result, 0, exact, 0, count);
		return exact;
	}

	/** The first of the keys present in d as a float, or null when none is a number. */
	private static Float field(Dictionary d, String... keys) {
		// Keys are tried in order, so "w" wins over "width" when both hold numbers, and a
		// non-numeric "w" falls back to "width".
		for (String key : keys) {
			Number n = toNumber(d.get(key));
			if (n != null) {
				return n.floatValue();
			}
		}
		return null;
	}

	/** A rect's string or list gives its origin: Keyboard reads its corner keys' "rect" entries as points. */
	public static Point convertToPoint(Object v, Point def) {
		if (v instanceof Point) {
			return new Point((Point) v);
		}
		if (v instanceof Map) {
			Dictionary d = Dictionary.wrap((Map<?, ?>) v);
			Float x = field(d, "x"), y = field(d, "y");
			return x != null && y != null ? new Point(x, y) : def;
		}
		// Two to four numbers are allowed, so "{{10, 20}, {30, 40}}" gives Point(10, 20) from its
		// first two numbers.
		float[] n = numbers(v, 2, 4);
		return n != null ? new Point(n[0], n[1]) : def;
	}

	public static Point convertToPoint(Object v, float defX, float defY) {
		// Passing null as the default makes a failed conversion detectable; the point is then
		// built from defX and defY.
		Point p = convertToPoint(v, null);
		return p != null ? p : new Point(defX, defY);
	}

	public static Size convertToSize(Object v, Size def) {
		if (v instanceof Size) {
			return new Size((Size) v);
		}
		if (v instanceof Map) {
			Dictionary d = Dictionary.wrap((Map<?, ?>) v);
			Float w = field(d, "w", "width"), h = field(d, "h", "height");
			return w != null && h != null ? new Size(w, h) : def;
		}
		float[] n = numbers(v, 2, 2);
		return n != null ? new Size(n[0], n[1]) : def;
	}

	public static Rect convertToRect(Object v, Rect def) {
		if (v instanceof Rect) {
			Rect r = (Rect) v;
			return new Rect(r.x, r.y, r.width, r.height);
		}
		if (v instanceof Map) {
			Dictionary d = Dictionary.wrap((Map<?, ?>) v);
			Float x = field(d, "x"), y = field(d, "y"), w = field(d, "w", "width"), h = field(d, "h", "height");
			return x != null && y != null && w != null && h != null ? new Rect(x, y, w, h) : def;
		}
		// The number pattern skips nested braces, so "{{1, 2}, {3, 4}}" and "{1, 2, 3, 4}" read
		// the same.
		float[] n = numbers(v, 4, 4);
		return n != null ? new Rect(n[0], n[1], n[2], n[3]) : def;
	}

	public static Insets convertToInsets(Object v, Insets def) {
		if (v instanceof Insets) {
			Insets i = (Insets) v;
			return new Insets(i.top, i.left, i.bottom, i.right);
		}
		if (v instanceof Map) {
			Dictionary d = Dictionary.wrap((Map<?, ?>) v);
			// A map always gives Insets here, never def, even when it has none of the four keys.
			return new Insets(d.getFloat("top"), d.getFloat("left"), d.getFloat("bottom"), d.getFloat("right"));
		}
		float[] n = numbers(v, 4, 4);
		return n != null ? new Insets(n[0], n[1], n[2], n[3]) : def;
	}

	public static RGBAColor convertToColor(Object v, RGBAColor def) {
		if (v instanceof RGBAColor) {
			RGBAColor c = (RGBAColor) v;
			return new RGBAColor(c.r, c.g, c.b, c.a);
		}
		if (v instanceof Map) {
			Dictionary d = Dictionary.wrap((Map<?, ?>) v);
			Float r = field(d, "r"), g = field(d, "g"), b = field(d, "b");
			// r, g and b must all be numbers or def is returned; only alpha may be missing.
			return r != null && g != null && b != null ? new RGBAColor(r, g, b, d.getFloat("a", 1)) : def;
		}
		float[] n = numbers(v, 3, 4);
		if (n == null) {
			return def;
		}
		// Three numbers mean an opaque colour: "{1, 0, 0}" gives red with a = 1.
		return new RGBAColor(n[0], n[1], n[2], n.length == 3 ? 1 : n[3]);
	}

	public static String convertToLocalizedString(Object v) {
		return convertToLocalizedString(v, null);
	}

	/**
	 * A string in several languages. The server sends either a plain string (used as is) or an
	 * ASCII or XML property-list dictionary keyed by language code, e.g.
	 * {@code { en = "Hello"; de = "Hallo"; }}. The entry for StringFetcher.getLanguage() is
	 * chosen, then the one for its part before '_' or '-', then "en", then the plain string.
	 * def when v is not a string.
	 */
	public static String convertToLocalizedString(Object v, String def) {
		String s = convertToString(v, null);
		if (s == null) {
			return def;
		}
		String trimmed = s.trim();
		// Only text that looks like an ASCII dictionary or XML is parsed; anything else is
		// returned untrimmed, exactly as given.
		if (!trimmed.startsWith("{") && !trimmed.startsWith("<")) {
			return s;
		}
		NSObject parsed;
		try {
			parsed = PropertyListParser.parse(trimmed.getBytes("UTF-8"));
		} catch (Exception e) {
			// Text that starts with a brace or angle bracket but does not parse is returned as is.
			return s;
		}
		if (!(parsed instanceof NSDictionary)) {
			return s;
		}
		NSDictionary byLanguage = (NSDictionary) parsed;
		String language = StringFetcher.getLanguage();
		// For "pt_BR" the candidates are "pt_BR", "pt" and "en"; with a null language only "en" is
		// tried.
		String[] choices = { language, language == null ? null : language.split("[_-]")[0], "en" };
		for (String choice : choices) {
			if (choice != null && byLanguage.get(choice) != null) {
				return byLanguage.get(choice).toJavaObject().toString();
			}
		}
		return s;
	}
}
