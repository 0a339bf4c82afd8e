package valvadex.agent.app;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import valvadex.agent.Logger;

/**
 * Loads an IAppCtx parser class from a jar of the user's.
 */
public class AppCtxParserLoader {
	/**
	 * A new instance of className from the jar, or null when the jar or class cannot be used.
	 */
	public static IAppCtx load(String jar, String className) {
		File file = new File(jar);
		if (!file.canRead()) {
			Logger.red("AppCtxParserLoader: cannot read " + file.getAbsolutePath());
			return null;
		}
		try {
			// The parent is IAppCtx's own loader, so the loaded class sees the same IAppCtx type
			// and the cast below can succeed.
			URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, IAppCtx.class.getClassLoader());
			// true runs the static initializer now. A class that is not an IAppCtx fails the cast
			// and also ends in null.
			Object parser = Class.forName(className, true, loader).newInstance();
			return (IAppCtx) parser;
		} catch (Throwable t) {
			Logger.red("AppCtxParserLoader: cannot load " + className + " from " + file.getAbsolutePath() + " " + t);
			return null;
		}
	}
}
