package mobilepay.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * US states and the cities offered for each, read once from us_cities.txt beside this class. Each
 * line of the file is "State: City, City, ...".
 */
public class CityLookup {

	private static Map<String, CityLookup> states;

	public final String[] cities;

	private CityLookup(String[] cities) {
		this.cities = cities;
	}

	/**
	 * The state named exactly as getStates gives it, or null for an unknown name.
	 */
	public static CityLookup lookup(String state) {
		return load().get(state);
	}

	public static String[] getStates() {
		return load().keySet().toArray(new String[0]);
	}

	/**
	 * Synchronized so that several first callers read the file only once. Every later call returns
	 * the same map.
	 */
	private static synchronized Map<String, CityLookup> load() {
		if (states == null) {
			states = new LinkedHashMap<String, CityLookup>();
			InputStream stream = CityLookup.class.getResourceAsStream("us_cities.txt");
			if (stream == null) {
				Logger.warn("City list not found");
				// A missing file leaves an empty map cached, and the file is not looked for again.
				return states;
			}
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					int colon = line.indexOf(':');
					// Lines with no colon, or with nothing before it, are skipped.
					if (colon <= 0) {
						continue;
					}
					String state = line.substring(0, colon).trim();
					List<String> cities = new ArrayList<String>();
					for (String city : line.substring(colon + 1).split(",")) {
						if (city.trim().length() > 0) {
							cities.add(city.trim());
						}
					}
					// If a state appears twice, the later line's cities replace the earlier ones,
					// but the state keeps its first place in the LinkedHashMap order.
					states.put(state, new CityLookup(cities.toArray(new String[0])));
				}
			} catch (IOException e) {
				// After a read error, the states read so far stay in the cached map.
				Logger.error("Reading the city list failed", e);
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		return states;
	}
}
