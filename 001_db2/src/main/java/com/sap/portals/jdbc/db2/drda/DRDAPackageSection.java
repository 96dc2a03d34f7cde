package com.sap.portals.jdbc.db2.drda;

/**
 * A section of a dynamic SQL package: the package, its consistency token, the section number.
 */
public class DRDAPackageSection {

	public final String packageName;
	public int sectionNumber;

	DRDAPackageSection(String packageName, int sectionNumber) {
		this.packageName = packageName;
		this.sectionNumber = sectionNumber;
	}

	/** The PKGNAMCSN parameter naming this section. */
	byte[] pkgnamcsn(DRDAByteOrderedDataWriter writer, String rdbName, String collection) {
		return DRDAByteOrderedDataWriter.ddm(DRDARequest.PKGNAMCSN, writer.padded(rdbName, 18),
			writer.padded(collection, 18), writer.padded(packageName, 18), writer.string(DRDAPackageManager.CONSISTENCY_TOKEN),
			new byte[] { (byte) (sectionNumber >> 8), (byte) sectionNumber });
	}
}
