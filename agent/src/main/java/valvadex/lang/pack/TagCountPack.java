/*
 * A pack of one category whose tags and fields are MapValues written as nested JSON objects;
 * WatchLogManager sends log lines this way.
 */
package valvadex.lang.pack;

import valvadex.lang.value.MapValue;

public class TagCountPack extends AbstractPack {
	public String category;
	public MapValue tags = new MapValue();
	public MapValue fields = new MapValue();

	public void putTag(String key, String value) {
		tags.put(key, value);
	}

	public void put(String key, Object value) {
		fields.put(key, value);
	}
}
