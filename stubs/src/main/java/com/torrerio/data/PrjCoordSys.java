// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;

/**
 * A coordinate system named by its EPSG code; 0 is a plane system with no earth reference.
 */
public class PrjCoordSys {
	private static final CRSFactory CRS_FACTORY = new CRSFactory();
	private static final Pattern XML_CODE = Pattern.compile("<EPSGCode>\\s*(-?\\d+)\\s*</EPSGCode>");
	private int epsgCode;

	public PrjCoordSys() {
	}

	public PrjCoordSys(PrjCoordSys other) {
		this.epsgCode = other.epsgCode;
	}

	/**
	 * Null when proj4j does not know the code.
	 */
	public static PrjCoordSys fromEPSG(int epsgCode) {
		PrjCoordSys prjCoordSys = new PrjCoordSys();
		prjCoordSys.epsgCode = epsgCode;
		return prjCoordSys.toCRS() == null ? null : prjCoordSys;
	}

	public int getEPSGCode() {
		return epsgCode;
	}

	CoordinateReferenceSystem toCRS() {
		if (epsgCode <= 0) {
			return null;
		}
		try {
			return CRS_FACTORY.createFromName("EPSG:" + epsgCode);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public PrjCoordSysType getType() {
		CoordinateReferenceSystem crs = toCRS();
		if (crs == null) {
			return PrjCoordSysType.NON_EARTH;
		}
		return Boolean.TRUE.equals(crs.isGeographic()) ? PrjCoordSysType.GEOGRAPHIC : PrjCoordSysType.PROJECTED;
	}

	public String toXML() {
		return "<PrjCoordSys><EPSGCode>" + epsgCode + "</EPSGCode></PrjCoordSys>";
	}

	/**
	 * Reads what toXML wrote; false, and no change, when the text holds no code.
	 */
	public boolean fromXML(String xml) {
		Matcher matcher = xml == null ? null : XML_CODE.matcher(xml);
		if (matcher == null || !matcher.find()) {
			return false;
		}
		epsgCode = Integer.parseInt(matcher.group(1));
		return true;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PrjCoordSys && ((PrjCoordSys) other).epsgCode == epsgCode;
	}

	@Override
	public int hashCode() {
		return epsgCode;
	}
}
