/*
 * Imitates the editing context over plain JDBC. Unlike WebObjects, which saves only changed
 * objects inside one database transaction, saveChanges here issues an UPDATE for every fetched
 * object and an INSERT for each new one, each on a connection of its own, and a new row's id is
 * its table's MAX(id) plus one.
 */
package com.webobjects.eocontrol;

import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.foundation.NSArray;
import com.webobjects.jdbcadaptor.JDBCAdaptorException;

import er.extensions.eof.ERXDatabase;
import er.extensions.eof.ERXDatabaseContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the EOEditingContext class of WebObjects' EOControl framework. It works over JDBC
 * with the connection dictionary of the model that holds the entity; the table is named as the
 * entity and its primary key is "id".
 */
public class EOEditingContext {

	private final List<EOGenericRecord> inserted = new ArrayList<EOGenericRecord>();
	private final List<EOGenericRecord> fetched = new ArrayList<EOGenericRecord>();

	public void insertObject(EOGenericRecord object) {
		object.editingContext = this;
		inserted.add(object);
	}

	/** Every row of the entity's table, as objects of the entity's class. */
	@SuppressWarnings("unchecked")
	public <T extends EOGenericRecord> NSArray<T> objectsForEntityNamed(String entityName) {
		EOModel model = model(entityName);
		NSArray<T> objects = new NSArray<T>();
		try (Connection c = connection(model); ResultSet rs = c.createStatement().executeQuery("SELECT * FROM " + entityName)) {
			Class<?> entityClass = Class.forName(model.entityClassNames().get(entityName));
			while (rs.next()) {
				T object = (T) entityClass.getDeclaredConstructor().newInstance();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					object.values.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
				object.editingContext = this;
				fetched.add(object);
				objects.add(object);
			}
		} catch (SQLException e) {
			throw new JDBCAdaptorException(e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return objects;
	}

	/** Updates the fetched objects and inserts the new ones under the next free id. */
	public void saveChanges() {
		for (EOGenericRecord object : fetched) {
			String entityName = object.entityName();
			try (Connection c = connection(model(entityName))) {
				List<String> keys = new ArrayList<String>(object.values.keySet());
				keys.remove("id");
				keys.add("id");
				execute(c, "UPDATE " + entityName + " SET " + String.join(" = ?, ", keys.subList(0, keys.size() - 1)) + " = ? WHERE id = ?", keys, object);
			} catch (SQLException e) {
				throw new JDBCAdaptorException(e);
			}
		}
		for (EOGenericRecord object : inserted) {
			String entityName = object.entityName();
			try (Connection c = connection(model(entityName));
					ResultSet rs = c.createStatement().executeQuery("SELECT COALESCE(MAX(id), 0) + 1 FROM " + entityName)) {
				rs.next();
				object.values.put("id", rs.getInt(1));
				List<String> keys = new ArrayList<String>(object.values.keySet());
				String sql = "INSERT INTO " + entityName + " (" + String.join(", ", keys) + ") VALUES (?" + ", ?".repeat(keys.size() - 1) + ")";
				execute(c, sql, keys, object);
			} catch (SQLException e) {
				throw new JDBCAdaptorException(e);
			}
		}
		fetched.addAll(inserted);
		inserted.clear();
	}

	public void dispose() {
		inserted.clear();
		fetched.clear();
	}

	private static void execute(Connection c, String sql, List<String> keys, EOGenericRecord object) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < keys.size(); i++)
				ps.setObject(i + 1, object.values.get(keys.get(i)));
			ps.executeUpdate();
		}
	}

	private static Connection connection(EOModel model) {
		return new ERXDatabaseContext(new ERXDatabase(model)).availableChannel();
	}

	private static EOModel model(String entityName) {
		for (EOModel model : EOModelGroup.defaultGroup().models())
			if (model.entityClassNames().containsKey(entityName))
				return model;
		throw new IllegalStateException("no loaded model has the entity " + entityName);
	}
}
