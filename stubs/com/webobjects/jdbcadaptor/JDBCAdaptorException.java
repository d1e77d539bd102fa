package com.webobjects.jdbcadaptor;

/**
 * Stand-in for the JDBCAdaptorException class of WebObjects' JDBC adaptor: a failed SQL statement.
 */
public class JDBCAdaptorException extends RuntimeException {

	public JDBCAdaptorException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
