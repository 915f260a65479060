// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

public enum CoordSysTransMethod {
	MTH_COORDINATE_FRAME,
	MTH_GEOCENTRIC_TRANSLATION
}
