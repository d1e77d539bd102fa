package er.extensions;

/**
 * Stand-in for Project Wonder's ERXExtensions framework principal, which this project only
 * requires.
 */
public class ERXExtensions extends ERXFrameworkPrincipal {

	@Override
	public void finishInitialization() {
	}
}
