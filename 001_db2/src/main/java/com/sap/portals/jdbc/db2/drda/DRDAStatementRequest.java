package com.sap.portals.jdbc.db2.drda;

import com.sap.portals.jdbc.base.BaseWarnings;
import com.sap.portals.jdbc.db2.DB2ImplConnection;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one statement in its package section: EXCSQLSET for special registers, EXCSQLIMM for
 * other statements without rows, and for a query PRPSQLSTT and OPNQRY, CNTQRY while rows remain
 * and CLSQRY. The rows of a query are read whole when it opens.
 */
public class DRDAStatementRequest extends DRDARequest {

	public boolean isCursorOpen;
	public boolean isCursorHeldOpen;
	public boolean moreData;
	public int numResultSets;
	public long updateCount;
	/** The rows of the open query, each value a Java object (null for SQL NULL). */
	public final List<Object[]> rows = new ArrayList<>();

	private final List<int[]> columns = new ArrayList<>();
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private byte[] queryInstance;
	private byte[] section;

	public DRDAStatementRequest(DB2ImplConnection connection, DRDACommunication comm, DRDAByteOrderedDataReader reader,
			DRDAByteOrderedDataWriter writer) {
		super(connection, comm, reader, writer);
	}

	/** The SQL text as a nullable mixed-character string (SQLAM level 7). */
	private byte[] sqlstt(String sql) {
		byte[] text = comm.transliteratorPool.get(1208).encode(sql);
		return DRDAByteOrderedDataWriter.ddm(SQLSTT, new byte[1], writer.number(text.length, 4), text,
			new byte[] { (byte) 0xFF });
	}

	public void execute(DRDAPackageSection packageSection, String sql, boolean specialRegister, BaseWarnings warnings)
			throws SQLException {
		writer.command(specialRegister ? EXCSQLSET : EXCSQLIMM, comm.packageManager.pkgnamcsn(packageSection, writer));
		writer.object(sqlstt(sql));
		writer.send();
		for (DRDAByteOrderedDataReader.Ddm d : receive(warnings)) {
			if (d.codePoint == SQLCARD) {
				updateCount = new Sqlca(d.data, 0).updateCount;
			}
		}
	}

	public void openQuery(DRDAPackageSection packageSection, String sql, BaseWarnings warnings) throws SQLException {
		section = comm.packageManager.pkgnamcsn(packageSection, writer);
		rows.clear();
		columns.clear();
		data.reset();
		writer.command(PRPSQLSTT, section);
		writer.object(sqlstt(sql));
		writer.command(OPNQRY, section, DRDAByteOrderedDataWriter.scalar(QRYBLKSZ, 32767, 4));
		writer.send();
		read(warnings);
		while (moreData) {
			writer.command(CNTQRY, section, DRDAByteOrderedDataWriter.scalar(QRYBLKSZ, 32767, 4),
				DRDAByteOrderedDataWriter.ddm(QRYINSID, queryInstance));
			writer.send();
			read(warnings);
		}
	}

	private void read(BaseWarnings warnings) throws SQLException {
		for (DRDAByteOrderedDataReader.Ddm d : receive(warnings)) {
			if (d.codePoint == OPNQRYRM) {
				byte[] hold = DRDAByteOrderedDataReader.params(d.data).get(SQLCSRHLD);
				queryInstance = DRDAByteOrderedDataReader.params(d.data).get(QRYINSID);
				isCursorHeldOpen = hold != null && hold[0] == (byte) 0xF1;
				isCursorOpen = true;
				numResultSets = 1;
			} else if (d.codePoint == QRYDSC) {
				// group descriptors (N-GDA 0x76, continued by CPT 0x7F): a type and a length per column
				for (int i = 0; i + 1 < d.data.length; i += d.data[i] & 0xFF) {
					int type = d.data[i + 1] & 0xFF;
					for (int j = i + 3; (type == 0x76 || type == 0x7F) && j < i + (d.data[i] & 0xFF); j += 3) {
						columns.add(new int[] { d.data[j] & 0xFF, DRDAByteOrderedDataReader.network(d.data, j + 1, 2) });
					}
				}
			} else if (d.codePoint == QRYDTA) {
				data.writeBytes(d.data);
			} else if (d.codePoint == ENDQRYRM) {
				isCursorOpen = false;
			}
		}
		boolean end = parseRows();
		moreData = isCursorOpen && !end;
	}

	/** Parses the complete rows received; true once the end of the data is reached. */
	private boolean parseRows() throws SQLException {
		byte[] b = data.toByteArray();
		int offset = 0;
		try {
			while (offset < b.length) {
				Sqlca sqlca = new Sqlca(b, offset);
				if (sqlca.code == 100) {
					return true;
				} else if (sqlca.code < 0) {
					throw comm.exceptions.getException(0, sqlca.text(), sqlca.state, sqlca.code);
				}
				int position = sqlca.end + 1;
				Object[] row = new Object[columns.size()];
				for (int i = 0; i < row.length; i++) {
					int type = columns.get(i)[0];
					if ((type & 1) == 1 && b[position++] != 0) {
						continue;
					}
					position = value(b, position, type | 1, columns.get(i)[1], row, i);
				}
				rows.add(row);
				offset = position;
			}
		} catch (IndexOutOfBoundsException incomplete) {
			// the last row goes on in the next query block
		}
		data.reset();
		data.write(b, offset, b.length - offset);
		return false;
	}

	/** Reads one value of the DRDA type into row[i] and returns the offset after it. */
	private int value(byte[] b, int offset, int type, int length, Object[] row, int i) throws SQLException {
		switch (type) {
			case 0x03: row[i] = (int) reader.number(b, offset, 4); return offset + 4;
			case 0x05: row[i] = (short) reader.number(b, offset, 2); return offset + 2;
			case 0x17: row[i] = reader.number(b, offset, 8); return offset + 8;
			case 0x0B: row[i] = Double.longBitsToDouble(reader.number(b, offset, 8)); return offset + 8;
			case 0x0D: row[i] = Float.intBitsToFloat((int) reader.number(b, offset, 4)); return offset + 4;
			case 0x0F: {
				// packed decimal: precision and scale in the length, a sign nibble last
				int precision = length >> 8, size = precision / 2 + 1;
				StringBuilder digits = new StringBuilder();
				for (int j = 0; j < size * 2 - 1; j++) {
					digits.append((b[offset + j / 2] >> (j % 2 == 0 ? 4 : 0)) & 0x0F);
				}
				BigInteger unscaled = new BigInteger(digits.toString());
				int sign = b[offset + size - 1] & 0x0F;
				row[i] = new BigDecimal(sign == 0x0D || sign == 0x0B ? unscaled.negate() : unscaled, length & 0xFF);
				return offset + size;
			}
			case 0x21: case 0x23: case 0x25: case 0x31:
				row[i] = new String(b, offset, length, StandardCharsets.UTF_8);
				return offset + length;
			case 0x33: case 0x35: case 0x3F: case 0x41: {
				int size = DRDAByteOrderedDataReader.network(b, offset, 2);
				row[i] = new String(b, offset + 2, size, StandardCharsets.UTF_8);
				return offset + 2 + size;
			}
			default:
				throw comm.exceptions.getException(7104, new String[] { Integer.toHexString(type) });
		}
	}

	public void closeQuery(BaseWarnings warnings) throws SQLException {
		if (isCursorOpen) {
			isCursorOpen = false;
			writer.command(CLSQRY, section, DRDAByteOrderedDataWriter.ddm(QRYINSID, queryInstance));
			writer.send();
			receive(warnings);
		}
		moreData = false;
	}
}
