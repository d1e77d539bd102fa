package it.belmedor.xtro;

import er.extensions.ERXFrameworkPrincipal;

/**
 * Principal class of the Xtro framework, which XTEOMySQL requires.
 */
public class Xtro extends ERXFrameworkPrincipal {

	/**
	 * Empty: Xtro has no work of its own to finish.
	 */
	public void finishInitialization() {
	}
}
