-- The XTCms database at schema version 308.
CREATE DATABASE XTCms;
USE XTCms;

CREATE TABLE xt_container (
	id_xt_container INT NOT NULL PRIMARY KEY,
	id_parent_container INT, id_owner INT, id_author INT, idXTUserLastModification INT,
	id_main_language_title INT, id_main_language_subtitle INT, id_main_language_keywords INT,
	id_main_language_intro INT, id_main_language_content INT, id_xt_main_language_multimedia_content INT,
	idXTUIStore INT, idXTMetaDataPreset INT, idXTEvent INT, id_xt_address INT, id_xt_product INT,
	idMainSubcontainer INT, idXTContainerAlias INT,
	the_name VARCHAR(255), thePublishedCountries VARCHAR(255), theAllowedClassesForRelationship VARCHAR(255),
	theBehaviour VARCHAR(255), theInheritance VARCHAR(255), theQueryHash VARCHAR(50),
	flag_layout_position INT, flag_container_class INT,
	the_published_date DATETIME, the_expiration_date DATETIME,
	flag_draft TINYINT, flagDeleted TINYINT, flagTemplate TINYINT, flag_user_managed TINYINT,
	flagTestPublished TINYINT, flagHidden TINYINT, flagShared TINYINT, flagHiddenToUsers TINYINT,
	flagFounder TINYINT
);
CREATE TABLE XTContainerAction (id INT NOT NULL PRIMARY KEY, idXTContainer INT, theURL VARCHAR(255), theRedirectURL VARCHAR(255), theHTTPStatusCode INT);
CREATE TABLE XTContainerName (id INT NOT NULL PRIMARY KEY, theName VARCHAR(255));
CREATE TABLE XTUser (id INT NOT NULL PRIMARY KEY, the_username VARCHAR(255), the_email VARCHAR(255), theUID VARCHAR(255),
	theInheritance VARCHAR(255), theLastKnownSessionID VARCHAR(255), id_xt_main_address INT, flag_confirmed TINYINT, flag_access_level INT);
CREATE TABLE xt_address (id_xt_address INT NOT NULL PRIMARY KEY, the_state VARCHAR(255));
CREATE TABLE xt_product (id_xt_product INT NOT NULL PRIMARY KEY, id_xt_container INT, theBrand VARCHAR(255));
CREATE TABLE xt_event (id_xt_event INT NOT NULL PRIMARY KEY, the_date_start DATETIME, theProximity INT);
CREATE TABLE XTOrder (id INT NOT NULL PRIMARY KEY, theDiscountCoupon VARCHAR(255));
CREATE TABLE XTOrderLine (id INT NOT NULL PRIMARY KEY, idXTOrder INT, idXTProduct INT);
CREATE TABLE XTDiscountCoupon (id INT NOT NULL PRIMARY KEY, theDiscountCode VARCHAR(255));
CREATE TABLE XTMetaData (id INT NOT NULL PRIMARY KEY, idXTContainer INT, idXTContainerRelated INT, idXTMetaDataModel INT,
	theLanguageCode VARCHAR(10), theSecretKey VARCHAR(255), theValue TEXT, theValueBigDecimal DECIMAL(38,10),
	theValueBoolean TINYINT, theValueDatetime DATETIME);
CREATE TABLE XTMetaDataModel (id INT NOT NULL PRIMARY KEY, theKey VARCHAR(255));
CREATE TABLE XTMetaDataPreset (id INT NOT NULL PRIMARY KEY, theKey VARCHAR(255));
CREATE TABLE XTProperty (id INT NOT NULL PRIMARY KEY, theKey VARCHAR(255));
CREATE TABLE XTGlobalVar (id INT NOT NULL PRIMARY KEY, theKey VARCHAR(255));
CREATE TABLE XTStringLocalizable (id INT NOT NULL PRIMARY KEY, theKey VARCHAR(255), theLanguageCode VARCHAR(10));
CREATE TABLE XTTag (id INT NOT NULL PRIMARY KEY, theTag VARCHAR(255));
CREATE TABLE XTPageCache (id INT NOT NULL PRIMARY KEY);
CREATE TABLE Art (id INT NOT NULL PRIMARY KEY, idXTContainer INT);
CREATE TABLE localized_content (id_localized_content INT NOT NULL PRIMARY KEY, id_xt_container INT,
	id_xt_container_description INT, id_xt_container_introduction INT, idXTContainerHTMLHead INT,
	flag_language_code VARCHAR(10), flag_kind INT);
CREATE TABLE localized_title (id_xt_localized_title INT NOT NULL PRIMARY KEY, idXTContainer INT, id_author INT,
	id_xt_container_keyword INT, id_xt_container_sub_title INT, id_xt_site_title INT,
	idXTMetaDataModel INT, idXTMetaDataPreset INT, flag_language_code VARCHAR(10));
CREATE TABLE localized_multimedia_content (id_localized_multimedia_content INT NOT NULL PRIMARY KEY, id_xt_container INT);
CREATE TABLE __XTDBVERS (id INT NOT NULL PRIMARY KEY, theDate DATE, theVers INT NOT NULL);
