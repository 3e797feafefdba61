package org.zkoss.pivot.impl;

import org.zkoss.pivot.impl.calc.Context;
import org.zkoss.pivot.impl.calc.ContextualCalculator;

/**
 * The Abstract Contextual Calculator.
 * @param <C> the context used for the calculator
 */
public abstract class AbstractCalculator<C extends Context<C>> implements ContextualCalculator<C> {
	/** The label */
	protected final String _label;
	/** The label key（used for localization） */
	protected final String _labelKey;

	/**
	 * Constructor.
	 * @param label the name for humans
	 * @param labelKey The label key（used for localization）
	 */
	public AbstractCalculator(String label, String labelKey) {
		super();
		// Label and key are stored as given; the getters return them unchanged, so a null label or
		// key passes straight through.
		this._label = label;
		this._labelKey = labelKey;
	}

	@Override
	public String getLabel() {
		return _label;
	}

	@Override
	public String getLabelKey() {
		return _labelKey;
	}
}
