/*
 * Picks classes whose own interface list has a Jakarta servlet request or response interface. When
 * instrumentation_httpbody_enabled is on, it hands them to HttpBodyJakartaClassVisitor with flags
 * for the side they implement.
 */
package valvadex.agent.instrumentation.httpbody.jakarta;

import valvadex.agent.asm.ITransformHook;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Hands the classes that implement the Jakarta request or response to HttpBodyJakartaClassVisitor
 * when instrumentation_httpbody_enabled is on.
 */
public class HttpBodyJakartaHook implements ITransformHook {
	public ClassVisitor transform(ClassVisitor cv, String className, String superName, String[] interfaces, ClassLoader loader) {
		if (!ConfInstrumentation.instrumentation_httpbody_enabled || interfaces == null)
			return cv;
		boolean request = false, response = false;
		// Only the interfaces the class itself declares are checked, so a class that gets them
		// through a superclass or a subinterface does not match here.
		for (String i : interfaces) {
			if ("jakarta/servlet/http/HttpServletRequest".equals(i) || "jakarta/servlet/ServletRequest".equals(i))
				request = true;
			else if ("jakarta/servlet/http/HttpServletResponse".equals(i) || "jakarta/servlet/ServletResponse".equals(i))
				response = true;
		}
		return request || response ? new HttpBodyJakartaClassVisitor(cv, request, response) : cv;
	}
}
