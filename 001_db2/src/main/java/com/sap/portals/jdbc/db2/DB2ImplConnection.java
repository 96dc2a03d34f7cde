/*
 * Implements the connection side of a database driver. open reads the connect properties, builds a
 * DRDACommunication with a big-endian reader and writer, and logs in, retrying once on a fresh
 * link after error -1403. It then checks that the server kind and license match before preparing
 * the package manager. The login and transaction requests share the comm, reader and writer, and
 * every statement made by createImplStatement also shares the writer and is recorded in
 * implStatements. Commit and rollback go through the transaction request, while endUnitOfWork
 * walks the recorded statements to free section numbers and reset cursor flags. Savepoints,
 * session settings and client information are sent as SQL through short-lived statements, and any
 * method that touches comm needs open to have run first.
 */
package com.sap.portals.jdbc.db2;

import com.sap.portals.jdbc.base.BaseClassUtility;
import com.sap.portals.jdbc.base.BaseColumn;
import com.sap.portals.jdbc.base.BaseImplConnection;
import com.sap.portals.jdbc.base.BaseImplResultSet;
import com.sap.portals.jdbc.base.BaseImplStatement;
import com.sap.portals.jdbc.base.BaseSQL;
import com.sap.portals.jdbc.db2.drda.DRDAByteOrderedDataReader;
import com.sap.portals.jdbc.db2.drda.DRDAByteOrderedDataWriter;
import com.sap.portals.jdbc.db2.drda.DRDACancelRequest;
import com.sap.portals.jdbc.db2.drda.DRDACommunication;
import com.sap.portals.jdbc.db2.drda.DRDALoginRequest;
import com.sap.portals.jdbc.db2.drda.DRDATransactionRequest;
import com.sap.portals.util.UtilException;

import java.net.Socket;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * The Implementation class of DB2Connection.
 */
public class DB2ImplConnection extends BaseImplConnection
{
	/**
	 * The RCS revision number.
	 */
	private static String footprint = "$Revision:   3.51.1.11  $";

    /**
     * The writer shared by every statement from createImplStatement; open builds it big-endian and
     * rebuilds it if the login is retried.
     */
    public DRDAByteOrderedDataWriter dataWriter;
	/**
	 * Reader used by the login and transaction requests; each statement gets its own reader from
	 * comm.createReader instead.
	 */
	public DRDAByteOrderedDataReader dataReader;
	/**
	 * Main link to host and port; its socket, server details (serverOS, serverType, supportsXA)
	 * and packageManager are read throughout the class.
	 */
	public DRDACommunication comm;
	/**
	 * Set in open: true when the databaseName property was given, false when locationName was used
	 * instead; it decides which serverOS values are refused.
	 */
	private boolean isUDBCompatible;
	public DB2Connection db2Connection;
	/**
	 * Consulted only for XA connections, where commit and rollback send XA requests only while
	 * this is true.
	 */
	public boolean inLocalTransaction;
	public boolean isXAImplConn;
	DRDACancelRequest cancelRequest;
	public byte[] cancelToken;
    /**
     * Every statement made by createImplStatement, newest first; endUnitOfWork walks this list at
     * the end of a transaction.
     */
    LinkedList implStatements;
	/**
	 * Copied from host and port in open; setUpCancelRequest opens its cancel link to this host and
	 * port pair.
	 */
	public String cancelHost;
	public String cancelPort;
	public String databaseName;
	public String addToCreateTable;
	public String collectionId;
	public String dynSectionsString;
    public int transactionIsolationLevel;

	public String grantee;
	public String grantExecute;
	public String replacePackage;
	public String packageOwner;
	public String defaultQualifier;
    public String user;
	public String password;
	public String host;
	public String port;

	public String holdCursor;
    public String stripNewlines;
    public String alternateID;
	/**
	 * Passed to each new statement as its cursor holdability; it is true unless
	 * exposeCtsIncompatibleOptions lets withholdcursors decide.
	 */
	public boolean holdCursorsOverCommit;
    public boolean useMVSTwoPhaseCommit;
    public boolean catalogIncludesSynonyms;
    public String codePageOverride;
    public boolean batchPerformanceWorkaround;
    public String securityMechanism;
    public String charSetFor65535;

    public String catalogSchema;
    public boolean useCurrentSchema;
    /**
     * Starts true, and open turns it off for serverType 1, 2, 3, 5 or 8. After that the setClient
     * methods only truncate and return their input.
     */
    private boolean sendClientInfo = true;
    public boolean allowImplicitResultSetCloseForXA;
    /** Bit mask of options to control what appears in ResultSetMetaData.
     **/
    public int resultSetMetaDataOptions = 0x0000;
	public boolean enableCancelTimeout;
    /**
     * True after open and after stopManualTransactionMode; startManualTransactionMode clears it.
     */
    public boolean inAutoCommit;
	protected DRDATransactionRequest transactionRequest;
	public DRDALoginRequest loginRequest;

    /**
     * Only stores the wrapper and prepares the statement list; no network work happens until open.
     * The single quote becomes quotingChar, which every BaseSQL built here is given.
     */
    public DB2ImplConnection (DB2Connection con)
	{
		super();
		quotingChar = '\'';
		db2Connection = con;
		implStatements = new LinkedList();
	}

	/**
	 * Returns the main comm socket, so it works only after open has created comm.
	 */
	public Socket getQueryTimeoutSocket()
	{
		return comm.socket;
	}

	/**
	 * Initialize a connection.
	 */
	public void open() throws SQLException
	{
		// Defaults set before any property is read: autocommit on, read-committed isolation, and a
		// local transaction assumed open.
		inAutoCommit = true;
		transactionIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		inLocalTransaction = true;
		isXAImplConn = isXAConnection;
		// Keys are read exactly as written, including addtoCreateTable with a lower-case t; values
		// that are not checked below are stored as they come.
		collectionId = ((String)connectProps.get("collectionId")).toUpperCase();
		databaseName = (String)connectProps.get("databaseName");
		addToCreateTable = (String)connectProps.get("addtoCreateTable");
		dynSectionsString = (String)connectProps.get("dynamicSections");
    	grantee = (String)connectProps.get("grantee");
		grantExecute = (String)connectProps.get("grantExecute");
		replacePackage = (String)connectProps.get("replacePackage");
		packageOwner = (String)connectProps.get("packageOwner");
		defaultQualifier = (String)connectProps.get("defaultQualifier");
    	user = (String)connectProps.get("user");
    	password = (String)connectProps.get("password");
    	host = (String)connectProps.get("serverName");
    	port = (String)connectProps.get("portNumber");
    	// Cancel requests go to the same server as the main link unless cancelHost or cancelPort
    	// are changed later.
    	cancelHost = host;
    	cancelPort = port;
		holdCursor = (String)connectProps.get("withholdcursors");
    	stripNewlines = (String)connectProps.get("stripNewlines");
        alternateID = (String)connectProps.get("alternateID");
        securityMechanism = (String)connectProps.get("securityMechanism");
        charSetFor65535 = (String)connectProps.get("charSetFor65535");
        // Boolean.parseBoolean is true only for "true" in any case. A null or any other text gives
        // false.
        catalogIncludesSynonyms = Boolean.parseBoolean((String)connectProps.get("catalogIncludesSynonyms"));
        codePageOverride = (String)connectProps.get("codePageOverride");
        catalogSchema = (String)connectProps.get("catalogSchema");
        useCurrentSchema = Boolean.parseBoolean((String)connectProps.get("useCurrentSchema"));
 		enableCancelTimeout = Boolean.parseBoolean((String)connectProps.get("enableCancelTimeout"));
        allowImplicitResultSetCloseForXA = Boolean.parseBoolean((String)connectProps.get("allowImplicitResultSetCloseForXA"));
        resultSetMetaDataOptions = Integer.parseInt((String)connectProps.get("resultsetMetaDataOptions"));
		// When exposeCtsIncompatibleOptions is false, both options are fixed: no batch workaround,
		// and cursors are always held over commit whatever withholdcursors says.
		if (BaseClassUtility.exposeCtsIncompatibleOptions())
		{
			batchPerformanceWorkaround = Boolean.parseBoolean((String)connectProps.get("batchPerformanceWorkaround"));
			holdCursorsOverCommit = Boolean.parseBoolean(holdCursor);
		}
		else
		{
			batchPerformanceWorkaround = false;
			holdCursorsOverCommit = true;
		}

		if (addToCreateTable != null)
		{
			addToCreateTable = addToCreateTable.toUpperCase();
		}

		// An empty user or password stops the connect before any socket is opened, with exceptions
		// 7091 and 7092.
		if (user.length() == 0)
		{
			throw exceptions.getException(7091);
		}

		if (password.length() == 0)
		{
			throw exceptions.getException(7092);
		}

		// The property given decides the mode. A databaseName such as "sample" becomes "SAMPLE"
		// with isUDBCompatible true; otherwise locationName is used with it false, and if neither
		// is present exception 7083 is thrown.
		if (databaseName != null) // UDB
		{
			databaseName = databaseName.toUpperCase();
            isUDBCompatible = true;
		}
		else // otherwise use locationName
		{
			databaseName = (String)connectProps.get("locationName");
			if (databaseName == null)
			{
				throw exceptions.getException(7083);
			}
			databaseName = databaseName.toUpperCase();
            isUDBCompatible = false;
		}

		// The writer, the reader and both requests are bound to this comm, so they must be built
		// after it, and all of them use big-endian byte order.
		comm = new DRDACommunication(this, host, port, exceptions);
		comm.setClientSideTransliteration();

		dataWriter = new DRDAByteOrderedDataWriter(comm, comm.defaultCCSIDTransliterator);
		dataWriter.setToBigEndian();

		dataReader = comm.createReader();
		dataReader.setToBigEndian();

		transactionRequest = new DRDATransactionRequest(this, comm, dataReader, dataWriter);
		loginRequest = new DRDALoginRequest(this, comm, dataReader, dataWriter);
		loginRequest.setSecurityMechanism(securityMechanism);
		// XA connections log in with useTXNMGR set.
		if (isXAConnection)
		{
			loginRequest.useTXNMGR = true;
		}

		try
		{
			loginRequest.submitRequest();
			loginRequest.processReply(warnings);
		}
		catch (SQLException se)
		{
			try
			{
				// For an XA connection to a server without XA support, the login error is replaced
				// by 7094 when the release level is known and does not start with "SQL08", or when
				// SQLAMLevel is below 7. For example, a null level with SQLAMLevel 7 rethrows the
				// original error.
				if (isXAConnection && (!comm.supportsXA))
				{
					if ((comm.ServerReleaseLevel != null && !comm.ServerReleaseLevel.startsWith("SQL08"))
						|| comm.SQLAMLevel < 7)
					{
						throw comm.exceptions.getException(7094);
					}
					throw se;
				}
				else if (se.getErrorCode() != -1403)
				{
					// Outside that XA case, only error -1403 reaches the retry below; any other
					// code is rethrown unchanged.
					throw se;
				}

				// error -1403: retry the login on a fresh connection
				comm.close();
				// The old reader, writer and requests are bound to the closed comm, so the whole
				// stack is rebuilt as above before logging in again. A second SQLException
				// propagates to the caller.
				comm = new DRDACommunication(this, host, port, exceptions);
				comm.setClientSideTransliteration();

				dataWriter = new DRDAByteOrderedDataWriter(comm, comm.defaultCCSIDTransliterator);
				dataWriter.setToBigEndian();

				dataReader = comm.createReader();
				dataReader.setToBigEndian();

				transactionRequest = new DRDATransactionRequest(this, comm, dataReader, dataWriter);
				loginRequest = new DRDALoginRequest(this, comm, dataReader, dataWriter);
				loginRequest.setSecurityMechanism(securityMechanism);
				if (isXAConnection)
				{
					loginRequest.useTXNMGR = true;
				}
				loginRequest.submitRequest();
				loginRequest.processReply(warnings);
			}
			catch (NullPointerException npe)
			{
				// A NullPointerException while deciding or retrying is replaced by the original
				// login error.
				throw se;
			}
		}

		// setServerInfo is handled by the comm object
		comm.setServerInfo();

		// These checks need setServerInfo to have filled serverOS, and the mode must match the
		// server. For example, isUDBCompatible with serverOS 3 throws 7096, and locationName mode
		// with serverOS 2 throws 7097.
		if (isUDBCompatible && (comm.serverOS == 8 || comm.serverOS == 3)) // UDB compatible connections can't be made to MVS or AS/400
		{
			throw exceptions.getException(7096);
		}

		if (!isUDBCompatible &&
			 (comm.serverOS == 2 || comm.serverOS == 6 || comm.serverOS == 4 ||
			  comm.serverOS == 1 || comm.serverOS == 5)) // Type 2 compatible connections can't be to UDB
		{
			throw exceptions.getException(7097);
		}

		// Repeats the XA support check for the case where the login itself succeeded.
		if (isXAConnection && (!comm.supportsXA))
		{
			throw comm.exceptions.getException(7094);
		}

		// For serverType 6, an XA connection logs in a second time without useTXNMGR and sets
		// useMVSTwoPhaseCommit.
		if (isXAConnection && comm.serverType == 6)
		{ // log in again without TXNMGR
			loginRequest.useTXNMGR = false;
			loginRequest.submitRequest();
			loginRequest.processReply(warnings);
         useMVSTwoPhaseCommit = true;
		}

    	// The package manager is initialized only after the login, the level fix-up and the
    	// license check, and it receives the final loginRequest.
    	comm.fixSQLAMLevels();

		checkLicense();

        comm.packageManager.initialize(loginRequest);

        // The alternateID is upper-cased with its quotes doubled, so o'neil becomes 'O''NEIL'. It
        // is sent on a fresh statement as CURRENT SQLID for serverOS 3 and as CURRENT SCHEMA for
        // any other server.
        if (alternateID != null) {
            if (comm.serverOS == 3) { // zos
                String sql =  "SET CURRENT SQLID = '" + alternateID.toUpperCase().replace("'", "''") + "'";
                DB2ImplStatement s
                    = (DB2ImplStatement) createImplStatement(1000, 1003);
                s.setup(this,warnings);
                s.setSQL(new BaseSQL(sql,0,quotingChar,new DB2EscapeTranslator(this),exceptions));
                s.execute();
                s.getNextResultType();
            } else { // udb
                String sql =  "SET CURRENT SCHEMA = '" + alternateID.toUpperCase().replace("'", "''") + "'";
                DB2ImplStatement s
                    = (DB2ImplStatement) createImplStatement(1000, 1003);
                s.setup(this,warnings);
                s.setSQL(new BaseSQL(sql,0,quotingChar,new DB2EscapeTranslator(this),exceptions));
                s.execute();
                s.getNextResultType();
            }

        }

		if (comm.serverType == 5 || comm.serverType == 2 || comm.serverType == 3
			 || comm.serverType == 1 || comm.serverType == 8)
		{
			sendClientInfo = false;
		}
	}

	/**
	 * Builds a second, independent link to cancelHost and cancelPort with its own reader and
	 * writer; close later releases them through cancelRequest.
	 */
	public void setUpCancelRequest() throws SQLException
	{
        DRDACommunication cancelComm = new DRDACommunication(this, cancelHost, cancelPort, exceptions);
		cancelComm.setClientSideTransliteration();

        DRDAByteOrderedDataWriter cancelWriter = new DRDAByteOrderedDataWriter(cancelComm, cancelComm.defaultCCSIDTransliterator);
        cancelWriter.setToBigEndian();

        DRDAByteOrderedDataReader cancelReader = cancelComm.createReader();
        cancelReader.setToBigEndian();

        cancelRequest = new DRDACancelRequest(this, cancelComm, cancelReader, cancelWriter);

		// With enableCancelTimeout, the cancel socket gets the same SO_TIMEOUT as the main socket,
		// which needs open to have run. A SocketException is turned into an SQLException.
		if (enableCancelTimeout)
		{
			try
			{
				cancelComm.getSocket().setSoTimeout(comm.getSocket().getSoTimeout());
			}
			catch (SocketException se)
			{
				throw exceptions.getException(se);
			}
		}
	}

	// Throws if the available license does not allow connecting to this kind of server.
	protected void checkLicense() throws SQLException
	{
		DB2License lic;

		try
		{
			// The license class is loaded by name. When it is absent, no restriction applies,
			// while instantiation or access failures become SQLExceptions.
			Class licenseImplClass = Class.forName("com.sap.portals.jdbc.db2.DB2License");
			Object licenseImplObject = licenseImplClass.newInstance();

			if (licenseImplObject != null)
			{
				lic = (DB2License) licenseImplObject;
				int connectionType = lic.getConnectionType();

				// A CONNECT_TO_UDB license refuses serverOS 8 or 3, and a CONNECT_TO_MVS license
				// refuses any other serverOS. Both throw 7042 with state "57015" and code -923.
				if (connectionType == DB2License.CONNECT_TO_UDB && (comm.serverOS == 8 || comm.serverOS == 3))
				{
					throw exceptions.getException(7042, null, "57015", -923);
				}
				else if (connectionType == DB2License.CONNECT_TO_MVS && comm.serverOS != 8 && comm.serverOS != 3)
				{
					throw exceptions.getException(7042, null, "57015", -923);
				}
			}
		}
		catch (ClassNotFoundException cnfe)
		{
			// no license class: nothing to check
		}
		catch (InstantiationException ie)
		{
			throw exceptions.getException(ie);
		}
		catch (IllegalAccessException iae)
		{
			throw exceptions.getException(iae);
		}
	}

	protected void startManualTransactionMode() throws SQLException
	{
		// Only clears inAutoCommit; nothing is sent to the server here.
		inAutoCommit = false;
	}

	protected void stopManualTransactionMode() throws SQLException
	{
		// The commit comes first, so work done in manual mode is ended before autocommit is marked
		// on again. If the commit throws, inAutoCommit stays false.
		commitTransaction();
		inAutoCommit = true;
	}

	protected void commitTransaction() throws SQLException
	{
		// There are three cases: XA inside a local transaction sends an XA commit, non-XA sends
		// request 1, and XA outside a local transaction sends nothing. In every case the package
		// manager then updates its sections.
		if (isXAConnection && inLocalTransaction)
		{
			transactionRequest.commitXA();
			transactionRequest.submitRequest();
			transactionRequest.processReply(warnings);
		}
		else if (!isXAConnection)
		{
			transactionRequest.submitRequest(1);
			transactionRequest.processReply(warnings);
		}

		comm.packageManager.updatePackageSections();
	}

	protected void rollbackTransaction() throws SQLException
	{
		// Mirrors commitTransaction, using rollBackXA and request 2.
		if (isXAConnection && inLocalTransaction)
		{
			transactionRequest.rollBackXA();
			transactionRequest.submitRequest();
			transactionRequest.processReply(warnings);
		}
		else if (!isXAConnection)
		{
			transactionRequest.submitRequest(2);
			transactionRequest.processReply(warnings);
		}

		comm.packageManager.updatePackageSections();
	}

	// transaction completion
	// go through and take care of:
	//   explicitly freeing non-query, non-procedure statement section numbers
	//   resetting the cursor state of the requests after commit/rollback
	public void endUnitOfWork(int status) throws SQLException
    {
		if (implStatements != null)
		{
			int cnt = implStatements.size();
			for (int idx = 0; idx < cnt; idx++)
			{
				DB2ImplStatement dis = (DB2ImplStatement)implStatements.get(idx);
				// Sections are freed only for statements that are neither cursor selects nor
				// stored procedures and have no parameter sets left. After the free, the token's
				// sectionNumber is set to 0.
				if (!dis.isCursorSelect && !dis.isStoredProc && dis.isParameterSetsEmpty())
				{
					comm.packageManager.freeThisSectionNumber(dis.packageConsistencyToken);
					if (dis.packageConsistencyToken != null)
					{
						dis.packageConsistencyToken.sectionNumber = 0;
					}
				}
				// In this branch isCursorHeldOpen is false, so the copies set isCursorOpen and
				// moreData to false on the request and on its single result set or on each of its
				// numResultSets result sets. Held cursors keep their state.
				if (dis.request != null && !dis.request.isCursorHeldOpen)
				{
					dis.request.isCursorOpen = dis.request.isCursorHeldOpen;
					dis.request.moreData = dis.request.isCursorHeldOpen;
					if (dis.resultSet != null)
					{
						dis.resultSet.request.isCursorOpen = dis.resultSet.request.isCursorHeldOpen;
						dis.resultSet.request.moreData = dis.resultSet.request.isCursorHeldOpen;
					}
                    else if (dis.resultSetArray != null)
                    {
                        for (int i = 0; i < dis.request.numResultSets; ++i)
                        {
                            dis.resultSetArray[i].request.isCursorOpen = dis.resultSetArray[i].request.isCursorHeldOpen;
                            dis.resultSetArray[i].request.moreData = dis.resultSetArray[i].request.isCursorHeldOpen;
                        }
                    }
				}
				// server type 5: a rollback (status 2) closes every cursor
				if (comm.serverType == 5 && status == 2 && dis.request != null)
				{
					dis.request.isCursorOpen = false;
					dis.request.moreData = false;
					if (dis.resultSet != null)
					{
						dis.resultSet.request.isCursorOpen = false;
						dis.resultSet.request.moreData = false;
					}
                    else if (dis.resultSetArray != null)
                    {
                        for (int i = 0; i < dis.request.numResultSets; ++i)
                        {
                            dis.resultSetArray[i].request.isCursorOpen = false;
                            dis.resultSetArray[i].request.moreData = false;
                        }
                    }
				}
		  }
	   }
	}

	protected BaseImplStatement createImplStatement(int type, int concurrency)
							throws SQLException
	{
	    // Each statement gets its own big-endian reader from comm but shares dataWriter. Adding it
	    // at the front keeps implStatements newest first.
	    DB2ImplStatement stmt = new DB2ImplStatement(this, type, concurrency, exceptions);
		stmt.setCursorHoldability(holdCursorsOverCommit);
		stmt.setAddToCreateTable(addToCreateTable);
		DRDAByteOrderedDataReader reader = comm.createReader();
		reader.setToBigEndian();
		stmt.setReader(reader);
		stmt.setWriter(dataWriter);
		implStatements.addFirst(stmt);
		return stmt;
    }

	protected int getTransactionIsolation() throws SQLException
	{
		return transactionIsolationLevel;
	}

	protected void setTransactionIsolation(int level) throws SQLException
	{
		// Worked cases: 4 (REPEATABLE_READ) is stored, and 3 matches no constant, so it throws
		// 7072 with "3". TRANSACTION_NONE is accepted only for serverOS 8 and leaves the stored
		// level as it was.
		switch (level)
		{
    		case Connection.TRANSACTION_NONE:
			{
				if (comm.serverOS != 8)
				{
					String[] parameters = { Integer.toString(level) };
					throw exceptions.getException(7072, parameters);
				}
			}
			break;
			case Connection.TRANSACTION_READ_UNCOMMITTED:
			case Connection.TRANSACTION_READ_COMMITTED:
			case Connection.TRANSACTION_REPEATABLE_READ:
			case Connection.TRANSACTION_SERIALIZABLE:
			{
				transactionIsolationLevel = level;
			}
			break;

			default:
			{
				String[] parameters = { Integer.toString(level) };
				throw exceptions.getException(7072, parameters);
			}
		}
	}

	public void close() throws SQLException
	{
      try
      {
		// The readers and writers of the main and cancel links are closed first. A UtilException
		// from any of them is rethrown as an SQLException, and comm.close is then not reached.
		if (dataReader != null)
		{
			dataReader.close();
		}
		if (dataWriter != null)
		{
			dataWriter.close();
		}
		if (cancelRequest != null)
		{
			if (cancelRequest.reader != null)
			{
				cancelRequest.reader.close();
			}
			if (cancelRequest.writer != null)
			{
				cancelRequest.writer.close();
			}
		}
      }
      catch (UtilException utilException)
      {
      	throw exceptions.getException(utilException);
      }

	    comm.close();
    }


	public void reset() throws SQLException
	{
		// Ends any pending work with a commit before the transliterator pool of comm is reset.
		commitTransaction();

		comm.transliteratorPool.reset();
	}

	public boolean isUDBCompatible()
	{
		return isUDBCompatible;
	}


	protected void setSavepoint(String savepointString)throws SQLException{
        // The savepoint name is inserted as given, without quoting, and BaseSQL gets no escape
        // translator. The statement is executed, its result type is read, and it is closed.
        String sql = "SAVEPOINT "+savepointString
                                +" ON ROLLBACK RETAIN CURSORS";

        DB2ImplStatement s
            = (DB2ImplStatement) createImplStatement(1000, 1003);
        s.setup(this,warnings);
        s.setSQL(new BaseSQL(sql,0,quotingChar,null,exceptions));
        s.execute();
        s.getNextResultType();
        s.close();
    }


    protected void implicitReleaseSavepoint(String savepointString)throws SQLException{
        // only done for server type 9
        if(comm.serverType == 9){
            String sql = "RELEASE SAVEPOINT "+savepointString;

            DB2ImplStatement s
                = (DB2ImplStatement) createImplStatement(1000, 1003);
            s.setup(this,warnings);
            s.setSQL(new BaseSQL(sql,0,quotingChar,null,exceptions));
            s.execute();
            s.getNextResultType();
            s.close();
        }
    }

    protected void releaseSavepoint(String savepointString)throws SQLException{
        // Unlike implicitReleaseSavepoint, this is always sent, whatever the serverType.
        String sql = "RELEASE SAVEPOINT "+savepointString;

        DB2ImplStatement s
            = (DB2ImplStatement) createImplStatement(1000, 1003);
        s.setup(this,warnings);
        s.setSQL(new BaseSQL(sql,0,quotingChar,null,exceptions));
        s.execute();
        s.getNextResultType();
        s.close();
    }

    protected void rollbackTransaction(String savepointString)throws SQLException{

        // Rolls back to the named savepoint through SQL rather than transactionRequest, so
        // updatePackageSections is not called here.
        String sql = "ROLLBACK TO SAVEPOINT "+savepointString;

        DB2ImplStatement s
            = (DB2ImplStatement) createImplStatement(1000, 1003);
        s.setup(this,warnings);
        s.setSQL(new BaseSQL(sql,0,quotingChar,null,exceptions));
        s.execute();
        s.getNextResultType();
        s.close();
    }

    public String getCatalog()
    throws SQLException
    {
        // Returns the upper-cased databaseName or locationName chosen in open.
        return databaseName;
    }

    public boolean supportsCancel()
    {
    	// Comes from comm, so it is valid only after open.
    	return comm.supportsCancel;
    }

	public boolean supportsSelectStarCommaColumn()
	{
		return false;
	}

    public int getEmptyRowInsertSyntax()
    {
	    return 4;
    }

	public boolean supportsQueryTimeout()
	{
		return false;
	}

    protected void fixupAutoIncrement(BaseColumn col)throws SQLException{
        // Skipped when the column has no table name or serverOS is 8. For serverOS 3 the DEFAULT
        // column is read and A, D or Y mark auto-increment; for any other server GENERATED is read
        // and only A or D do. isAutoIncrement starts empty, so when no row is found the column is
        // left unchanged.
        if(col.tableName!=null && comm.serverOS != 8){
            String isAutoIncrement="";
            if (comm.serverOS == 3){
                // Table and column names are upper-cased with quotes doubled, so table orders and
                // column id give TBNAME='ORDERS' and NAME='ID'.
                String sql
                    = 	new StringBuffer()
                        .append( "SELECT DEFAULT FROM SYSIBM.SYSCOLUMNS WHERE TBNAME='" )
                        .append( col.tableName.toUpperCase().replace("'", "''") )
                        .append( "'" )
                        .append( "AND NAME='" )
                        .append( col.name.toUpperCase().replace("'", "''") )
                        .append( "'" )
                        .toString();

                DB2ImplStatement s
                    = (DB2ImplStatement) createImplStatement(1000, 1003);
                s.setup(this,warnings);
                s.setSQL(new BaseSQL(sql,0,quotingChar,new DB2EscapeTranslator(this),exceptions));
                s.execute();
                s.getNextResultType();
                // Only the first row (fetchAtPosition(0)) and getData(1,1) are read, and the
                // result and statement are closed before the value is tested.
                BaseImplResultSet result = s.getNextResultSet();
                result.setImplStatement(s);
                result.setWarnings(warnings);
                if(result.fetchAtPosition(0)){
                    isAutoIncrement=result.getData(1,1).getString(-1,exceptions);
                }
                result.close();
                s.close();
                if ((isAutoIncrement.equalsIgnoreCase("A"))
                    || (isAutoIncrement.equalsIgnoreCase("D"))
                    || (isAutoIncrement.equalsIgnoreCase("Y")))
                    {
                        col.isAutoIncrement= true;
                    }
            }else{
                String sql
                    = 	new StringBuffer()
                        .append( "SELECT GENERATED FROM SYSIBM.SYSCOLUMNS WHERE TBNAME='" )
                        .append( col.tableName.toUpperCase().replace("'", "''") )
                        .append( "'" )
                        .append( "AND NAME='" )
                        .append( col.name.toUpperCase().replace("'", "''") )
                        .append( "'" )
                        .toString();

                DB2ImplStatement s
                    = (DB2ImplStatement) createImplStatement(1000, 1003);
                s.setup(this,warnings);
                s.setSQL(new BaseSQL(sql,0,quotingChar,new DB2EscapeTranslator(this),exceptions));
                s.execute();
                s.getNextResultType();
                BaseImplResultSet result = s.getNextResultSet();
                result.setImplStatement(s);
                result.setWarnings(warnings);
                if(result.fetchAtPosition(0)){
                    isAutoIncrement=result.getData(1,1).getString(-1,exceptions);
                }
                result.close();
                s.close();
                if ((isAutoIncrement.equalsIgnoreCase("A"))
                    || (isAutoIncrement.equalsIgnoreCase("D"))){
					col.isAutoIncrement=true;
                }
            }
        }
    }


    /**
     * For example, a 300-character name is cut to its first 255 characters. That truncated value
     * is returned whether it was sent, skipped, or failed with an SQLException.
     */
    protected String setClientApplicationName(String applName) throws SQLException {

        /* Truncate to 255 characters */
        if (applName.length() > 255)
            applName = applName.substring(0, 255);

        /* Only sent to servers that accept SET CLIENT */
        if (sendClientInfo) {
			try {
				String sql = "SET CLIENT APPLNAME '" + applName.replace("'", "''")+"'";

				DB2ImplStatement s = (DB2ImplStatement) createImplStatement(1000, 1003);
				s.setup(this, warnings);
				s.settingSpecialRegister=true;
				s.setSQL(new BaseSQL(sql, 0, quotingChar, null, exceptions));
				s.execute();
				s.getNextResultType();
				s.close();
			} catch (SQLException sE) {
				// failures are ignored
			}
		}

        return applName;
    }



    /**
     * Follows the same steps as setClientApplicationName but sends WRKSTNNAME.
     */
    protected String setClientHostName(String hostName) throws SQLException {

        /* Truncate to 255 characters */
        if (hostName.length() > 255)
            hostName = hostName.substring(0, 255);

        /* Only sent to servers that accept SET CLIENT */
        if (sendClientInfo) {
			try {
				String sql = "SET CLIENT WRKSTNNAME '"
						+ hostName.replace("'", "''")+"'";

				DB2ImplStatement s = (DB2ImplStatement) createImplStatement(1000, 1003);
				s.setup(this, warnings);
				s.settingSpecialRegister=true;
				s.setSQL(new BaseSQL(sql, 0, quotingChar, null, exceptions));
				s.execute();
				s.getNextResultType();
				s.close();
			} catch (SQLException sE) {
				// failures are ignored
			}
		}

        return hostName;
    }


    /**
     * Follows the same steps as setClientApplicationName but sends USERID.
     */
    protected String setClientUser(String clientUser) throws SQLException {
        /* Truncate to 255 characters */
        if (clientUser.length() > 255)
            clientUser = clientUser.substring(0, 255);

        /* Only sent to servers that accept SET CLIENT */
        if (sendClientInfo) {
			try {
				String sql = "SET CLIENT USERID '" + clientUser.replace("'", "''")+"'";

				DB2ImplStatement s = (DB2ImplStatement) createImplStatement(1000, 1003);
				s.setup(this, warnings);
				s.settingSpecialRegister=true;
				s.setSQL(new BaseSQL(sql, 0, quotingChar, null, exceptions));
				s.execute();
				s.getNextResultType();
				s.close();
			} catch (SQLException sE) {
				// failures are ignored
			}
		}

        return clientUser;
    }


    /**
     * Follows the same steps as setClientApplicationName but sends ACCTNG.
     */
    protected String setClientAccountingInfo(String accountingInfo) throws SQLException {
        /* Truncate to 255 characters */
        if (accountingInfo.length() > 255)
            accountingInfo = accountingInfo.substring(0, 255);

        /* Only sent to servers that accept SET CLIENT */
        if (sendClientInfo) {
			try {
				String sql = "SET CLIENT ACCTNG '"
						+ accountingInfo.replace("'", "''")+"'";

				DB2ImplStatement s = (DB2ImplStatement) createImplStatement(1000, 1003);
				s.setup(this, warnings);
				s.settingSpecialRegister=true;
				s.setSQL(new BaseSQL(sql, 0, quotingChar, null, exceptions));
				s.execute();
				s.getNextResultType();
				s.close();
			} catch (SQLException sE) {
				// failures are ignored
			}
		}

        return accountingInfo;
    }
}
