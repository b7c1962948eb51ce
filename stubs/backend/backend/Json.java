/*
 * Builds JSON text from maps, collections, object arrays and scalars, and parses JSON text back
 * into maps, lists, strings, longs, doubles, booleans or null. write recurses through nested
 * values into one StringBuilder; map keys pass through String.valueOf, and any other object is
 * quoted via toString. parse walks the text with a one-element position array that value, skip and
 * expect all advance, then rejects any text left over.
 */
package backend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON text for the replies (Map, Collection, Object[], String, Number, Boolean, null) and a reader for JSON bodies. */
public final class Json {
	private Json() {
	}

	/** An object from key, value, key, value... in that order. */
	public static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			m.put(String.valueOf(kv[i]), kv[i + 1]);
		return m;
	}

	public static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				string(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof Collection || v instanceof Object[]) {
			sb.append('[');
			boolean first = true;
			for (Object o : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : (Collection<?>) v) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else {
			string(sb, v.toString());
		}
	}

	private static void string(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}

	/** Map, List, String, Long, Double, Boolean or null; throws IllegalArgumentException on bad text. */
	public static Object parse(String text) {
		int[] at = { 0 };
		Object v = value(text, at);
		skip(text, at);
		if (at[0] != text.length())
			throw new IllegalArgumentException("JSON: extra text at " + at[0]);
		return v;
	}

	private static void skip(String s, int[] at) {
		while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0])))
			at[0]++;
	}

	private static Object value(String s, int[] at) {
		skip(s, at);
		if (at[0] >= s.length())
			throw new IllegalArgumentException("JSON: unexpected end");
		char c = s.charAt(at[0]);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			at[0]++;
			skip(s, at);
			if (s.charAt(at[0]) == '}') {
				at[0]++;
				return m;
			}
			while (true) {
				skip(s, at);
				String key = (String) value(s, at);
				skip(s, at);
				expect(s, at, ':');
				m.put(key, value(s, at));
				skip(s, at);
				if (s.charAt(at[0]++) == '}')
					return m;
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			at[0]++;
			skip(s, at);
			if (s.charAt(at[0]) == ']') {
				at[0]++;
				return l;
			}
			while (true) {
				l.add(value(s, at));
				skip(s, at);
				if (s.charAt(at[0]++) == ']')
					return l;
			}
		}
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			at[0]++;
			while (s.charAt(at[0]) != '"') {
				char d = s.charAt(at[0]++);
				if (d == '\\') {
					char e = s.charAt(at[0]++);
					switch (e) {
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					case 't': sb.append('\t'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u': sb.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16)); at[0] += 4; break;
					default: sb.append(e);
					}
				} else {
					sb.append(d);
				}
			}
			at[0]++;
			return sb.toString();
		}
		for (String word : new String[] { "true", "false", "null" }) {
			if (s.startsWith(word, at[0])) {
				at[0] += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = at[0];
		while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) > -1)
			at[0]++;
		String num = s.substring(start, at[0]);
		if (num.isEmpty())
			throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
		return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
	}

	private static void expect(String s, int[] at, char c) {
		if (s.charAt(at[0]++) != c)
			throw new IllegalArgumentException("JSON: '" + c + "' expected at " + (at[0] - 1));
	}
}
