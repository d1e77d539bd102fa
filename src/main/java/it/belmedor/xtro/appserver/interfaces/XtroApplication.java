package it.belmedor.xtro.appserver.interfaces;

/**
 * An application built on the Xtro framework.
 */
public interface XtroApplication {

	/** The name of the framework that holds Xtro's resources. */
	String xtroFrameworkName();
}
