package org.zkoss.pivot.impl;

import org.zkoss.pivot.impl.calc.AverageSummarizer;
import org.zkoss.pivot.impl.calc.Context;
import org.zkoss.pivot.impl.calc.ContextualCalculator;
import org.zkoss.pivot.impl.calc.CountNumberSummarizer;
import org.zkoss.pivot.impl.calc.CountSummarizer;
import org.zkoss.pivot.impl.calc.MaxSummarizer;
import org.zkoss.pivot.impl.calc.MinSummarizer;
import org.zkoss.pivot.impl.calc.ProductSummarizer;
import org.zkoss.pivot.impl.calc.StandardDeviationPSummarizer;
import org.zkoss.pivot.impl.calc.StandardDeviationSummarizer;
import org.zkoss.pivot.impl.calc.SumOrCountSummarizer;
import org.zkoss.pivot.impl.calc.SumSummarizer;
import org.zkoss.pivot.impl.calc.Summarizer;
import org.zkoss.pivot.impl.calc.VariancePSummarizer;
import org.zkoss.pivot.impl.calc.VarianceSummarizer;
import org.zkoss.util.resource.Labels;

/**
 * Enumeration of standard calculator.
 * <ul>
 * <li>SUM<br>
 * Calculates the total sum of the values in a data series or category.<br>
 * </li>
 * <li>COUNT<br>
 * Calculates the total number of values in the data series or category.<br>
 * </li>
 * <li>AVERAGE<br>
 * Calculates the average (arithmetic mean) of the values in a data series or category.
 * </li>
 * <li>MAX<br>
 * Calculates the largest value in a data series or category.
 * </li>
 * <li>MIN<br>
 * Calculates the smallest value in a data series or category.
 * </li>
 * <li>SUM_OR_COUNT<br>
 * Calculates either the sum or the count of the values in the data series or category.<br>
 * </li>
 * <li>COUNT_NUMBER<br>
 * Calculates the total number of numeric values in the data series or category.<br>
 * </li>
 * <li>PRODUCT<br>
 * Multiplies values.<br>
 * </li>
 * <li>STD_DEV<br>
 * Estimate standard deviation based on a sample.<br>
 * </li>
 * <li>STD_DEV_P<br>
 * Calculates standard deviation based on the entire population.<br>
 * </li>
 * <li>VARIANCE<br>
 * estimate variance based on a sample.<br>
 * </li>
 * <li>VARIANCE_P<br>
 * calculate variance based on the entire population.<br>
 * </li>
 * </ul>
 */
public enum StandardCalculator implements ContextualCalculator {
	/**
	 * Calculators sharing a context type need the same context, so CalculatorContextSignature
	 * records one flag per type, not per calculator; SUM, COUNT and AVERAGE all use SUM_COUNT.
	 */
	SUM(new SumSummarizer(), StandardContextType.SUM_COUNT, "Sum", "sum"),
	COUNT(new CountSummarizer(), StandardContextType.SUM_COUNT, "Count", "count"),
	AVERAGE(new AverageSummarizer(), StandardContextType.SUM_COUNT, "Average", "average"),
	MAX(new MaxSummarizer(), StandardContextType.MIN_MAX, "Max", "max"),
	MIN(new MinSummarizer(), StandardContextType.MIN_MAX, "Min", "min"),
	SUM_OR_COUNT(new SumOrCountSummarizer(), StandardContextType.SUM_COUNT, "Sum or Count", "sumOrCount"),
	COUNT_NUMBER(new CountNumberSummarizer(), StandardContextType.SUM_COUNT, "Count Number", "countNumber"),
	PRODUCT(new ProductSummarizer(), StandardContextType.PRODUCT, "Product", "product"),
	STD_DEV(new StandardDeviationSummarizer(), StandardContextType.VARIANCE, "Std Dev", "stdDev"),
	STD_DEV_P(new StandardDeviationPSummarizer(), StandardContextType.VARIANCE, "Std Dev P", "stdDevP"),
	VARIANCE(new VarianceSummarizer(), StandardContextType.VARIANCE, "Variance", "var"),
	VARIANCE_P(new VariancePSummarizer(), StandardContextType.VARIANCE, "Variance P", "varP");

	private final String _label;
	private final String _labelKey;
	private final Summarizer _engine;
	private final StandardContextType _ctxType;

	StandardCalculator(Summarizer<?> engine, StandardContextType contextType, String label, String labelKey) {
		this._engine = engine;
		this._ctxType = contextType;
		this._label = label;
		// Keys are namespaced, e.g. "sumOrCount" becomes "pivot.calculator.sumOrCount".
		this._labelKey = "pivot.calculator." + labelKey;
	}

	@Override
	public Number getResult(Context context) {
		return _engine.getResult(context);
	}

	@Override
	public StandardContextType getContextType() {
		// This decides which context CalculatorContextSignature flags for the calculator when
		// scanning subtotals and summaries.
		return _ctxType;
	}

	@Override
	public String getLabel() {
		// Looked up on every call; falls back to the built-in label when no localized label
		// exists.
		final String value = Labels.getLabel(_labelKey);
		return value != null ? value : _label;
	}

	@Override
	public String getLabelKey() {
		return _labelKey;
	}
}
