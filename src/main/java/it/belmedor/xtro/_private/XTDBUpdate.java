/*
 * Brings the relational database into line with the application's model at start-up. checkDBVers
 * takes the JDBC settings from the named EOModel's connection dictionary and opens a connection to
 * run doDbOps on every start. It then reads the stored version from __XTDBVERS through an editing
 * context and, only when that version is below 308, opens another connection to run doDBUpdates
 * and records 308. Every statement goes through execute, which logs a failure and returns false
 * instead of throwing, so one failing statement does not stop the ones after it.
 */
package it.belmedor.xtro._private;

import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.jdbcadaptor.JDBCAdaptorException;

import er.extensions.eof.ERXEC;

import it.belmedor.xtro.XTContainer;
import it.belmedor.xtro.__XTDBVERS;
import it.belmedor.xtro.utilities.XtroProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

/**
 * does binary updates to the RDB model.
 * 
 * KEEP ADDING HERE ANY BINARY CHANGE YOU MAKE TO THE DB 
 * ALWAYS SYNC THE MODEL WITH THE DB STRUCTURE.
 */
public class XTDBUpdate {

	/**
	 * Runs on every start over one shared Statement, with no version check, so each statement
	 * meets a database that may already hold its result; a repeated CREATE INDEX fails inside
	 * execute, is logged, and the sequence continues.
	 */
	private static void doDbOps(Statement writer) {
		/**
		 * do any update of theQueryHash here
		 */
		XTDBUpdate.execute(writer,"update xt_container set theQueryHash = CONCAT(flag_draft,flagDeleted,flagTemplate,flag_user_managed,flagTestPublished);");
		// A unique index cannot be built while duplicate values exist in the column; the failure
		// is only logged and the table stays without the index.
		XTDBUpdate.execute(writer,"CREATE UNIQUE INDEX the_username on XTUser(the_username);");
		XTDBUpdate.execute(writer,"CREATE UNIQUE INDEX theDiscountCode on XTDiscountCoupon(theDiscountCode);");
		XTDBUpdate.execute(writer,"CREATE UNIQUE INDEX theURL on XTContainerAction(theURL);");
		XTDBUpdate.execute(writer,"CREATE UNIQUE INDEX theKey on XTMetaDataPreset(theKey);");
		// The index name theKey is reused on several tables, which MySQL allows because index
		// names are scoped per table.
		XTDBUpdate.execute(writer,"CREATE UNIQUE INDEX theKey on XTProperty(theKey);");
		XTDBUpdate.execute(writer,"CREATE UNIQUE INDEX theKeyLang on XTStringLocalizable(theKey,theLanguageCode);");
		XTDBUpdate.execute(writer,"CREATE INDEX theName on XTContainerName(theName);");
		XTDBUpdate.execute(writer,"CREATE INDEX theTag on XTTag(theTag);");
		XTDBUpdate.execute(writer,"CREATE INDEX the_name on xt_container(the_name);");
		XTDBUpdate.execute(writer,"CREATE INDEX thePublishedCountries on xt_container(thePublishedCountries);");
		XTDBUpdate.execute(writer,"CREATE INDEX theSecretKey on XTMetaData(theSecretKey);");
		XTDBUpdate.execute(writer,"CREATE INDEX theKey on XTMetaDataModel(theKey);");
		XTDBUpdate.execute(writer,"CREATE INDEX the_email on XTUser(the_email);");
		XTDBUpdate.execute(writer,"CREATE INDEX the_state on xt_address(the_state);");
		XTDBUpdate.execute(writer,"CREATE INDEX theBrand on xt_product(theBrand);");
		XTDBUpdate.execute(writer,"CREATE INDEX flag_layout_position on xt_container(flag_layout_position);");
		XTDBUpdate.execute(writer,"CREATE INDEX flag_container_class on xt_container(flag_container_class);");
		XTDBUpdate.execute(writer,"CREATE INDEX the_published_date on xt_container(the_published_date);");
		XTDBUpdate.execute(writer,"CREATE INDEX the_expiration_date on xt_container(the_expiration_date);");
		XTDBUpdate.execute(writer,"CREATE INDEX theUID on XTUser(theUID);");
		XTDBUpdate.execute(writer,"CREATE INDEX idXTOrder on XTOrderLine(idXTOrder);");
		XTDBUpdate.execute(writer,"CREATE INDEX idXTProduct on XTOrderLine(idXTProduct);");
		XTDBUpdate.execute(writer,"CREATE INDEX theAllowedClassesForRelationship on xt_container(theAllowedClassesForRelationship);");

		XTDBUpdate.execute(writer,"CREATE INDEX id_parent_container ON xt_container(id_parent_container);");
		XTDBUpdate.execute(writer,"CREATE INDEX id_xt_main_language_multimedia_content ON xt_container(id_xt_main_language_multimedia_content);");
		XTDBUpdate.execute(writer,"CREATE INDEX theBehaviour ON xt_container(theBehaviour);");
		XTDBUpdate.execute(writer,"CREATE INDEX idXTContainer ON Art(idXTContainer);");
		// Removes metadata rows that carry neither a model link, a secret key nor any of the four
		// typed values.
		XTDBUpdate.execute(writer,"delete from XTMetaData where idXTMetaDataModel IS NULL AND theSecretKey IS NULL AND theValue IS NULL AND theValueBigDecimal IS NULL AND theValueBoolean IS NULL AND theValueDatetime IS NULL;");
		// Rows without a URL are dropped; the unique index on theURL created above does not reject
		// rows whose URL is NULL.
		XTDBUpdate.execute(writer,"delete from XTContainerAction where theURL IS NULL;");
		XTDBUpdate.execute(writer,"CREATE INDEX theQueryHash on xt_container(theQueryHash);");
		
		// fill NULL dates and flags of xt_container with default values

		String distantFuture = new SimpleDateFormat("yyyy-MM-dd").format(XTContainer.xtroDistantFuture);
		// The distant-future date is formatted as yyyy-MM-dd in the JVM's default time zone and
		// inlined as a quoted literal; column names come from the XTContainer constants.
		XTDBUpdate.execute(writer,"update xt_container set " + XTContainer.THE_EXPIRATION_DATE_SQL_KEY + " = '"+distantFuture+"' where " + XTContainer.THE_EXPIRATION_DATE_SQL_KEY + " IS NULL;");
		// Missing published dates get the time of this start, so they differ between databases set
		// up at different times.
		XTDBUpdate.execute(writer,"update xt_container set " + XTContainer.THE_PUBLISHED_DATE_SQL_KEY + " = now() where " + XTContainer.THE_PUBLISHED_DATE_SQL_KEY + " IS NULL;");
		// Each flag column below is filled with 0 only where it is NULL, so rows already holding a
		// value are left as they are.
		XTDBUpdate.execute(writer,"update xt_container set " + XTContainer.FLAG_DELETED_SQL_KEY + " = 0 where " + XTContainer.FLAG_DELETED_SQL_KEY + " IS NULL;");
		XTDBUpdate.execute(writer,"update xt_container set " + XTContainer.FLAG_DRAFT_SQL_KEY + " = 0 where " + XTContainer.FLAG_DRAFT_SQL_KEY + " IS NULL;");
		XTDBUpdate.execute(writer,"update xt_container set " + XTContainer.FLAG_USER_MANAGED_SQL_KEY + " = 0 where " + XTContainer.FLAG_USER_MANAGED_SQL_KEY + " IS NULL;");
		XTDBUpdate.execute(writer,"update xt_container set " + XTContainer.FLAG_TEST_PUBLISHED_SQL_KEY + " = 0 where " + XTContainer.FLAG_TEST_PUBLISHED_SQL_KEY + " IS NULL;");
		XTDBUpdate.execute(writer,"update xt_container set " + XTContainer.FLAG_HIDDEN_SQL_KEY + " = 0 where " + XTContainer.FLAG_HIDDEN_SQL_KEY + " IS NULL;");
		XTDBUpdate.execute(writer,"update xt_container set " + XTContainer.FLAG_SHARED_SQL_KEY + " = 0 where " + XTContainer.FLAG_SHARED_SQL_KEY + " IS NULL;");
		XTDBUpdate.execute(writer,"update xt_container set " + XTContainer.FLAG_HIDDEN_TO_USERS_SQL_KEY + " = 0 where " + XTContainer.FLAG_HIDDEN_TO_USERS_SQL_KEY + " IS NULL;");

		XTDBUpdate.execute(writer,"CREATE INDEX idXTContainer ON XTMetaData(idXTContainer);");
		XTDBUpdate.execute(writer,"CREATE INDEX theLanguageCode ON XTMetaData(theLanguageCode);");

		XTDBUpdate.execute(writer,"CREATE INDEX id_main_language_title ON xt_container(id_main_language_title);");
		XTDBUpdate.execute(writer,"CREATE INDEX id_main_language_subtitle ON xt_container(id_main_language_subtitle);");
		XTDBUpdate.execute(writer,"CREATE INDEX id_main_language_keywords ON xt_container(id_main_language_keywords);");
		XTDBUpdate.execute(writer,"CREATE INDEX id_main_language_intro ON xt_container(id_main_language_intro);");
		XTDBUpdate.execute(writer,"CREATE INDEX id_main_language_content ON xt_container(id_main_language_content);");
		XTDBUpdate.execute(writer,"CREATE INDEX flag_draft ON xt_container(flag_draft);");
		
		XTDBUpdate.execute(writer,"CREATE INDEX id_xt_container_description ON localized_content(id_xt_container_description);");
		XTDBUpdate.execute(writer,"CREATE INDEX id_xt_container_introduction ON localized_content(id_xt_container_introduction);");
		XTDBUpdate.execute(writer,"CREATE INDEX id_xt_container ON localized_content(id_xt_container);");

		XTDBUpdate.execute(writer,"CREATE INDEX flag_language_code ON localized_title(flag_language_code);");
		XTDBUpdate.execute(writer,"CREATE INDEX id_author ON localized_title(id_author);");
		XTDBUpdate.execute(writer,"CREATE INDEX id_xt_container_keyword ON localized_title(id_xt_container_keyword);");
		XTDBUpdate.execute(writer,"CREATE INDEX id_xt_container_sub_title ON localized_title(id_xt_container_sub_title);");
		XTDBUpdate.execute(writer,"CREATE INDEX id_xt_site_title ON localized_title(id_xt_site_title);");
		
		XTDBUpdate.execute(writer,"CREATE INDEX idXTMetaDataModel ON localized_title(idXTMetaDataModel);");
		XTDBUpdate.execute(writer,"CREATE INDEX idXTMetaDataPreset ON localized_title(idXTMetaDataPreset);");
		
		/**
		 * link main language titles and subtitles back to their container
		 */
		XTDBUpdate.execute(writer,"UPDATE localized_title INNER JOIN xt_container ON xt_container.id_main_language_title = localized_title.id_xt_localized_title SET localized_title.idXTContainer = xt_container.id_xt_container;");
		// Same linking for subtitles; a title row referenced both as a title and as a subtitle
		// ends with the container from this second update, since it runs last.
		XTDBUpdate.execute(writer,"UPDATE localized_title INNER JOIN xt_container ON xt_container.id_main_language_subtitle = localized_title.id_xt_localized_title SET localized_title.idXTContainer = xt_container.id_xt_container;");
		XTDBUpdate.execute(writer,"create index theDiscountCoupon on XTOrder(theDiscountCoupon);");

		// Stores days from now to the event start, e.g. a start ten days ahead gives 10 and a past
		// start gives a negative number; it is recomputed only here, so it is exact only on the
		// day of the start.
		XTDBUpdate.execute(writer,"update xt_event set theProximity = DATEDIFF(xt_event.the_date_start,now());");
		
		XTDBUpdate.execute(writer,"create index idXTUserLastModification on xt_container(idXTUserLastModification);");
		XTDBUpdate.execute(writer,"create index idXTUIStore on xt_container(idXTUIStore);");
		XTDBUpdate.execute(writer,"create index idXTMetaDataPreset on xt_container(idXTMetaDataPreset);");
		XTDBUpdate.execute(writer,"create index idXTEvent on xt_container(idXTEvent);");
		XTDBUpdate.execute(writer,"create index id_xt_address on xt_container(id_xt_address);");
		XTDBUpdate.execute(writer,"create index id_owner on xt_container(id_owner);");
		XTDBUpdate.execute(writer,"create index id_author on xt_container(id_author);");
		XTDBUpdate.execute(writer,"create index id_xt_product on xt_container(id_xt_product);");
		XTDBUpdate.execute(writer,"create index id_xt_container on xt_product(id_xt_container);");
		XTDBUpdate.execute(writer,"create index idMainSubcontainer on xt_container(idMainSubcontainer);");
		XTDBUpdate.execute(writer,"create index idXTContainerAlias on xt_container(idXTContainerAlias);");
		XTDBUpdate.execute(writer,"create index theInheritance on xt_container(theInheritance);");
		
		XTDBUpdate.execute(writer,"create index idXTContainer on XTContainerAction(idXTContainer);");
		XTDBUpdate.execute(writer,"create index theHTTPStatusCode on XTContainerAction(theHTTPStatusCode);");
		
		// Flags a container as founder when it has no parent (the LEFT JOIN leaves p NULL) or its
		// inheritance differs from the parent's; the two explicit NULL tests are needed because !=
		// yields NULL, not true, when either side is NULL. Rows that match none of these
		// conditions are not reset to false.
		XTDBUpdate.execute(writer,"UPDATE xt_container LEFT JOIN xt_container AS p ON p.id_xt_container = xt_container.id_parent_container "
									+ "SET xt_container.flagFounder = TRUE "
									+ "WHERE xt_container.theInheritance != p.theInheritance "
										+ "OR p.id_xt_container IS NULL "
										+ "OR( p.theInheritance IS NULL AND xt_container.theInheritance IS NOT NULL) "
										+ "OR( p.theInheritance IS NOT NULL AND xt_container.theInheritance IS NULL);");
		
		XTDBUpdate.execute(writer,"create index theRedirectURL ON XTContainerAction(theRedirectURL);");
		XTDBUpdate.execute(writer,"create index theInheritance on XTUser(theInheritance);");
		// For two permanent redirects where A points to "/" plus B's URL, A takes B's target, so A
		// -> /x and B (x) -> /y leave A -> /y.
		XTDBUpdate.execute(writer,"UPDATE XTContainerAction AS A "
									+ "INNER JOIN XTContainerAction AS B ON A.theRedirectURL = CONCAT('/' , B.theURL) "
									+ "SET A.theRedirectURL = B.theRedirectURL "
									+ "WHERE B.theHTTPStatusCode = 301 "
									+ "AND A.theHTTPStatusCode = 301;");
		// Session IDs stored on users are cleared at every start.
		XTDBUpdate.execute(writer,"UPDATE XTUser set theLastKnownSessionID = NULL;");
		XTDBUpdate.execute(writer,"CREATE INDEX theKey on XTGlobalVar(theKey);");
		XTDBUpdate.execute(writer,"create index id_xt_main_address on XTUser(id_xt_main_address);");
		XTDBUpdate.execute(writer,"create index flag_confirmed on XTUser(flag_confirmed);");
		XTDBUpdate.execute(writer,"create index flag_access_level on XTUser(flag_access_level);");
		XTDBUpdate.execute(writer,"create index flag_language_code on localized_content(flag_language_code);");
		XTDBUpdate.execute(writer,"create index flag_kind on localized_content(flag_kind);");
		XTDBUpdate.execute(writer,"create index idXTContainerRelated on XTMetaData(idXTContainerRelated);");
		XTDBUpdate.execute(writer,"create index idXTContainerHTMLHead on localized_content(idXTContainerHTMLHead);");
		XTDBUpdate.execute(writer,"create index id_xt_container on localized_multimedia_content(id_xt_container);");
		
		// The page cache table is emptied at every start.
		XTDBUpdate.execute(writer,"DELETE FROM XTPageCache;");

	}

	/**
	 * the versioned updates, each applied while the stored version is below its own
	 */
	private static void doDBUpdates(Statement writer, int storedVers) {
		// Each block runs when the stored version is below its number; a storedVers of 0, set
		// after the version table had to be created, runs them all. An ALTER that adds an existing
		// column fails and is only logged.
		if (storedVers < 308) {
			XTDBUpdate.execute(writer,"ALTER TABLE xt_container ADD theQueryHash VARCHAR(50);");
			XTDBUpdate.execute(writer,"ALTER TABLE xt_container ADD flagFounder TINYINT;");
			XTDBUpdate.execute(writer,"ALTER TABLE xt_event ADD theProximity INT;");
			XTDBUpdate.execute(writer,"ALTER TABLE XTUser ADD theLastKnownSessionID VARCHAR(255);");
		}
	}

	private static final Logger log = Logger.getLogger(XTDBUpdate.class);


	/**
	 * perform a no query update
	 * 
	 * @param writer the statement used to run the sql
	 * @param sql the sql to run
	 * @return the result of Statement.execute, false on error
	 */
	public static boolean execute(Statement writer, String sql) {
		// Returns Statement.execute's result, which is false for DDL and update counts as well as
		// for errors here, so false alone does not signal a failure.
		try 
			{
				log.debug(sql);
				return writer.execute(sql); 
			}
		catch (Exception e) 
			{
				// With debug logging on, the full stack trace is printed; otherwise only the
				// message is logged as an error.
				if(log.isDebugEnabled()) e.printStackTrace();
				else log.error(e.getMessage());
				return false;
			}
	}
	/**
	 * Closes the statement before its connection and guards each separately, so a failure closing
	 * the statement still lets the connection close; null arguments are skipped.
	 */
	private static void close(Connection conn,Statement s) {
		if(s != null) {
			try {
				s.close();
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
		}
		if(conn != null) {
			try {
				conn.close();
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
		}
	}

	
	/***********************************************************************************************************************************
	 * 
	 * CHECK DB VERSION 
	 * 
	 * compare current version to the one stored in the DB.
	 * if needed applies the updates to the DB
	 * 
	***********************************************************************************************************************************/
    public static final String[] env = {"PATH=/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/sbin:/usr/local/bin:/usr/X11/bin:/usr/local/mysql/bin"};

    /**
     * Runs the repeatable fixes on every start, then applies the versioned updates only when the
     * stored version is below 308. The stored version is set to 308 afterwards, unless the
     * connection for those updates fails.
     */
    public static void checkDBVers() {
		log.info("checkDBVers XTDBUpdate");
		log.info("checkDBVers XtroProperties.currVers_XTCMS : 308");
		
		// The editing context is used for the version row and disposed in the outer finally.
		EOEditingContext ec = ERXEC.newEditingContext();
		__XTDBVERS v = null;
		
		try {
			// Stays 0 when the version fetch throws JDBCAdaptorException, which sends every
			// versioned update through.
			int storedVers = 0;

			// These two variables are reused by all three connection blocks below, each of which
			// closes them in its own finally.
			java.sql.Statement writer = null;
			java.sql.Connection conn = null;
			
			// do these ops at every server start anyway, to fix data or add indexes
			
				String userName = null;
				String password = null;
				String url = null;
				String modelName=null;

				try {
					// The model name defaults to XTCms; its connection dictionary supplies
					// username, password, URL and optional driver class.
					modelName = XtroProperties.stringForKeyWithDefault("XT.DEFAULT.MODEL_NAME", "XTCms");
					EOModel eoModel = EOModelGroup.defaultGroup().modelNamed(modelName);
					userName = (String) eoModel.connectionDictionary().objectForKey("username");
					password = (String) eoModel.connectionDictionary().objectForKey("password");
					url = (String) eoModel.connectionDictionary().objectForKey("URL");
					
					String driverName = (String) eoModel.connectionDictionary().objectForKey("driver");
					// The driver class is loaded only when the dictionary names one; any failure
					// in this block is printed and leaves the settings as they were, possibly
					// null, for getConnection.
					if (driverName != null)	Class.forName(driverName);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
	
					// A SQLException here skips the remaining fixes but does not stop the version
					// check that follows.
					conn = DriverManager.getConnection(url, userName, password);
					writer = conn.createStatement();
					
					doDbOps(writer);
					
				} catch (SQLException e) {
					e.printStackTrace();

				} finally {
					XTDBUpdate.close(conn, writer);
				}
				
			
			try {
				NSArray<__XTDBVERS> vl = __XTDBVERS.fetchAll__XTDBVERSs(ec);
				// With no version row, one is inserted with 308 and the method returns, skipping
				// the versioned updates altogether.
				if (vl == null || vl.count() <= 0) {
					v = new __XTDBVERS();
					ec.insertObject(v);
					v.setTheDate(new NSTimestamp());
					v.setTheVers(308);
					ec.saveChanges();
					return;
				} else {
					// Only the first row is read; any further rows are ignored.
					v = vl.objectAtIndex(0);
					storedVers = v.theVers();
				}
			} catch (JDBCAdaptorException ee) {
	
				// if no base table exists create one by default, on a fresh connection
				try {
					// A fresh connection is opened because the first one was closed after doDbOps;
					// after this block v is still null and storedVers 0.
					conn = DriverManager.getConnection(url, userName, password);
					writer = conn.createStatement();
					XTDBUpdate.execute(writer, "CREATE TABLE __XTDBVERS (id INT NOT NULL, theDate DATE, theVers INT NOT NULL);");
					XTDBUpdate.execute(writer, "ALTER TABLE __XTDBVERS ADD PRIMARY KEY (id);");
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					XTDBUpdate.close(conn, writer);
				}

				// then go on with the DB updates

			}	catch (IllegalStateException e) {
				// An IllegalStateException from the fetch ends the check without versioned updates
				// or any version write.
				e.printStackTrace();
				return;
			}

			// if stored DB version is equal or higher to the current one
			// do nothing, no more upgrades needed
			if (storedVers >= 308)
				return;
			
			// -------- DB BINARY UPDATES FOLLOWS = IT'S TIME TO UPDATE DATABASE ACCORDINGLY ----------
			
			// here follow below the changes to the DB Model implemented in
			// xtro versions.
			// Remember : Always adjust also the EOModel manually.
			
			
			try {
	
				// A SQLException while connecting returns early, leaving the stored version
				// unchanged so the updates are attempted on the next start.
				conn = DriverManager.getConnection(url, userName, password);
				writer = conn.createStatement();
	
				doDBUpdates(writer,storedVers);
				
			} catch (SQLException e) {
				e.printStackTrace();
				// the stored version is kept, so the updates run again on the next start
				return;
			} finally {
				XTDBUpdate.close(conn, writer);
			}

			
			// store the correct version in the DB

			if (v == null)	v = __XTDBVERS.create__XTDBVERS(ec, 308);
			// v was null only on the table-creation path, where create__XTDBVERS supplies a new
			// row; in both cases the row ends at 308 with the current date.
			v.setTheDate(new NSTimestamp());
			v.setTheVers(308);
			ec.saveChanges();
		} finally {
			// Runs on every exit path, including the early returns above.
			ec.dispose();
			ec = null;
		}

	}
	/**
	 * detects whether the SNSPush class is on the classpath
	 */
	private static Boolean hasSNSPush = null;
	/**
	 * The result is computed once and cached, false included, so later calls never retry the
	 * lookup; Class.forName also initializes the class when it is found.
	 */
	public static boolean hasSNSPush() { 
		if (hasSNSPush == null) {
		    try
		    {
		      Class.forName("it.belmedor.sns.SNSPush");
		      hasSNSPush = true;
		      log.info("loaded!");
		    } 
		    catch (ClassNotFoundException ex) {
		    	log.error("\n**************************************\n\nNo SNSPush.framework loaded\n\n**************************************");
		    	hasSNSPush = false;
		    }
		}
	    return(hasSNSPush);
	 }
	
}
