/*
 * Maps the rows of table __XTDBVERS, which record the schema version, to enterprise objects whose
 * values are read and written under the keys theVers and theDate. The static methods create a new
 * version object in an editing context or fetch every row.
 */
package it.belmedor.xtro;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOGenericRecord;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * The database schema version: entity __XTDBVERS of model XTCms, table __XTDBVERS.
 */
public class __XTDBVERS extends EOGenericRecord {

	public static final String ENTITY_NAME = "__XTDBVERS";

	public Integer theVers() {
		return (Integer) storedValueForKey("theVers");
	}

	public void setTheVers(Integer value) {
		takeStoredValueForKey(value, "theVers");
	}

	public void setTheDate(NSTimestamp value) {
		takeStoredValueForKey(value, "theDate");
	}

	/**
	 * The object joins the editing context before its version is set, and reaches the table only
	 * when that context saves; theDate stays unset here.
	 */
	public static __XTDBVERS create__XTDBVERS(EOEditingContext editingContext, Integer theVers) {
		__XTDBVERS eo = new __XTDBVERS();
		editingContext.insertObject(eo);
		eo.setTheVers(theVers);
		return eo;
	}

	public static NSArray<__XTDBVERS> fetchAll__XTDBVERSs(EOEditingContext editingContext) {
		return editingContext.objectsForEntityNamed(ENTITY_NAME);
	}
}
