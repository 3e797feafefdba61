package org.zkoss.pivot.demo.impl;

/**
 * The demo's export styles: bold titles and italic headers from {@link BaseCellStyleConfigurator},
 * and amounts with two decimals.
 */
public class SalesCellStyleConfigurator extends BaseCellStyleConfigurator {
	@Override
	public String getDataFormat(String field) {
		return "Amount".equals(field) ? "#,##0.00" : null;
	}
}
