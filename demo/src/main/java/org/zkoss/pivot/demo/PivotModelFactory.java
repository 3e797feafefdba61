package org.zkoss.pivot.demo;

import org.zkoss.pivot.impl.TabularPivotModel;

/**
 * Builds a pivot model and offers the configurators that can be applied to it, including a
 * default.
 */
public interface PivotModelFactory {
	/**
	 * Return a zul file URI to describe this pivot demo. Ex., "/pivot/demo/myDescription.zul"
	 * Null will not generate a tab for information tab en/collapsed according to the implementation
	 * @return zul page URI
	 */
	public String getDescriptionURI();
	public TabularPivotModel build();
	public PivotConfigurator getDefaultConfigurator();
	public PivotConfigurator[] getConfigurators();
}
