package backend;

import java.util.ArrayList;
import java.util.List;

/** The countries, their cities and the cities' zones that members pick from; ids are unique across all three. */
public final class Places {
	private Places() {
	}

	/** id, parent id ("" for a country), name; a country's fourth value is its payment zone. */
	private static final String[][] ROWS = {
		{ "1", "", "Taiwan", "1" },
		{ "101", "1", "Taipei City" }, { "10101", "101", "Da'an" }, { "10102", "101", "Xinyi" }, { "10103", "101", "Zhongshan" },
		{ "102", "1", "New Taipei City" }, { "10201", "102", "Banqiao" }, { "10202", "102", "Xinzhuang" },
		{ "103", "1", "Taichung City" }, { "10301", "103", "West District" }, { "10302", "103", "Beitun" },
		{ "104", "1", "Kaohsiung City" }, { "10401", "104", "Lingya" }, { "10402", "104", "Zuoying" },
		{ "2", "", "Hong Kong", "4" },
		{ "201", "2", "Hong Kong Island" }, { "20101", "201", "Central" }, { "20102", "201", "Wan Chai" },
		{ "202", "2", "Kowloon" }, { "20201", "202", "Mong Kok" }, { "20202", "202", "Tsim Sha Tsui" },
		{ "3", "", "Malaysia", "3" },
		{ "301", "3", "Kuala Lumpur" }, { "30101", "301", "Bukit Bintang" }, { "30102", "301", "Cheras" },
		{ "302", "3", "Penang" }, { "30201", "302", "George Town" }, { "30202", "302", "Bayan Lepas" },
		{ "4", "", "Japan", "2" },
		{ "401", "4", "Tokyo" }, { "40101", "401", "Shibuya" }, { "40102", "401", "Shinjuku" },
		{ "402", "4", "Osaka" }, { "40201", "402", "Kita" }, { "40202", "402", "Chuo" },
	};

	private static String[] row(String id) {
		for (String[] r : ROWS) {
			if (r[0].equals(id))
				return r;
		}
		return null;
	}

	/** The places directly under parent ("" for the countries), each as {id, name}. */
	public static List<String[]> children(String parent) {
		List<String[]> l = new ArrayList<String[]>();
		for (String[] r : ROWS) {
			if (r[1].equals(parent))
				l.add(new String[] { r[0], r[2] });
		}
		return l;
	}

	public static boolean exists(String id) {
		return row(id) != null;
	}

	public static String name(String id) {
		String[] r = row(id);
		return r == null ? "" : r[2];
	}

	/** The country a place lies in (a country is its own), or "". */
	public static String country(String id) {
		String[] r = row(id);
		while (r != null && r[1].length() > 0)
			r = row(r[1]);
		return r == null ? "" : r[0];
	}

	/** The payment zone of the place's country: 1 Taiwan, 4 Hong Kong, others abroad. */
	public static String payZone(String id) {
		String[] r = row(country(id));
		return r == null ? "1" : r[3];
	}
}
