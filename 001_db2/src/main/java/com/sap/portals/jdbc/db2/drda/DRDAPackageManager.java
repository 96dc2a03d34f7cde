package com.sap.portals.jdbc.db2.drda;

import com.sap.portals.jdbc.db2.DB2ImplConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out the sections for dynamic SQL in the packages of the collection collectionId. The
 * package is named SYSL, H or N for the cursor holdability, the isolation level (1 UR, 2 CS, 3 RS,
 * 4 RR: the server reads it from the name) and 00; each has 384 sections. A section that is
 * freed in a unit of work is used again only after that unit of work ends.
 */
public class DRDAPackageManager {

	static final String CONSISTENCY_TOKEN = "SYSLVL01";
	private static final int SECTIONS = 384;

	private final DB2ImplConnection connection;
	private final Map<String, BitSet> used = new HashMap<>();
	private final List<DRDAPackageSection> freed = new ArrayList<>();
	private String rdbName;
	private String collection;

	DRDAPackageManager(DB2ImplConnection connection) {
		this.connection = connection;
	}

	public void initialize(DRDALoginRequest loginRequest) {
		rdbName = loginRequest.connection.databaseName;
		collection = loginRequest.connection.collectionId;
	}

	/** A free section of the package for the connection's isolation level and this holdability. */
	public DRDAPackageSection getSection(boolean holdCursors) throws SQLException {
		int isolation;
		switch (connection.transactionIsolationLevel) {
			case Connection.TRANSACTION_READ_UNCOMMITTED: isolation = 1; break;
			case Connection.TRANSACTION_REPEATABLE_READ: isolation = 3; break;
			case Connection.TRANSACTION_SERIALIZABLE: isolation = 4; break;
			default: isolation = 2;
		}
		String name = "SYSL" + (holdCursors ? "H" : "N") + isolation + "00";
		BitSet sections = used.computeIfAbsent(name, n -> new BitSet());
		int number = sections.nextClearBit(1);
		if (number > SECTIONS) {
			throw connection.exceptions.getException(7105, new String[] { name });
		}
		sections.set(number);
		return new DRDAPackageSection(name, number);
	}

	/** The PKGNAMCSN parameter for the section. */
	public byte[] pkgnamcsn(DRDAPackageSection section, DRDAByteOrderedDataWriter writer) {
		return section.pkgnamcsn(writer, rdbName, collection);
	}

	public void freeThisSectionNumber(DRDAPackageSection section) {
		if (section != null && section.sectionNumber > 0) {
			freed.add(new DRDAPackageSection(section.packageName, section.sectionNumber));
		}
	}

	/** After a commit or rollback: the sections freed in the ended unit of work are free again. */
	public void updatePackageSections() {
		for (DRDAPackageSection section : freed) {
			used.get(section.packageName).clear(section.sectionNumber);
		}
		freed.clear();
	}
}
