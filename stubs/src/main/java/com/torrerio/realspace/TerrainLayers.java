// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.realspace;

/**
 * The terrain layers of a scene; the stand-in's scenes hold none.
 */
public class TerrainLayers {
}
