package er.extensions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stand-in for Project Wonder's ERXFrameworkPrincipal: a framework's principal class is set up
 * once, after the classes its static REQUIRES field names, and ERXApplication.main then calls
 * finishInitialization on each in that order.
 */
public abstract class ERXFrameworkPrincipal {

	public static final Logger log = Logger.getLogger(ERXFrameworkPrincipal.class);
	/** The principals set up so far, in order. */
	public static final Map<Class<?>, ERXFrameworkPrincipal> initializedFrameworks = new LinkedHashMap<Class<?>, ERXFrameworkPrincipal>();

	public abstract void finishInitialization();

	public static ERXFrameworkPrincipal sharedInstance(Class<? extends ERXFrameworkPrincipal> c) {
		return initializedFrameworks.get(c);
	}

	@SuppressWarnings("unchecked")
	public static void setUpFrameworkPrincipalClass(Class<? extends ERXFrameworkPrincipal> c) {
		if (initializedFrameworks.containsKey(c))
			return;
		try {
			try {
				for (Class<? extends ERXFrameworkPrincipal> required : (Class<? extends ERXFrameworkPrincipal>[]) c.getField("REQUIRES").get(null))
					setUpFrameworkPrincipalClass(required);
			} catch (NoSuchFieldException e) {
				// requires nothing
			}
			initializedFrameworks.put(c, c.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
