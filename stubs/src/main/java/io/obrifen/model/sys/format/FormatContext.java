/* Stand-in (stubs/): the locale a cell is formatted in; see the README. */
package io.obrifen.model.sys.format;

import java.util.Locale;

/**
 * What a cell is formatted with: the locale.
 */
public class FormatContext {
	private final Locale _locale;

	public FormatContext(Locale locale) {
		_locale = locale;
	}

	public Locale getLocale() {
		return _locale;
	}
}
