package valvadex.agent.counter.task.pools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls the no-argument getters and reads the fields of pool objects, whose classes the agent
 * cannot name.
 */
public class PoolObjectReflect {
	/**
	 * Only public no-argument methods, including inherited ones, are found. NoSuchMethodException
	 * is thrown when absent. What the getter itself throws arrives wrapped in
	 * InvocationTargetException.
	 */
	public static Object getObject(Object o, String name) throws Exception {
		return find(o.getClass(), name).invoke(o);
	}

	public static int getInt(Object o, String name) throws Exception {
		// A null result throws NullPointerException and a non-number throws ClassCastException. A
		// long result is truncated by intValue.
		return ((Number) getObject(o, name)).intValue();
	}

	public static Object getObjectNoException(Object o, String name) {
		try {
			return getObject(o, name);
		} catch (Throwable t) {
			return null;
		}
	}

	public static int getIntNoException(Object o, String name) {
		try {
			return getInt(o, name);
		} catch (Throwable t) {
			// A getter that really returns -1 cannot be told apart from a failure.
			return -1;
		}
	}

	public static String getStringNoException(Object o, String name) {
		Object v = getObjectNoException(o, name);
		return v == null ? null : v.toString();
	}

	public static Boolean getBooleanNoException(Object o, String name) {
		Object v = getObjectNoException(o, name);
		return v instanceof Boolean ? (Boolean) v : null;
	}

	/** The field declared by c or a super class, or null. */
	public static Field findField(Class<?> c, String name) {
		// The nearest declaring class wins, so a subclass field hides a same-named field higher
		// up.
		for (; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
			}
		}
		return null;
	}

	public static boolean setAccessibleNoException(Field f) {
		try {
			f.setAccessible(true);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public static Boolean getFieldBooleanNoException(Field f, Object o) {
		try {
			return f.getBoolean(o);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * A public method of a class that is not public cannot be called as it is: the same method of
	 * a public super class or interface is taken, else it is made accessible.
	 */
	private static Method find(Class<?> c, String name) throws NoSuchMethodException {
		Method m = c.getMethod(name);
		if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
			Method pub = publicMethod(c, name);
			if (pub != null)
				return pub;
			try {
				// The method is returned even if this fails; invoke may then throw
				// IllegalAccessException.
				m.setAccessible(true);
			} catch (Throwable t) {
			}
		}
		return m;
	}

	private static Method publicMethod(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			if (Modifier.isPublic(c.getModifiers())) {
				try {
					Method m = c.getMethod(name);
					if (Modifier.isPublic(m.getDeclaringClass().getModifiers()))
						return m;
				} catch (NoSuchMethodException e) {
				}
			}
			// Interfaces are searched through recursion, since getSuperclass of an interface is
			// null.
			for (Class<?> i : c.getInterfaces()) {
				Method m = publicMethod(i, name);
				if (m != null)
					return m;
			}
		}
		return null;
	}
}
