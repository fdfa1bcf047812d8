/*
 * Runs a SQL query against SQL Server over JDBC through MsSqlConnectionManager and returns the
 * rows as a JSON array. It also finds a stored SQL Server credential that can log in to a host.
 * runMsSqlQuery hands a MsSqlResult to executeSqlQuery, which fills it in place: success sets
 * status and output, and failure sets only a description. getMsSqlWorkingCredenttial tries
 * credentials one by one through isWorkingMsSqlCredential, and each try opens and closes its own
 * connection.
 */
package com.sydanor.discoveryagentclient.mssql;

import com.sydanor.discoveryagentclient.ClientConstants;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsSqlUtils
{
    private static final String CLASSNAME = "MsSqlUtils";

    private static final ClientLogger logger = ClientLogger.getLogger();
    
    public static MsSqlResult runMsSqlQuery(String host, Integer port, String userName, String password, String db, String query, boolean isWindowsAuthMode, String InstanceName, boolean IsMssqlProbe) {
    	
    	logger.logInfo(CLASSNAME, "Host Received To MSSQL Probe Is : " + host);
        // The result starts as failed and becomes successful only if executeSqlQuery reaches its
        // end. The value executeSqlQuery returns is ignored, since it is this same object.
        MsSqlResult msSqlResult = new MsSqlResult(false);
        MsSqlConnectionManager connectionManager = new MsSqlConnectionManager(host, port, userName, password ,db);
        executeSqlQuery(connectionManager, msSqlResult, query, isWindowsAuthMode, InstanceName, IsMssqlProbe);
        return msSqlResult;
    }

    private static MsSqlResult executeSqlQuery(MsSqlConnectionManager connectionManager, MsSqlResult msSqlResult, String query, boolean isWindowsAuthMode, String InstanceName, boolean IsMssqlProbe) {
        try {
        	Connection connection;
        	if(isWindowsAuthMode)
        		 connection = connectionManager.getWindowsAuthenticateConnnection();
        		else
        		 connection = connectionManager.getConnection();

            Statement statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(query);

            ResultSetMetaData metaData = resultSet.getMetaData();

            // A HashSet drops duplicate column names and does not keep column order, so each row
            // object holds one key per distinct name.
            Set<String> columns = new HashSet<>();

            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                columns.add(metaData.getColumnName(i));
            }

            JSONArray jsonArray = new JSONArray();

            while (resultSet.next()) {
                JSONObject jsonObject = new JSONObject();
                columns.forEach(column -> {
                    try {
                        // A SQL NULL becomes the text "null". A column that throws is logged and
                        // left out of that row.
                        jsonObject.put(column, String.valueOf(resultSet.getString(column)));
                    } catch (SQLException e) {
                        logger.logErrorPrintStackTrace("An error occurred while processing", e);
                    }
                });
                jsonArray.put(jsonObject);
            }
            
            // One extra object, holding the port and asset name, is added after the rows, so three
            // rows produce an array of four elements.
            JSONObject jsonObject= new JSONObject();
            jsonObject.put("Server Port", connectionManager.getPort());
            
            //Run query to fetch Instance Name on MSSQL while using SQL Server Authentication.
            try {
            	  // This yields the text after the backslash in @@SERVERNAME, so "HOST\SQLEXPRESS"
            	  // gives "SQLEXPRESS". With no backslash, CHARINDEX returns 0 and the whole name
            	  // is kept. Running it on the same Statement closes the row ResultSet, which was
            	  // already fully read.
            	  String SQLQuery = "SELECT SUBSTRING(@@SERVERNAME, CHARINDEX('\\', @@SERVERNAME) + 1, LEN(@@SERVERNAME))";
                  ResultSet resultSetInstanceName = statement.executeQuery(SQLQuery);
                  
                  // An empty name on a probe, or the markers "defined" and "undefined", are
                  // replaced by the server's value. Any other name, including null or an empty
                  // name outside a probe, is stored as given.
                  if(InstanceName != null && InstanceName.isEmpty() && IsMssqlProbe) {
                  	logger.logInfo(CLASSNAME, "Fetching Instance Name SQL Server Authentication");
                  	if (resultSetInstanceName.next() ) {
                  		InstanceName = resultSetInstanceName.getString(1);
                       }
                  		jsonObject.put("Asset Name",InstanceName);
                  }
                  
                  else if(InstanceName != null && (InstanceName.equalsIgnoreCase("defined") || InstanceName.equalsIgnoreCase("undefined"))) {
                  	if (resultSetInstanceName.next()) {
                  		InstanceName = resultSetInstanceName.getString(1);
                          }
                  		jsonObject.put("Asset Name", InstanceName);
                  	}
                    else
                  	jsonObject.put("Asset Name",InstanceName);
            	
            } catch (Exception e) {
            	// A failure here is only logged, and the query still counts as successful with the
            	// rows already gathered.
            	logger.logErrorPrintStackTrace("An error occurred while processing", e);
            	logger.logInfo(CLASSNAME, "Error fetching MSSQL Instance name using SQL Server Auth");
            } 
            
            logger.logInfo(CLASSNAME, "connectionManager port : "+ connectionManager.getPort());
                       
            jsonArray.put(jsonObject);
            
            logger.logInfo(CLASSNAME, "jsonArray : "+ jsonArray);
            msSqlResult.setStatus(true);
            msSqlResult.setOutput(jsonArray);
        } catch (ClassNotFoundException e) {
            // Each error kind sets only the description, so the status stays false and the output
            // stays unset.
            msSqlResult.setDescription("No JDBC driver for MSSQL found");
        } catch (SQLException e) {
            msSqlResult.setDescription(e.getMessage());
        }  catch (Exception e) {
            msSqlResult.setDescription(e.getMessage() != null ? e.getMessage() : e.getClass().getName());
        } finally {
            // The connection is closed on every path, including errors.
            connectionManager.closeConnection();
        }
        return msSqlResult;
    }

    /**
     * A credential counts as working when a connection opens and a statement is created without
     * any exception. No query is run, and no database is passed.
     */
    public static boolean isWorkingMsSqlCredential(String host, Integer port, String userName, String password) {
        MsSqlConnectionManager connectionManager = new MsSqlConnectionManager(host, port, userName, password,null);

        try {
            Connection connection = connectionManager.getConnection();
            Statement statement = connection.createStatement();
            return statement != null;
        } catch (Exception e) {
            return false;
        } finally {
            connectionManager.closeConnection();
        }
    }

    /**
     * Credentials are tried in list order, each with a full connection attempt. The first one of
     * type SQL_SERVER that connects is returned, and the method returns null when none does.
     */
    public static Credential getMsSqlWorkingCredenttial(String host, Integer port) {
        List<Credential> allCredentials = CredentialUtils.getAllCredentials();

        List<Credential> selectedCredentials = new ArrayList<>();
        for (Credential credential : allCredentials) {
            if (credential.getCredentialType().equals(ClientConstants.CredentialTypes.SQL_SERVER)) {
                selectedCredentials.add(credential);
            }
        }
        logger.logInfo(CLASSNAME, "credential count: "+ selectedCredentials.size());

        for (Credential selectedCredential : selectedCredentials) {
            String user = selectedCredential.getUserName();
            String pass = selectedCredential.getPassword();
            boolean credSuccess = isWorkingMsSqlCredential(host, port, user, pass);
            logger.logInfo(CLASSNAME, "Credential success check for : "+ selectedCredential.getId() + " : "+credSuccess);
            if (credSuccess)
            {
            	logger.logInfo(CLASSNAME, "selected cred : "+ selectedCredential.getId());
                return selectedCredential;
            }
        }
        return null;
    }
}
