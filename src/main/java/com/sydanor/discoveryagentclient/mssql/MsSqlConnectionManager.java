package com.sydanor.discoveryagentclient.mssql;

import com.sydanor.discoveryagentclient.ClientLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * One JDBC connection to a SQL Server (Microsoft's driver), with a SQL login or with Windows authentication.
 * Windows authentication uses the driver's NTLM scheme with the credential's user ("DOMAIN\\user" or "user") and
 * password, so it works from any machine. The connection is encrypted without checking the server certificate,
 * which SQL Server generates self-signed when none is installed.
 */
public class MsSqlConnectionManager {

	private static final String CLASSNAME = "MsSqlConnectionManager";
	private static final ClientLogger logger = ClientLogger.getLogger();
	private static final String DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	public static final int DEFAULT_PORT = 1433;

	private final String host;
	private final Integer port;
	private final String userName;
	private final String password;
	private final String database;
	private Connection connection;

	/** database may be null (the login's default database); a null port is SQL Server's 1433 */
	public MsSqlConnectionManager(String host, Integer port, String userName, String password, String database) {
		this.host = host;
		// A null port becomes 1433 here, so getPort() and the connection URL always carry a
		// number.
		this.port = port != null ? port : DEFAULT_PORT;
		this.userName = userName;
		this.password = password;
		this.database = database;
	}

	public Integer getPort() {
		return port;
	}

	/** connection with a SQL Server login */
	public Connection getConnection() throws ClassNotFoundException, SQLException {
		Properties properties = connectionProperties();
		properties.setProperty("user", userName);
		properties.setProperty("password", password);
		return connect(properties);
	}

	/** connection with a Windows login (NTLM) */
	public Connection getWindowsAuthenticateConnnection() throws ClassNotFoundException, SQLException {
		Properties properties = connectionProperties();
		properties.setProperty("integratedSecurity", "true");
		properties.setProperty("authenticationScheme", "NTLM");
		// Only a backslash after the first character splits the name: "DOM\\svc" gives domain
		// "DOM" and user "svc". "svc" or "\\svc" is sent whole as the user.
		int slash = userName.indexOf('\\');
		if (slash > 0) {
			properties.setProperty("domain", userName.substring(0, slash));
			properties.setProperty("user", userName.substring(slash + 1));
		} else {
			properties.setProperty("user", userName);
		}
		properties.setProperty("password", password);
		return connect(properties);
	}

	private Properties connectionProperties() {
		Properties properties = new Properties();
		properties.setProperty("encrypt", "true");
		properties.setProperty("trustServerCertificate", "true");
		// A null or blank database sets no databaseName, so the login's default database is used.
		// Any other name is sent trimmed.
		if (database != null && !database.trim().isEmpty()) {
			properties.setProperty("databaseName", database.trim());
		}
		return properties;
	}

	/**
	 * Loads the driver class first, so a missing driver jar surfaces as ClassNotFoundException.
	 */
	private Connection connect(Properties properties) throws ClassNotFoundException, SQLException {
		Class.forName(DRIVER);
		// Only one connection is held at a time: connecting again closes the Connection returned
		// by the previous call.
		closeConnection();
		logger.logInfo(CLASSNAME, "Connecting to SQL Server " + host + ":" + port + " as " + properties.getProperty("user"));
		connection = DriverManager.getConnection("jdbc:sqlserver://" + host + ":" + port, properties);
		return connection;
	}

	public void closeConnection() {
		if (connection == null) {
			return;
		}
		try {
			connection.close();
		} catch (SQLException e) {
			logger.logInfo(CLASSNAME, "Closing the connection to " + host + " failed: " + e.getMessage());
		}
		// The field is cleared even when close failed, so a second closeConnection does nothing.
		connection = null;
	}
}
