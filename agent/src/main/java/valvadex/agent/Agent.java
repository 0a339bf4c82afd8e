/*
 * Starts the agent at JVM launch: it loads the settings, adds valvadex.xtra.jar to the system
 * class loader search, and starts the sender, counter, stack-dump and app-context singletons. It
 * then registers the hooks and installs the single transformer. Any failure is caught and logged,
 * so premain returns normally and the application still starts.
 */
package valvadex.agent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

import valvadex.agent.app.AppCtxStatCollector;
import valvadex.agent.asm.AgentTransformer;
import valvadex.agent.counter.CounterExecutingManager;
import valvadex.agent.counter.meter.ActiveStackDump;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.instrumentation.http.HttpServletHook;
import valvadex.agent.instrumentation.httpbody.jakarta.HttpBodyJakartaHook;
import valvadex.agent.instrumentation.pool.ConnPoolHook;
import valvadex.agent.instrumentation.virtualthread.VirtualThreadHook;

/**
 * The agent's start: java -javaagent:valvadex.agent.jar. The jar is on the boot class path; the
 * classes compiled against application libraries (valvadex.xtra) are in valvadex.xtra.jar
 * beside it, which goes to the system class loader.
 */
public class Agent {
	public static void premain(String args, Instrumentation inst) {
		try {
			Configure.getInstance();
			File xtra = new File(Configure.agentHome(), "valvadex.xtra.jar");
			// The jar is appended before the singletons start, so their classes can be found; a
			// missing jar is only reported.
			if (xtra.canRead())
				inst.appendToSystemClassLoaderSearch(new JarFile(xtra));
			else
				Logger.red("valvadex.xtra.jar not found beside the agent jar: " + xtra);
			DataPackSender.getInstance();
			CounterExecutingManager.getInstance();
			ActiveStackDump.getInstance();
			AppCtxStatCollector.getInstance();

			AgentTransformer.hooks.add(new HttpServletHook());
			AgentTransformer.hooks.add(new HttpBodyJakartaHook());
			AgentTransformer.hooks.add(new ConnPoolHook());
			AgentTransformer.hooks.add(new VirtualThreadHook());
			// The hooks are added before the transformer is installed, so the first class it sees
			// already passes through all four. The true argument lets it also run on
			// retransformation, which classes loaded earlier need.
			inst.addTransformer(new AgentTransformer(), true);
			VirtualThreadHook.retransform(inst);
			Logger.green("valvadex agent started, config " + Configure.getInstance().getConfFile().getAbsolutePath());
		} catch (Throwable t) {
			Logger.red("valvadex agent failed to start: " + t);
		}
	}
}
