package er.extensions.appserver;

import com.webobjects.appserver.WOApplication;

import er.extensions.ERXFrameworkPrincipal;

/**
 * Stand-in for Project Wonder's ERXApplication: development mode is the system property
 * er.extensions.ERXApplication.developmentMode; main creates the application and finishes the
 * initialization of the framework principals, and serves no requests.
 */
public class ERXApplication extends WOApplication {

	public static ERXApplication erxApplication() {
		return (ERXApplication) application();
	}

	public boolean isDevelopmentMode() {
		return isDevelopmentModeSafe();
	}

	public static boolean isDevelopmentModeSafe() {
		return Boolean.getBoolean("er.extensions.ERXApplication.developmentMode");
	}

	public static void main(String[] argv, Class<? extends ERXApplication> applicationClass) {
		try {
			applicationClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		for (ERXFrameworkPrincipal principal : ERXFrameworkPrincipal.initializedFrameworks.values())
			principal.finishInitialization();
	}
}
