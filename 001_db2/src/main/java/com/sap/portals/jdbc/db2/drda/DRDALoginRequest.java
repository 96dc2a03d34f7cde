package com.sap.portals.jdbc.db2.drda;

import com.sap.portals.jdbc.base.BaseWarnings;
import com.sap.portals.jdbc.db2.DB2ImplConnection;

import java.sql.SQLException;
import java.util.Map;

/**
 * The login: EXCSAT and ACCSEC, then SECCHK and ACCRDB. The server's attributes and product are
 * kept in the communication object.
 */
public class DRDALoginRequest extends DRDARequest {

	/**
	 * The product id this driver gives: three letters, then version, release and modification
	 * (10, 03, 0). Derby's Network Server, which stands in for the DB2 server here, serves only
	 * requesters whose product id starts with DNC, and reads the features it may use from the level.
	 */
	static final String PRODUCT_ID = "DNC10030";

	/** Whether to ask for the XA transaction manager. */
	public boolean useTXNMGR;
	/** 3: user id and password (the default), 4: user id only. */
	public int securityMechanism = 3;

	public DRDALoginRequest(DB2ImplConnection connection, DRDACommunication comm, DRDAByteOrderedDataReader reader,
			DRDAByteOrderedDataWriter writer) {
		super(connection, comm, reader, writer);
	}

	public void setSecurityMechanism(String mechanism) {
		if (mechanism != null) {
			securityMechanism = Integer.parseInt(mechanism);
		}
	}

	/** The RDB name: blank-padded to 18 characters, as DRDA asks. */
	byte[] rdbName() {
		return writer.padded(connection.databaseName, 18);
	}

	/**
	 * Exchanges attributes and the security mechanism, then sends the security check and the
	 * access to the database; processReply reads the answer to these.
	 */
	public void submitRequest() throws SQLException {
		byte[] managers = DRDAByteOrderedDataWriter.ddm(MGRLVLLS, levels(AGENT, 7), levels(SQLAM, SQLAM_LEVEL),
			levels(RDB, 7), levels(SECMGR, 7), levels(CMNTCPIP, 5), useTXNMGR ? levels(XAMGR, 7) : new byte[0]);
		writer.command(EXCSAT, DRDAByteOrderedDataWriter.ddm(EXTNAM, writer.string("DB2ImplConnection")), managers,
			DRDAByteOrderedDataWriter.ddm(SRVCLSNM, writer.string("QDB2/JVM")),
			DRDAByteOrderedDataWriter.ddm(SRVNAM, writer.string(comm.socket.getLocalAddress().getHostName())),
			DRDAByteOrderedDataWriter.ddm(SRVRLSLV, writer.string(PRODUCT_ID)));
		writer.command(ACCSEC, DRDAByteOrderedDataWriter.scalar(SECMEC, securityMechanism, 2),
			DRDAByteOrderedDataWriter.ddm(RDBNAM, rdbName()));
		writer.send();
		for (DRDAByteOrderedDataReader.Ddm d : receive(null)) {
			Map<Integer, byte[]> params = DRDAByteOrderedDataReader.params(d.data);
			if (d.codePoint == EXCSATRD) {
				comm.serverClassName = text(params.get(SRVCLSNM));
				comm.ServerReleaseLevel = text(params.get(SRVRLSLV));
				byte[] levels = params.get(MGRLVLLS);
				for (int i = 0; levels != null && i + 4 <= levels.length; i += 4) {
					int manager = DRDAByteOrderedDataReader.network(levels, i, 2);
					int level = DRDAByteOrderedDataReader.network(levels, i + 2, 2);
					if (manager == SQLAM) {
						comm.SQLAMLevel = level;
					} else if (manager == XAMGR) {
						comm.supportsXA = level >= 7;
					}
				}
			} else if (d.codePoint == ACCSECRD && params.get(SECCHKCD) != null) {
				throw comm.exceptions.getException(7102, new String[] { String.valueOf(params.get(SECCHKCD)[0]) });
			}
		}
		writer.command(SECCHK, DRDAByteOrderedDataWriter.scalar(SECMEC, securityMechanism, 2),
			DRDAByteOrderedDataWriter.ddm(RDBNAM, rdbName()),
			DRDAByteOrderedDataWriter.ddm(USRID, writer.string(connection.user)),
			securityMechanism == 4 ? new byte[0] : DRDAByteOrderedDataWriter.ddm(PASSWORD, writer.string(connection.password)));
		writer.command(ACCRDB, DRDAByteOrderedDataWriter.ddm(RDBNAM, rdbName()),
			DRDAByteOrderedDataWriter.scalar(RDBACCCL, SQLAM, 2),
			DRDAByteOrderedDataWriter.ddm(PRDID, writer.string(PRODUCT_ID)),
			DRDAByteOrderedDataWriter.ddm(TYPDEFNAM, writer.string("QTDSQLASC")),
			DRDAByteOrderedDataWriter.ddm(TYPDEFOVR, DRDAByteOrderedDataWriter.scalar(CCSIDSBC, 1208, 2),
				DRDAByteOrderedDataWriter.scalar(CCSIDDBC, 1200, 2), DRDAByteOrderedDataWriter.scalar(CCSIDMBC, 1208, 2)),
			DRDAByteOrderedDataWriter.ddm(CRRTKN, writer.string("JDB" + Long.toHexString(System.nanoTime()).toUpperCase())));
		writer.send();
	}

	/** Reads the security check and access replies: the server's product id and interrupt token. */
	public void processReply(BaseWarnings warnings) throws SQLException {
		for (DRDAByteOrderedDataReader.Ddm d : receive(warnings)) {
			Map<Integer, byte[]> params = DRDAByteOrderedDataReader.params(d.data);
			if (d.codePoint == SECCHKRM && params.get(SECCHKCD) != null && params.get(SECCHKCD)[0] != 0) {
				throw comm.exceptions.getException(7102, new String[] { String.valueOf(params.get(SECCHKCD)[0]) });
			} else if (d.codePoint == ACCRDBRM) {
				comm.productId = text(params.get(PRDID));
				connection.cancelToken = params.get(RDBINTTKN);
			}
		}
	}

	private static byte[] levels(int manager, int level) {
		return new byte[] { (byte) (manager >> 8), (byte) manager, (byte) (level >> 8), (byte) level };
	}

	private String text(byte[] bytes) {
		return bytes == null ? null : comm.defaultCCSIDTransliterator.decode(bytes, 0, bytes.length).trim();
	}
}
