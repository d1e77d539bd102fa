package er.extensions.eof;

import com.webobjects.eocontrol.EOEditingContext;

/**
 * Stand-in for Project Wonder's ERXEC: makes editing contexts.
 */
public class ERXEC {

	public static EOEditingContext newEditingContext() {
		// Gives a plain EOEditingContext, unlike Wonder, which returns an ERXEC subclass.
		return new EOEditingContext();
	}
}
