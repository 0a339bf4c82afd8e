package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import valvadex.agent.conf.ConfActiveStack;
import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfTrace;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * The agent's settings, read from valvadex.conf (java properties). Every public field is a key of
 * the same name, here and in the static fields of the conf classes; a key missing from the file
 * leaves the field at its default. The file is read again when it changes, and ConfObserver runs
 * after each reading.
 */
public class Configure extends Thread {
	private static Configure instance;

	/**
	 * instance is set before reload because reload reads the conf classes, whose static blocks
	 * call getInstance again. That nested call, on the same thread, gets this instance back
	 * instead of making a second one.
	 */
	public static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			instance.reload();
			instance.setDaemon(true);
			instance.setName("valvadex-configure");
			instance.start();
		}
		return instance;
	}

	/**
	 * Classes whose public static fields are set from the same file.
	 */
	private static final Class<?>[] CONF_CLASSES = { ConfActiveStack.class, ConfActiveTxDump.class, ConfInstrumentation.class,
			ConfLogSink.class, ConfMTrace.class, ConfPool.class, ConfSysMon.class, ConfTrace.class };

	public String server_host = "127.0.0.1";
	public int server_port = 6600;
	public String OKIND_NAME = "";
	public String ONODE_NAME = "";
	public boolean VALVADEX_MICRO_ENABLED = false;

	public boolean app_context_enabled = true;
	public String app_context_parser = "default";
	public int app_context_parser_reset = 0;
	public String app_context_parser_jarname = "";
	public StringLinkedSet app_context_path_set = new StringLinkedSet();
	public int app_context_path_depth = 1;

	public boolean counter_threadstate_enabled = true;
	public boolean counter_threadstate_contention_enabled = false;
	public boolean debug_threadstate_enabled = false;

	public boolean jmx_threadpool_enabled = true;
	public String jmx_threadpool_objectname = "*:type=ThreadPool,*";
	public String jmx_threadpool_atter_activecount = "currentThreadsBusy";
	public String jmx_threadpool_atter_queuesize = "connectionCount";
	public String jmx_threadpool_atter_maxthreads = "maxThreads";
	public boolean jmx_threadpool_detail_enabled = false;

	private Properties props = new Properties();
	private final Map<Field, Object> defaults = new HashMap<Field, Object>();
	private long lastModified = -1;

	/**
	 * The raw value of any key, trimmed, from the last file read; def when the key is absent.
	 */
	public String getValue(String key, String def) {
		String v = props.getProperty(key);
		return v == null ? def : v.trim();
	}

	/**
	 * Looked up in this order: the valvadex.config property, then valvadex.conf under
	 * valvadex.home, then valvadex.conf beside the agent jar.
	 */
	public File getConfFile() {
		String path = System.getProperty("valvadex.config");
		if (StringUtil.isNotEmpty(path))
			return new File(path);
		String home = System.getProperty("valvadex.home");
		if (StringUtil.isNotEmpty(home))
			return new File(home, "valvadex.conf");
		return new File(agentHome(), "valvadex.conf");
	}

	/**
	 * The agent jar. The agent's classes load from the boot class path, where they have no code
	 * source, so the jar is taken from the URL of a class file; null outside a jar.
	 */
	public static File agentJar() {
		try {
			// The system loader finds this through the boot class path. For example,
			// jar:file:/opt/a%20b/valvadex.agent.jar!/valvadex/agent/Configure.class gives /opt/a
			// b/valvadex.agent.jar.
			String s = ClassLoader.getSystemResource(Configure.class.getName().replace('.', '/') + ".class").toString();
			if (s.startsWith("jar:file:"))
				return new File(URLDecoder.decode(s.substring("jar:file:".length(), s.indexOf("!/")), "UTF-8")).getAbsoluteFile();
		} catch (Throwable t) {
		}
		return null;
	}

	/**
	 * The folder of the agent jar; "." outside a jar.
	 */
	public static File agentHome() {
		File jar = agentJar();
		return jar == null ? new File(".") : jar.getParentFile();
	}

	/**
	 * Polls every 2 s. A file that disappears reports a modified time of 0, which counts as a
	 * change, so every field goes back to its default.
	 */
	public void run() {
		while (true) {
			ThreadUtil.sleep(2000);
			File f = getConfFile();
			// reload is false only on a read error; lastModified then keeps its old value and the
			// next poll tries again.
			if (f.lastModified() != lastModified && reload()) {
				Logger.println("Configure", "reloaded " + f.getAbsolutePath());
				ConfObserver.run();
			}
		}
	}

	/**
	 * Reads the file and sets every field from it; false when nothing was read.
	 */
	public synchronized boolean reload() {
		File file = getConfFile();
		// Taken before reading, so an edit made during the read gives a newer time and is read on
		// the next poll.
		long modified = file.lastModified();
		Properties p = new Properties();
		// A missing or unreadable file leaves p empty, which sets every field back to its default.
		if (file.canRead()) {
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				p.load(in);
			} catch (Exception e) {
				Logger.println("Configure", "cannot read " + file + " " + e);
				return false;
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (Exception e) {
				}
			}
		}
		lastModified = modified;
		props = p;
		// The instance fields are set first, then the static fields of each conf class.
		apply(getClass().getFields(), this, p);
		for (Class<?> c : CONF_CLASSES)
			apply(c.getFields(), null, p);
		return true;
	}

	private void apply(Field[] fields, Object target, Properties p) {
		for (Field f : fields) {
			// Instance fields go with this as the target and static ones with null; a field of the
			// other kind is skipped, and so is a final one.
			if (Modifier.isStatic(f.getModifiers()) == (target != null) || Modifier.isFinal(f.getModifiers()))
				continue;
			try {
				// The first value seen is kept as the default, so removing a key from the file
				// restores the initializer's value.
				if (!defaults.containsKey(f))
					defaults.put(f, f.get(target));
				String name = f.getName();
				// a boolean named <key>_configured tells whether <key> is in the file
				if (f.getType() == boolean.class && name.endsWith("_configured")) {
					// For example, mtrace_rate_configured becomes true whenever mtrace_rate is in
					// the file, whatever its value.
					f.setBoolean(target, p.getProperty(name.substring(0, name.length() - "_configured".length())) != null);
					continue;
				}
				String v = p.getProperty(name);
				// A value that does not parse throws before the set, so the field keeps its
				// current value and only a log line shows the error.
				f.set(target, v == null ? defaults.get(f) : parse(f.getType(), v.trim(), defaults.get(f)));
			} catch (Exception e) {
				Logger.println("Configure", "invalid value for " + f.getName() + ": " + e);
			}
		}
	}

	/**
	 * Only boolean, int, char[] and StringLinkedSet are converted. Any other type receives the
	 * String, and Field.set rejects it unless the field is a String.
	 */
	private static Object parse(Class<?> type, String v, Object def) {
		if (type == boolean.class)
			return Boolean.valueOf(v);
		if (type == int.class)
			return Integer.valueOf(v);
		if (type == char[].class)
			return v.toCharArray();
		if (type == StringLinkedSet.class) {
			StringLinkedSet set = new StringLinkedSet();
			// For example, "/a,/b" puts /a and /b into the set.
			for (String s : StringUtil.tokenizer(v, ","))
				set.put(s);
			return set;
		}
		return v;
	}
}
