/*
 * Instruments the constructors of known connection pool classes so each new pool object registers
 * itself with ConPool.add under its collector's id. The static map ties each class's internal name
 * to that id. transform also accepts the class named by custom_pool_class, using custom_pool_id,
 * or the class name if that is empty, as the id. The call goes in before every RETURN of every
 * constructor of a matched class. HikariPool constructors also call hikari, which installs a
 * metrics tracker loaded from the pool's own class loader.
 */
package valvadex.agent.instrumentation.pool;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ITransformHook;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.counter.task.pools.BasicDataSourcePool;
import valvadex.agent.counter.task.pools.C3P0DataSourcePool;
import valvadex.agent.counter.task.pools.DruidConnPool;
import valvadex.agent.counter.task.pools.HybrisDataSourcePool;
import valvadex.agent.counter.task.pools.HikariConnPool;
import valvadex.agent.counter.task.pools.JBossDataSourcePool;
import valvadex.agent.counter.task.pools.JeusConnPool;
import valvadex.agent.counter.task.pools.RedisJedisPool;
import valvadex.agent.counter.task.pools.TomcatConnPool;
import valvadex.agent.counter.task.pools.WebLogicConnPool;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.StringUtil;

/**
 * Registers each pool object with ConPool, under the id of its collector, at the end of the
 * constructors of the pool classes; HikariPool also gets the metrics tracker of valvadex.xtra.
 */
public class ConnPoolHook implements ITransformHook {
	private static final String HIKARI = "com/zaxxer/hikari/pool/HikariPool";
	/**
	 * Keys are internal names with slashes, as transform receives them. The three BasicDataSource
	 * variants share one collector id.
	 */
	private static final Map<String, String> pools = new HashMap<String, String>();
	static {
		pools.put("org/apache/commons/dbcp2/BasicDataSource", BasicDataSourcePool.className);
		pools.put("org/apache/commons/dbcp/BasicDataSource", BasicDataSourcePool.className);
		pools.put("org/apache/tomcat/dbcp/dbcp2/BasicDataSource", BasicDataSourcePool.className);
		pools.put("com/mchange/v2/c3p0/impl/AbstractPoolBackedDataSource", C3P0DataSourcePool.className);
		pools.put("com/alibaba/druid/pool/DruidDataSource", DruidConnPool.className);
		pools.put(HIKARI, HikariConnPool.className);
		pools.put("org/apache/tomcat/jdbc/pool/ConnectionPool", TomcatConnPool.className);
		pools.put("redis/clients/jedis/JedisPool", RedisJedisPool.className);
		pools.put("weblogic/jdbc/common/internal/ConnectionPool", WebLogicConnPool.classNameId);
		pools.put("jeus/jdbc/connectionpool/JDBCConnectionPool", JeusConnPool.className);
		pools.put("org/jboss/jca/core/connectionmanager/pool/AbstractPool", JBossDataSourcePool.className);
		pools.put("de/hybris/platform/jdbcwrapper/DataSourceImpl", HybrisDataSourcePool.className);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, String superName, String[] interfaces, ClassLoader loader) {
		String id = pools.get(className);
		// custom_pool_class is written with dots, so it is turned to slashes before the compare.
		// It is checked only when the built-in map has no entry.
		if (id == null && ConfPool.custom_pool_class.replace('.', '/').equals(className))
			id = StringUtil.isNotEmpty(ConfPool.custom_pool_id) ? ConfPool.custom_pool_id : ConfPool.custom_pool_class;
		if (id == null)
			return cv;
		final String poolId = id;
		final boolean hikari = HIKARI.equals(className);
		return new ClassVisitor(IASM.API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Only constructors are rewritten; all other methods pass through.
				if (!"<init>".equals(name))
					return mv;
				return new MethodVisitor(IASM.API, mv) {
					public void visitInsn(int opcode) {
						// The call goes in before each void RETURN, and one of those runs on each
						// construction that completes. A constructor that throws registers
						// nothing.
						if (opcode == Opcodes.RETURN) {
							// Pushes the id and then this, the argument order of add(String,
							// Object).
							super.visitLdcInsn(poolId);
							super.visitVarInsn(Opcodes.ALOAD, 0);
							super.visitMethodInsn(Opcodes.INVOKESTATIC, "valvadex/agent/trace/ConPool", "add",
									"(Ljava/lang/String;Ljava/lang/Object;)V", false);
							if (hikari) {
								super.visitVarInsn(Opcodes.ALOAD, 0);
								super.visitMethodInsn(Opcodes.INVOKESTATIC, "valvadex/agent/instrumentation/pool/ConnPoolHook",
										"hikari", "(Ljava/lang/Object;)V", false);
							}
						}
						super.visitInsn(opcode);
					}
				};
			}
		};
	}

	/**
	 * Installs the metrics tracker on a HikariPool just built. It is compiled against HikariCP, so
	 * it is loaded by name from the pool's class loader.
	 */
	public static void hikari(Object pool) {
		try {
			// The tracker class is initialized from the pool's loader so it links against that
			// loader's HikariCP classes. If it is missing or install fails, this is logged and the
			// pool works without it.
			Class.forName("valvadex.xtra.hikari.HikariMetricsTracker", true, pool.getClass().getClassLoader())
					.getMethod("install", Object.class).invoke(null, pool);
		} catch (Throwable t) {
			Logger.println("ConnPoolHook", 3600, "no Hikari metrics tracker: " + t);
		}
	}
}
