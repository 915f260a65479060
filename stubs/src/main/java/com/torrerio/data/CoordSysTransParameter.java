// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

/**
 * Datum shift parameters; the stand-in's conversions go through proj4j and do not read them.
 */
public class CoordSysTransParameter {
}
