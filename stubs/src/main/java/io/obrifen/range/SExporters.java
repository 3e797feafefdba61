/* Stand-in (stubs/): hands out the exporters; see the README. */
package io.obrifen.range;

import io.obrifen.range.impl.imexp.PoiExporter;

/**
 * Hands out an exporter for a file type.
 */
public class SExporters {
	/** Returns the exporter of "xls" or "xlsx". */
	public static SExporter getExporter(String type) {
		switch (type) {
		case "xls":
			return new PoiExporter(true);
		case "xlsx":
			return new PoiExporter(false);
		default:
			throw new IllegalArgumentException("No exporter for " + type);
		}
	}
}
