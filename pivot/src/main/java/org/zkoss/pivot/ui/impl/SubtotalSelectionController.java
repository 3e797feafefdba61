/*
 * Runs a modal dialog that lets the user choose the subtotal calculators for one pivot field.
 * doAfterCompose reads the field, model and field control from the arguments passed to the window.
 * It then fills the listbox with every calculator the model supports, pre-selecting those already
 * set as the field's subtotals. The OK handler writes the checked calculators back through the
 * control and closes the window, while cancel only closes it. Both handlers rely on the fields
 * that doAfterCompose sets.
 */
package org.zkoss.pivot.ui.impl;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.zkoss.pivot.Calculator;
import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotModelExt;
import org.zkoss.pivot.ui.PivotFieldControl;
import org.zkoss.util.resource.Labels;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Window;

public class SubtotalSelectionController extends GenericForwardComposer {

	private static final long serialVersionUID = 393767088129147286L;

	private PivotFieldControl _pfc;
	private PivotModelExt _model;
	private PivotField _field;

	private Window modalSubtotal;
	private Listbox subs;

	public void onClick$okBtn(Event evt) {
		// When no item is checked, this passes null rather than an empty array, which clears the
		// field's subtotals.
		_pfc.setSubtotals(_field, getSelectedCalculators());
		modalSubtotal.detach();
	}

	public void onClick$cancelBtn(Event evt) {
		modalSubtotal.detach();
	}

	private Calculator[] getSelectedCalculators() {
		final List<Calculator> selected = new LinkedList<Calculator>();
		for (Object obj : subs.getItems()) {
			Listitem item = (Listitem) obj;
			if (item.isSelected())
				selected.add((Calculator) item.getValue());
		}
		// Returning null when nothing is selected matches the null that doAfterCompose expects
		// from getSubtotals when a field has no subtotals.
		if (selected.isEmpty())
			return null;
		return selected.toArray(new Calculator[0]);
	}

	private Listitem createListitem(Calculator cal, boolean selected) {
		// Looks up the localized text by label key and falls back to the calculator's own label
		// when no localized text exists.
		String name = Labels.getLabel(cal.getLabelKey(), cal.getLabel());

		Listitem item = new Listitem(name);
		item.setSelected(selected);
		// The calculator is stored on the item so getSelectedCalculators can cast it back.
		item.setValue(cal);

		return item;
	}
	
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);

		_field = (PivotField) arg.get("_field");
		_model = (PivotModelExt) arg.get("_model");
		_pfc = (PivotFieldControl) arg.get("_pfc");

		Calculator[] cals = _model.getSupportedCalculators();
		Calculator[] selectedArr = _pfc.getSubtotals(_field);
		// A null list means the field has no subtotals, so every item starts unselected.
		List<Calculator> selected = selectedArr == null ? null : Arrays.asList(selectedArr);
		for (Calculator cal : cals)
			subs.appendChild(createListitem(cal, (selected == null ? false : selected.contains(cal))));
	}

}
