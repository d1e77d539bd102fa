/*
 * Points the application's database models at an available MySQL or MariaDB JDBC driver when the
 * framework starts, and creates the database if it cannot connect. finishInitialization picks a
 * driver and rewrites the default model's connection dictionary. It then sets servletContainer,
 * which dbinit reads, so the two calls must stay in that order. dbinit applies overrides from a
 * JSON resource, probes the connection, and on failure runs a shell script and records a schema
 * version.
 */
package it.weltelix.mysql;

import com.webobjects.appserver.WOApplication;
import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNotificationCenter;
import com.webobjects.foundation.NSTimestamp;

import er.extensions.ERXExtensions;
import er.extensions.ERXFrameworkPrincipal;
import er.extensions.appserver.ERXApplication;
import er.extensions.eof.ERXDatabase;
import er.extensions.eof.ERXDatabaseContext;
import er.extensions.eof.ERXEC;
import er.extensions.foundation.ERXStringUtilities;

import it.belmedor.utilities.MysqlDirectWriter;
import it.belmedor.xtro.Xtro;
import it.belmedor.xtro.__XTDBVERS;
import it.belmedor.xtro._private.XTDBUpdate;
import it.belmedor.xtro.appserver.interfaces.XtroApplication;
import it.belmedor.xtro.utilities.XtroProperties;

import java.io.File;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class XTEOMySQL extends ERXFrameworkPrincipal {
	protected static XTEOMySQL sharedInstance;
	private String modelName;
	
	/**
	 * Lazy singleton: the first call gets the instance from the framework principal registry and
	 * caches it in the static field.
	 */
	public static XTEOMySQL sharedInstance(){
		if(sharedInstance == null)
			sharedInstance = (XTEOMySQL) sharedInstance(
		           XTEOMySQL.class);
		return sharedInstance;
	}

	/**
	 * Lists the framework principals this one depends on.
	 */
	public static final Class<? extends ERXFrameworkPrincipal>[] REQUIRES = new Class[] { ERXExtensions.class, Xtro.class };
	
	public void finishInitialization() {
		modelName = XtroProperties.stringForKeyWithDefault("XT.DEFAULT.MODEL_NAME", "XTCms");
		
		String mysqlDriver = checkMysqlConnector(modelName);
		
		EOModel model = EOModelGroup.defaultGroup().modelNamed(modelName);
		
		NSDictionary<String, Object> dict = model.connectionDictionary();
		NSMutableDictionary<String, Object> connectionDictionary =  dict.mutableClone();
		// Logs a copy with the password masked, so credentials do not reach the log.
		log.debug(withoutPassword(connectionDictionary));
		String connDriver = (String) dict.objectForKey("driver");
		String url = (String) dict.objectForKey("URL");
		// The rewritten URL is only in the copy, so it takes effect only when the driver check
		// below stores the copy on the model.
		connectionDictionary.setObjectForKey(url(mysqlDriver, url), "URL");
		// mysqlDriver is null when none of the three driver classes loads, and then the model
		// keeps its original dictionary.
		if (mysqlDriver != null && connDriver != null && (connDriver.startsWith("com.mysql.")
				|| connDriver.startsWith("org.mariadb."))) {
			connectionDictionary.setObjectForKey(mysqlDriver, "driver");
			model.setConnectionDictionary(connectionDictionary);		
		}
		
		// True only for a WAR deployment outside development mode; then dbinit skips the
		// connection probe and database creation, and the version check below is skipped too.
		servletContainer =
				 XtroProperties.warDeployment()
					&& !((ERXApplication) ERXApplication.application()).isDevelopmentMode();
		dbinit(mysqlDriver);
		log.debug("XTEOMySQL dbinit done");
		
		if (!servletContainer){
			XTDBUpdate.checkDBVers();
			log.info("XTDBUpdate.checkDBVers done");
		}
		
	}
	
	/**
	 * Only the v8 Connector/J driver gets extra parameters, and only when the URL does not already
	 * set sendFractionalSeconds. The query part is started with '?' where the URL has none.
	 */
	String url(String driver, String url) {
		try {
			
			// Comparing against the constant also handles a null driver, which returns the URL
			// unchanged.
			if(!"com.mysql.cj.jdbc.Driver".equals(driver))
				return url;

			log.debug("Mysql Driver: v8 - NEED sendFractionalSeconds = false");
			if(url.indexOf("sendFractionalSeconds")==-1)
				url = url + (url.indexOf('?')==-1 ? "?" : "&") + "useJDBCCompliantTimezoneShift=true&useLegacyDatetimeCode=false&sendFractionalSeconds=false&serverTimezone=Europe/Rome";
			else 
				log.warn(url+" contains sendFractionalSeconds");
			return url;
		} finally {
			// Runs on both returns and logs the URL as it stands after any rewrite.
			log.debug(url);
		}
	}
	
	/**
	 * Tries the classes in order of preference (v8 Connector/J, then v5, then MariaDB) and returns
	 * the first that loads, or null if none does.
	 */
	String checkMysqlConnector(String eoModelName) {
		
		String driverClass=null;
		
		try {
			Class.forName("com.mysql.cj.jdbc.Driver");
			driverClass = "com.mysql.cj.jdbc.Driver";
			log.info("Mysql Driver: v8");
		}catch(ClassNotFoundException e) {
			
			try {
				Class.forName("com.mysql.jdbc.Driver");
				driverClass = "com.mysql.jdbc.Driver";
				log.info("Mysql Driver: v5");
			}catch(ClassNotFoundException e2) {
				
				try {	
					Class.forName("org.mariadb.jdbc.Driver");
					driverClass = "org.mariadb.jdbc.Driver";
					log.info("MariaDB Driver");
				}catch(ClassNotFoundException e3) {
					return null;
				}
			}
		
		}
		
		return driverClass;	
	}
	
	/**
	 * A copy of a connection dictionary for the log, with its password masked.
	 */
	static NSDictionary<String, Object> withoutPassword(NSDictionary<String, Object> dict) {
		NSMutableDictionary<String, Object> shown = dict.mutableClone();
		if (shown.objectForKey("password") != null)
			shown.setObjectForKey("*****", "password");
		return shown;
	}

	private boolean servletContainer = false;
	private static final String eomodelConfigurationFileName = "EOModel-Configuration";
	
	static {
		// Registers this class as a framework principal when it loads.
		setUpFrameworkPrincipalClass(XTEOMySQL.class);
	}

	
	/**
	 * Per-model overrides come from the JSON configuration; in development mode a "-dev" file is
	 * tried first and the plain file is the fallback.
	 */
	protected void dbinit(String mysqlDriverClass) {
		boolean useEOModelConfigurationJSON=false;

		try {
			URL f=null;
			if(ERXApplication.isDevelopmentModeSafe()) {
				f = WOApplication.application().resourceManager().pathURLForResourceNamed(eomodelConfigurationFileName+"-dev.json", null, null);
				if(f==null)
					log.warn("no "+eomodelConfigurationFileName+"-dev.json found");
			}
			if(f==null)
				f = WOApplication.application().resourceManager().pathURLForResourceNamed(eomodelConfigurationFileName+".json", null, null);
			if(f!=null) {
				String json = ERXStringUtilities.stringFromURL(f);
				JSONArray models = new JSONArray(json);
				useEOModelConfigurationJSON=true;
				// the configuration is logged with its passwords masked
				JSONArray shown = new JSONArray(json);
				for(int i=0;i<shown.length();i++)
					if(shown.optJSONObject(i)!=null && shown.optJSONObject(i).has("password"))
						shown.optJSONObject(i).put("password", "*****");
				log.info("Configuration found:\n"+shown.toString(1));
				for(int i=0;i<models.length();i++) {
					JSONObject model = models.getJSONObject(i);
					// Entries without modelName are skipped; present keys override the matching
					// connection dictionary entries.
					if(model.has("modelName")) {
						String modelName = model.getString("modelName");

						EOModel eoModel = EOModelGroup.defaultGroup().modelNamed(modelName);
						NSMutableDictionary<String, Object> connectionDictionary = eoModel.connectionDictionary().mutableClone();
						log.info("connectionDictionary "+withoutPassword(connectionDictionary));
						if(model.has("username"))
							connectionDictionary.setObjectForKey(model.getString("username"), "username");
						if(model.has("password"))
							connectionDictionary.setObjectForKey(model.getString("password"), "password");
						if(model.has("URL")) {
							String url= model.getString("URL");
							url=url(mysqlDriverClass, url);
							connectionDictionary.setObjectForKey(url, "URL");
						}
						if(model.has("driver")) {
							String driver = model.getString("driver");
							// Example: with v8 present, "com.mysql.jdbc.Driver" from the JSON is
							// replaced by "com.mysql.cj.jdbc.Driver"; other driver names are kept
							// as given.
							if(mysqlDriverClass!=null && driver.startsWith("com.mysql."))
								driver = mysqlDriverClass;
							connectionDictionary.setObjectForKey(driver, "driver");
						} else if(mysqlDriverClass!=null) {
							String connDriver = (String)connectionDictionary.objectForKey("driver");
							if(connDriver!=null && connDriver.startsWith("com.mysql."))
								connectionDictionary.setObjectForKey(mysqlDriverClass, "driver");
						}
						if(model.has("plugin"))
							connectionDictionary.setObjectForKey(model.getString("plugin"), "plugin");
						eoModel.setConnectionDictionary(connectionDictionary.immutableClone());

						log.info("JDBC "+modelName+" connectionDictionary: "+withoutPassword(eoModel.connectionDictionary()));

					} 

				}
			} else {
				log.warn("no "+eomodelConfigurationFileName+".json found");
			}
		} catch (Exception e) {
			log.warn("no "+eomodelConfigurationFileName+".json found? ");
			e.printStackTrace();
		}
		// Uses the modelName field, so finishInitialization must have set it first.
		EOModel eoModel = EOModelGroup.defaultGroup().modelNamed(modelName);

		if(!servletContainer ) {
		ERXDatabase database = new ERXDatabase(eoModel);
		database.snapshots();
		try {
			// Getting a channel opens a connection; any failure is treated as a missing database.
			ERXDatabaseContext context = new ERXDatabaseContext(database);
			context.availableChannel();
			context.dispose();

		} catch (Exception ex) {
			ex.printStackTrace();
			log.warn("creating XTCms database");
			try {
			NSArray<String> lprojs = new NSArray<String>("Italian");
			String SHELL = "/bin/sh";
			URL initializeCommandURL = ERXApplication.erxApplication().resourceManager().pathURLForResourceNamed("create-database.sh",
					null, lprojs);
			String initializeCommand=initializeCommandURL.getPath();
			URL defaultDBCreationSQL = ERXApplication.erxApplication().resourceManager().pathURLForResourceNamed("it.weltelix.mysql.db.sql",
					((XtroApplication)ERXApplication.application()).xtroFrameworkName(), lprojs);

			
			String defaultDBCreationSQLString = defaultDBCreationSQL.getPath();
			File f = new File(defaultDBCreationSQLString);
			// Error is not an Exception, so the catch below does not take it. Outside development
			// mode, or with the SQL file missing, creation stops here and the Error leaves dbinit.
			if(!(f.exists() && ERXApplication.isDevelopmentModeSafe()))
				throw new Error("no db setup file!!");
			
			// The shell runs the localized script with the SQL file path as its one argument.
			String[] initializeCommands=new String[] { SHELL, initializeCommand, defaultDBCreationSQLString };

			try {
				// exec reports failure through its return value rather than throwing, so the
				// version row below is written after any run of the script.
				MysqlDirectWriter.exec(initializeCommands);
				// Records schema version 308 for the freshly created database.
				__XTDBVERS dbv = __XTDBVERS.create__XTDBVERS(ERXEC.newEditingContext(), 308);
				dbv.setTheDate(new NSTimestamp());
				dbv.setTheVers(308);
				dbv.editingContext().saveChanges();
				dbv.editingContext().dispose();
				dbv=null;
				
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
			// Posted once the creation attempt ends, including when the script or the version save
			// failed.
			NSNotificationCenter.defaultCenter().postNotification("dbinit",null);
			} catch(Exception e2) {
				e2.printStackTrace();
			}
		}
		
		// Reached only when servletContainer is false.
		log.info("JDBC XTCms connection url: "+eoModel.connectionDictionary().objectForKey("URL"));

		}
	}
}
