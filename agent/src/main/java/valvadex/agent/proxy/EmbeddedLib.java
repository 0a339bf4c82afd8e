package valvadex.agent.proxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.Configure;
import valvadex.agent.Logger;

/**
 * A library carried in the agent jar as nested jars under one folder (lib3, lib5). They are
 * copied to a temporary folder and loaded by a class loader of their own whose parent is the
 * bootstrap loader, so the library stays off the application's class path.
 */
class EmbeddedLib {
	/**
	 * The loader of the folder's jars, or null when the folder or the probe class is missing.
	 */
	static ClassLoader load(String dir, String jar, String probeClass) {
		try {
			// Looked up through the system class loader, so the agent jar must be on its class
			// path.
			if (ClassLoader.getSystemResource(dir + "/" + jar) == null)
				return null;
			List<URL> urls = new ArrayList<URL>();
			// createTempFile reserves a unique name. The file is then deleted and recreated as a
			// directory of that name.
			File tmp = File.createTempFile("valvadex-" + dir, "");
			tmp.delete();
			tmp.mkdirs();
			// deleteOnExit runs in reverse order of registration, so the directory, registered
			// first, is removed after its files.
			tmp.deleteOnExit();
			JarFile jf = new JarFile(Configure.agentJar());
			try {
				for (Enumeration<JarEntry> en = jf.entries(); en.hasMoreElements();) {
					JarEntry e = en.nextElement();
					if (e.isDirectory() || !e.getName().startsWith(dir + "/"))
						continue;
					// The entry "lib5/oshi-core.jar" is written as oshi-core.jar inside tmp.
					File f = new File(tmp, e.getName().substring(dir.length() + 1));
					f.deleteOnExit();
					copy(jf.getInputStream(e), f);
					// Non-jar entries are copied but stay off the class path.
					if (f.getName().endsWith(".jar"))
						urls.add(f.toURI().toURL());
				}
			} finally {
				jf.close();
			}
			// A null parent means the bootstrap loader, so neither application nor agent classes
			// are visible to the library.
			ClassLoader loader = new URLClassLoader(urls.toArray(new URL[urls.size()]), null);
			// With initialize false, this checks that the class is present without running its
			// static initializer. A missing class throws, and the loader is dropped.
			Class.forName(probeClass, false, loader);
			return loader;
		} catch (Throwable t) {
			Logger.println("EmbeddedLib", dir + " not loaded " + t);
			return null;
		}
	}

	private static void copy(InputStream in, File f) throws Exception {
		OutputStream out = new FileOutputStream(f);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} finally {
			out.close();
			in.close();
		}
	}
}
