/*
 * Wires the demo page to one pivot model that the table and the field control share, and reports
 * the table's and the control's events in a label. doAfterCompose must run before any handler,
 * because it sets _configurator and the model. The export handlers reuse the configurator's
 * renderer, title and cell styles. path turns an event's header context into readable text for the
 * label.
 */
package org.zkoss.pivot.demo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotHeaderContext;
import org.zkoss.pivot.PivotHeaderNode;
import org.zkoss.pivot.Pivottable;
import org.zkoss.pivot.demo.impl.SalesPivotModelFactory;
import org.zkoss.pivot.event.PivotColumnResizeEvent;
import org.zkoss.pivot.event.PivotRowResizeEvent;
import org.zkoss.pivot.event.PivotUIEvent;
import org.zkoss.pivot.impl.TabularPivotModel;
import org.zkoss.pivot.ui.PivotFieldControl;
import org.zkoss.pivot.ui.PivotFieldControlChangeEvent;
import org.zkoss.pivot.util.Exports;
import org.zkoss.pivot.util.PivotExportContext;
import org.zkoss.pivot.util.Trees;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zk.ui.select.annotation.Listen;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Label;
import org.zkoss.zul.Radiogroup;

/**
 * The demo page: builds the model with the factory, applies its default configurator, binds the
 * table and the field control to it, shows the table's events and exports what the table shows.
 */
public class DemoComposer extends SelectorComposer<Component> {
	private static final long serialVersionUID = 1L;

	@Wire
	private Pivottable pivot;
	@Wire
	private PivotFieldControl pfc;
	@Wire
	private Label title;
	@Wire
	private Label eventInfo;
	@Wire
	private Radiogroup layout;
	@Wire
	private Checkbox deferred;
	/**
	 * One factory per composer, so each page load builds a separate model and nothing is shared
	 * between browser sessions.
	 */
	private final PivotModelFactory _factory = new SalesPivotModelFactory();
	private PivotConfigurator _configurator;

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		// Must come first: it fills the @Wire fields, matched to components by their ids, which
		// every line below uses.
		super.doAfterCompose(comp);
		_configurator = _factory.getDefaultConfigurator();
		TabularPivotModel model = _factory.build();
		// Field roles and summaries are set on the model before the table and the field control
		// receive it, and both receive this same instance, so a change made in the control shows
		// in the table.
		_configurator.configure(model);
		pivot.setModel(model);
		pfc.setModel(model);
		pivot.setPivotRenderer(_configurator.getRenderer());
		// The renderer is set before the configurator adjusts the table, so the orientation it
		// sets applies to a table that already has its renderer.
		_configurator.configure(pivot);
		title.setValue(_configurator.getTitle());
	}

	@Listen("onPivotPopup = #pivot; onPivotContext = #pivot; onPivotTooltip = #pivot")
	public void showCell(PivotUIEvent event) {
		// Null when the event is not on a data cell; the label then ends after the column path.
		PivotField df = event.getDataField();
		eventInfo.setValue(event.getName() + ": row " + path(event.getRowContext()) + ", column "
				+ path(event.getColumnContext()) + (df == null ? "" : ", " + df.getTitle()));
	}

	@Listen("onPivotColumnResize = #pivot")
	public void showResize(PivotColumnResizeEvent event) {
		eventInfo.setValue(event.getName() + ": column " + path(event.getColumnContext()) + " is "
				+ event.getWidth() + "px wide");
	}

	@Listen("onPivotRowResize = #pivot")
	public void showRowResize(PivotRowResizeEvent event) {
		eventInfo.setValue(event.getName() + ": rows " + Arrays.toString(event.getIndexArray()) + " are "
				+ Arrays.toString(event.getWidthArray()) + "px high");
	}

	@Listen("onPivotFieldControlChange = #pfc")
	public void showFieldChange(PivotFieldControlChangeEvent event) {
		eventInfo.setValue(event.getName() + ": " + event.getPivotField().getTitle());
	}

	@Listen("onCheck = #layout")
	public void changeLayout() {
		// Passes the value of the checked radio item straight to the field control as its layout.
		pfc.setLayout(layout.getSelectedItem().getValue());
	}

	@Listen("onCheck = #deferred")
	public void deferUpdates() {
		pfc.setDeferredUpdate(deferred.isChecked());
	}

	@Listen("onClick = #update")
	public void update() {
		pfc.update();
	}

	/** Returns the keys from the root to the context's node and its subtotal, or "Grand Total" for none. */
	private static String path(PivotHeaderContext ctx) {
		// A missing context, a missing node and the root all print "Grand Total", since only a
		// non-root node has keys to show.
		if (ctx == null || ctx.getNode() == null || Trees.isRoot(ctx.getNode()))
			return "Grand Total";
		String path = "";
		// Walks from the node up to the root, putting each key in front: for Boston under East it
		// yields "Boston", then "East / Boston". The root's own key is never added.
		for (PivotHeaderNode n = ctx.getNode(); !Trees.isRoot(n); n = n.getParent())
			path = n.getKey() + (path.isEmpty() ? "" : " / " + path);
		// For a subtotal header, the calculator's label follows the path; other headers get the
		// path alone.
		return ctx.getCalculator() == null ? path : path + " " + ctx.getCalculator().getLabel();
	}

	private PivotExportContext exportContext() {
		// Reads the table's current model and data-field orientation, so field moves made in the
		// control appear in the exported file.
		return Exports.getExportContext(pivot.getModel(), _configurator.getRenderer(), pivot.getDataFieldOrient(),
				false, new String[] {_configurator.getTitle()});
	}

	@Listen("onClick = #exportCsv")
	public void exportCsv() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Exports.exportCSV(out, exportContext());
		// The whole file is built in memory, then sent to the browser as a download named
		// pivot.csv.
		Filedownload.save(out.toByteArray(), "text/csv", "pivot.csv");
	}

	@Listen("onClick = #exportXlsx")
	public void exportXlsx() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The cell style configurator comes from the configurator, so the Amount column gets the
		// two-decimal format of SalesCellStyleConfigurator.
		Exports.exportExcel(out, Exports.XLSX, exportContext(), _configurator.getCellStyleConfigurator());
		Filedownload.save(out.toByteArray(), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "pivot.xlsx");
	}
}
