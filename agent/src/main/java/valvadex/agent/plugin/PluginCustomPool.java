package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.util.StringUtil;

/**
 * Hands a pool registered under an id that no collector owns to the plug-in class named by
 * plugin_custom_pool_class, loaded from the pool's class loader. The plug-in has
 * <code>public static void process(String id, Object pool, WrDBPoolResult result)</code> and
 * fills the result; without a plug-in the result stays unknown.
 */
public class PluginCustomPool {
	public static void process(String name, Object pool, WrDBPoolResult result) {
		String cls = ConfPool.plugin_custom_pool_class;
		if (StringUtil.isEmpty(cls))
			return;
		try {
			// Looked up from the pool's loader on every call. The parameter type must be the
			// agent's own WrDBPoolResult class, or getMethod finds no match. On any failure the
			// result keeps its unknown values.
			Class.forName(cls, true, pool.getClass().getClassLoader())
					.getMethod("process", String.class, Object.class, WrDBPoolResult.class).invoke(null, name, pool, result);
		} catch (Throwable t) {
			Logger.println("PluginCustomPool", 3600, cls + " " + t);
		}
	}
}
