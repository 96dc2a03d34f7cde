package com.sap.portals.jdbc.db2.drda;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Turns text into the bytes of one CCSID and back: 500 (EBCDIC, the DDM layer's strings), 1208
 * (UTF-8, the SQL text and character data) and 1200 (UTF-16).
 */
public class DRDATransliterator {

	private final Charset charset;

	DRDATransliterator(int ccsid) {
		charset = Charset.forName(ccsid == 500 ? "IBM500" : ccsid == 1200 ? "UTF-16BE" : "UTF-8");
	}

	public byte[] encode(String text) {
		return text.getBytes(charset);
	}

	public String decode(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, charset);
	}

	/**
	 * The transliterators in use on a connection, one per CCSID; reset() drops them.
	 */
	public static class Pool extends HashMap<Integer, DRDATransliterator> {

		public DRDATransliterator get(int ccsid) {
			return computeIfAbsent(ccsid, DRDATransliterator::new);
		}

		public void reset() {
			clear();
		}
	}
}
