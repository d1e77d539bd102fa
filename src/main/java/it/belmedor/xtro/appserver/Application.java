package it.belmedor.xtro.appserver;

import er.extensions.appserver.ERXApplication;

import it.belmedor.xtro.appserver.interfaces.XtroApplication;

/**
 * The application: at launch the XTEOMySQL framework's principal class is loaded, then the
 * framework principals finish their initialization, which checks and updates the database.
 */
public class Application extends ERXApplication implements XtroApplication {

	public static void main(String[] argv) throws ClassNotFoundException {
		// Class.forName runs XTEOMySQL's static initialization before main. If the class is
		// absent, it throws ClassNotFoundException and the application never starts.
		Class.forName("it.weltelix.mysql.XTEOMySQL");
		ERXApplication.main(argv, Application.class);
	}

	public String xtroFrameworkName() {
		return "Xtro";
	}
}
