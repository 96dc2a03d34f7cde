package com.sap.portals.jdbc.db2.drda;

import com.sap.portals.util.UtilException;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a chain of reply DSSs into their DDM objects. Numbers in data objects follow the byte
 * order set (big-endian as open() sets it).
 */
public class DRDAByteOrderedDataReader {

	private final DRDACommunication comm;
	private boolean bigEndian;

	/** One DDM object of a reply: its code point and its data. */
	public static class Ddm {

		public final int codePoint;
		public final byte[] data;

		Ddm(int codePoint, byte[] data) {
			this.codePoint = codePoint;
			this.data = data;
		}
	}

	public DRDAByteOrderedDataReader(DRDACommunication comm) {
		this.comm = comm;
	}

	public void setToBigEndian() {
		bigEndian = true;
	}

	/** Reads DSSs up to the end of the chain and returns their objects in order. */
	public List<Ddm> readReply() throws SQLException {
		List<Ddm> objects = new ArrayList<>();
		try {
			DataInputStream in = new DataInputStream(comm.getSocket().getInputStream());
			int format;
			do {
				int length = in.readUnsignedShort();
				in.readUnsignedByte();
				format = in.readUnsignedByte();
				in.readUnsignedShort();
				boolean continued = (length & 0x8000) != 0;
				byte[] payload = new byte[(length & 0x7FFF) - 6];
				in.readFully(payload);
				while (continued) {
					// a continuation header: its length, with the continuation flag, counts itself
					int next = in.readUnsignedShort();
					continued = (next & 0x8000) != 0;
					byte[] more = new byte[(next & 0x7FFF) - 2];
					in.readFully(more);
					byte[] all = new byte[payload.length + more.length];
					System.arraycopy(payload, 0, all, 0, payload.length);
					System.arraycopy(more, 0, all, payload.length, more.length);
					payload = all;
				}
				objects.addAll(split(payload, 0, payload.length));
			} while ((format & 0x40) != 0);
		} catch (IOException e) {
			throw comm.exceptions.getException(e);
		}
		return objects;
	}

	/** The DDM objects in b from offset to end; a length with the high bit set is extended. */
	static List<Ddm> split(byte[] b, int offset, int end) {
		List<Ddm> objects = new ArrayList<>();
		while (offset + 4 <= end) {
			int length = network(b, offset, 2);
			int codePoint = network(b, offset + 2, 2);
			int header = 4;
			if ((length & 0x8000) != 0) {
				header += length & 0x7FFF;
				length = network(b, offset + 4, header - 4) + header;
			}
			byte[] data = new byte[length - header];
			System.arraycopy(b, offset + header, data, 0, data.length);
			objects.add(new Ddm(codePoint, data));
			offset += length;
		}
		return objects;
	}

	/** The parameters of a DDM collection by code point. */
	public static Map<Integer, byte[]> params(byte[] data) {
		Map<Integer, byte[]> params = new HashMap<>();
		for (Ddm d : split(data, 0, data.length)) {
			params.put(d.codePoint, d.data);
		}
		return params;
	}

	/** An unsigned number of size bytes in network order. */
	public static int network(byte[] b, int offset, int size) {
		int value = 0;
		for (int i = 0; i < size; i++) {
			value = (value << 8) | (b[offset + i] & 0xFF);
		}
		return value;
	}

	/** A signed number of size bytes in the byte order set. */
	public long number(byte[] b, int offset, int size) {
		long value = 0;
		for (int i = 0; i < size; i++) {
			value = (value << 8) | (b[offset + (bigEndian ? i : size - 1 - i)] & 0xFF);
		}
		return (value << (64 - 8 * size)) >> (64 - 8 * size);
	}

	public void close() throws UtilException {
		try {
			if (!comm.getSocket().isClosed()) {
				comm.getSocket().shutdownInput();
			}
		} catch (IOException e) {
			throw new UtilException(e);
		}
	}
}
