package valvadex.agent.plugin;

/**
 * What a pool plug-in found for one pool; -1 and null stand for unknown.
 */
public class WrDBPoolResult {
	/**
	 * A field the plug-in leaves untouched keeps -1, meaning unknown.
	 */
	public int active = -1;
	public int idle = -1;
	public String name;
}
