package com.sap.portals.jdbc.db2.drda;

import com.sap.portals.util.UtilException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a chain of request DSSs and sends it. DDM lengths and code points are in network order;
 * the numbers of data objects follow the byte order set (big-endian as open() sets it).
 */
public class DRDAByteOrderedDataWriter {

	private static final int RQSDSS = 1;
	private static final int OBJDSS = 3;

	private final DRDACommunication comm;
	private final DRDATransliterator transliterator;
	private final List<byte[]> chain = new ArrayList<>();
	private final List<Integer> types = new ArrayList<>();
	private boolean bigEndian;

	public DRDAByteOrderedDataWriter(DRDACommunication comm, DRDATransliterator transliterator) {
		this.comm = comm;
		this.transliterator = transliterator;
	}

	public void setToBigEndian() {
		bigEndian = true;
	}

	/** The text in the DDM layer's CCSID. */
	public byte[] string(String text) {
		return transliterator.encode(text);
	}

	/** The text in the DDM layer's CCSID, blank-padded to length. */
	public byte[] padded(String text, int length) {
		StringBuilder s = new StringBuilder(text);
		while (s.length() < length) {
			s.append(' ');
		}
		return string(s.toString());
	}

	/** A number of size bytes in the byte order set. */
	public byte[] number(long value, int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[bigEndian ? size - 1 - i : i] = (byte) (value >> (8 * i));
		}
		return b;
	}

	/** A DDM object: length, code point and the parts. */
	public static byte[] ddm(int codePoint, byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int length = 4;
		for (byte[] part : parts) {
			length += part.length;
		}
		out.write(length >> 8);
		out.write(length);
		out.write(codePoint >> 8);
		out.write(codePoint);
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	/** A DDM scalar holding a number of size bytes in network order. */
	public static byte[] scalar(int codePoint, long value, int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[size - 1 - i] = (byte) (value >> (8 * i));
		}
		return ddm(codePoint, b);
	}

	/** Adds a command with its parameters as a request DSS with a new correlation id. */
	public void command(int codePoint, byte[]... parameters) {
		chain.add(ddm(codePoint, parameters));
		types.add(RQSDSS);
	}

	/** Adds the command data objects of the last command as an object DSS. */
	public void object(byte[]... objects) {
		byte[] all = ddm(0, objects);
		chain.add(Arrays.copyOfRange(all, 4, all.length));
		types.add(OBJDSS);
	}

	/** Sends the chain: every DSS but the last is chained, objects share their command's id. */
	public void send() throws SQLException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int correlator = 0;
		for (int i = 0; i < chain.size(); i++) {
			byte[] ddm = chain.get(i);
			int length = ddm.length + 6;
			correlator += types.get(i) == OBJDSS ? 0 : 1;
			int format = types.get(i);
			if (i + 1 < chain.size()) {
				format |= 0x40 | (types.get(i + 1) == OBJDSS ? 0x10 : 0);
			}
			out.write(length >> 8);
			out.write(length);
			out.write(0xD0);
			out.write(format);
			out.write(correlator >> 8);
			out.write(correlator);
			out.writeBytes(ddm);
		}
		chain.clear();
		types.clear();
		try {
			comm.getSocket().getOutputStream().write(out.toByteArray());
			comm.getSocket().getOutputStream().flush();
		} catch (IOException e) {
			throw comm.exceptions.getException(e);
		}
	}

	/** Drops what was not sent and closes the socket. */
	public void close() throws UtilException {
		chain.clear();
		types.clear();
		try {
			comm.getSocket().close();
		} catch (IOException e) {
			throw new UtilException(e);
		}
	}
}
