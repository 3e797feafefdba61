/* Stand-in (stubs/): writes a book into a file format; see the README. */
package io.obrifen.range;

import java.io.IOException;
import java.io.OutputStream;

import io.obrifen.model.SBook;

/**
 * Writes a book into a spreadsheet file.
 */
public interface SExporter {
	public void export(SBook book, OutputStream out) throws IOException;
}
