package it.belmedor.xtro.utilities;

/**
 * Xtro settings, read from the system properties.
 */
public class XtroProperties {

	public static String stringForKeyWithDefault(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	/** Whether the application runs as a war in a servlet container: XT.WAR_DEPLOYMENT. */
	public static boolean warDeployment() {
		// Boolean.getBoolean is true only for the text "true" in any case; an unset property or
		// any other text gives false.
		return Boolean.getBoolean("XT.WAR_DEPLOYMENT");
	}
}
