package com.sap.portals.jdbc.db2.drda;

import com.sap.portals.jdbc.base.BaseWarnings;
import com.sap.portals.jdbc.db2.DB2ImplConnection;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.List;

/**
 * What every request shares: the code points it speaks, and turning the server's reply messages
 * and SQLCAs into exceptions and warnings.
 */
public abstract class DRDARequest {

	/** The SQLAM level this driver works at. */
	static final int SQLAM_LEVEL = 7;

	static final int EXCSAT = 0x1041, ACCSEC = 0x106D, SECCHK = 0x106E, ACCRDB = 0x2001;
	static final int CLSQRY = 0x2005, CNTQRY = 0x2006, EXCSQLIMM = 0x200A, OPNQRY = 0x200C, PRPSQLSTT = 0x200D;
	static final int RDBCMM = 0x200E, RDBRLLBCK = 0x200F, EXCSQLSET = 0x2014;
	static final int EXTNAM = 0x115E, MGRLVLLS = 0x1404, SRVCLSNM = 0x1147, SRVNAM = 0x116D, SRVRLSLV = 0x115A;
	static final int AGENT = 0x1403, SQLAM = 0x2407, RDB = 0x240F, SECMGR = 0x1440, CMNTCPIP = 0x1474, XAMGR = 0x1C01;
	static final int SECMEC = 0x11A2, RDBNAM = 0x2110, USRID = 0x11A0, PASSWORD = 0x11A1, SECCHKCD = 0x11A4;
	static final int RDBACCCL = 0x210F, PRDID = 0x112E, TYPDEFNAM = 0x002F, TYPDEFOVR = 0x0035, CRRTKN = 0x2135;
	static final int CCSIDSBC = 0x119C, CCSIDDBC = 0x119D, CCSIDMBC = 0x119E, RDBINTTKN = 0x2103, SVRCOD = 0x1149;
	static final int PKGNAMCSN = 0x2113, SQLSTT = 0x2414, QRYBLKSZ = 0x2114, QRYINSID = 0x215B, SQLCSRHLD = 0x211F;
	static final int EXCSATRD = 0x1443, ACCSECRD = 0x14AC, SECCHKRM = 0x1219, ACCRDBRM = 0x2201, SQLCARD = 0x2408;
	static final int OPNQRYRM = 0x2205, ENDQRYRM = 0x220B, QRYDSC = 0x241A, QRYDTA = 0x241B;

	public DB2ImplConnection connection;
	public DRDACommunication comm;
	public DRDAByteOrderedDataReader reader;
	public DRDAByteOrderedDataWriter writer;

	protected DRDARequest(DB2ImplConnection connection, DRDACommunication comm, DRDAByteOrderedDataReader reader,
			DRDAByteOrderedDataWriter writer) {
		this.connection = connection;
		this.comm = comm;
		this.reader = reader;
		this.writer = writer;
	}

	/**
	 * Reads the reply chain. An SQLCA with a negative SQLCODE, else a reply message of severity 8 or
	 * more, is thrown; positive SQLCODEs other than 100 (no data) become warnings.
	 */
	protected List<DRDAByteOrderedDataReader.Ddm> receive(BaseWarnings warnings) throws SQLException {
		List<DRDAByteOrderedDataReader.Ddm> reply = reader.readReply();
		SQLException error = null;
		for (DRDAByteOrderedDataReader.Ddm d : reply) {
			if (d.codePoint == SQLCARD) {
				Sqlca sqlca = new Sqlca(d.data, 0);
				if (sqlca.code < 0 && (error == null || error.getErrorCode() > 0)) {
					error = comm.exceptions.getException(0, sqlca.text(), sqlca.state, sqlca.code);
				} else if (sqlca.code > 0 && sqlca.code != 100 && warnings != null) {
					warnings.add(new SQLWarning(sqlca.text(), sqlca.state, sqlca.code));
				}
			} else if ((d.codePoint >> 8) == 0x12 || (d.codePoint >> 8) == 0x22) {
				byte[] severity = DRDAByteOrderedDataReader.params(d.data).get(SVRCOD);
				int level = severity == null ? 0 : DRDAByteOrderedDataReader.network(severity, 0, 2);
				if (level >= 8 && error == null) {
					error = comm.exceptions.getException(7101,
						new String[] { Integer.toHexString(d.codePoint).toUpperCase(), String.valueOf(level) });
				}
			}
		}
		if (error != null) {
			throw error;
		}
		return reply;
	}

	/**
	 * An SQLCA (SQLCAGRP at SQLAM level 7) read from b at offset; end is the offset after it.
	 */
	class Sqlca {

		int code;
		String state = "00000";
		String message = "";
		long updateCount;
		int end;

		Sqlca(byte[] b, int offset) {
			if (b[offset++] == (byte) 0xFF) {
				end = offset;
				return;
			}
			code = (int) reader.number(b, offset, 4);
			state = new String(b, offset + 4, 5, StandardCharsets.UTF_8);
			offset += 17;
			if (b[offset++] == 0) {
				updateCount = reader.number(b, offset + 8, 4);
				offset += 35;
				for (int i = 0; i < 3; i++) {
					// the RDB name, then the message text as mixed and as single-byte characters
					int length = DRDAByteOrderedDataReader.network(b, offset, 2);
					if (i > 0 && length > 0) {
						message = new String(b, offset + 2, length, StandardCharsets.UTF_8);
					}
					offset += 2 + length;
				}
			}
			// SQLDIAGGRP: only its null form is sent at the default diagnostic level
			end = offset + 1;
		}

		String text() {
			return "[" + code + "] " + state + ": " + message.replace('\u0014', ' ').trim();
		}
	}
}
