package er.extensions.eof;

import com.webobjects.eoaccess.EOModel;
import com.webobjects.foundation.NSDictionary;

/**
 * Stand-in for Project Wonder's ERXDatabase: the database of a model, whose snapshot cache stays
 * empty since this stand-in caches no rows.
 */
public class ERXDatabase {

	final EOModel model;
	private final NSDictionary<Object, NSDictionary<String, Object>> snapshots = new NSDictionary<Object, NSDictionary<String, Object>>();

	public ERXDatabase(EOModel model) {
		this.model = model;
	}

	public NSDictionary<Object, NSDictionary<String, Object>> snapshots() {
		return snapshots;
	}
}
