/* Stand-in (stubs/): hands out the spreadsheet engines; see the README. */
package io.obrifen.model.sys;

import io.obrifen.model.sys.format.FormatEngine;

/**
 * Hands out the engines of the spreadsheet model.
 */
public class EngineFactory {
	private static final EngineFactory INSTANCE = new EngineFactory();

	public static EngineFactory getInstance() {
		return INSTANCE;
	}

	public FormatEngine createFormatEngine() {
		return new FormatEngine();
	}
}
