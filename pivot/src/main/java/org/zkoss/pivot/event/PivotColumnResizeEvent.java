package org.zkoss.pivot.event;

import java.util.Map;

import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotHeaderContext;
import org.zkoss.pivot.PivotModel;
import org.zkoss.pivot.Pivottable;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Represents the pivot table column resize event.
 *
 */
public class PivotColumnResizeEvent extends Event {

	private static final long serialVersionUID = 1360574320629000L;
	
	public static final String ON_PIVOT_COLUMN_RESIZE="onPivotColumnResize";
	private final int _width;
	private final PivotHeaderContext _colContext;
	private final PivotField _df;
	
	protected PivotColumnResizeEvent(String name, Component target, PivotHeaderContext colContext, PivotField dataField, int width) {
		super(name, target);
		_width = width;
		_colContext = colContext;
		_df = dataField;
	}
	
	public static final PivotColumnResizeEvent getPivotColumnResizeEvent(AuRequest request){
		Pivottable comp = (Pivottable) request.getComponent();
		boolean colOrient = "column".equals(comp.getDataFieldOrient());
		PivotModel model = comp.getModel();

		Map<?,?> data = request.getData();
		// Both wd and ci must be present as Integer values, because a missing entry fails unboxing
		// with a NullPointerException.
		int width = (Integer)data.get("wd");
		int ci = (Integer) data.get("ci");
		PivotField[] dfs = model.getFields(PivotField.Type.DATA);
		// In column orientation, the column index cycles through the data fields. With 3 data
		// fields, column 7 maps to dfs[1]. With no data fields or row orientation, the field is
		// null.
		PivotField df = colOrient && dfs.length > 0 ? dfs[ci % dfs.length] : null; 
		PivotHeaderContext cctx = PivotUIEvent.getContext(model.getColumnHeaderTree(), (String)data.get("ck"), ci);
		return new PivotColumnResizeEvent(ON_PIVOT_COLUMN_RESIZE, comp, cctx, df, width);
	}
	
	/**
	 * Returns the resized column width.
	 */
	public int getWidth() {
		return _width;
	}
	/**
	 * Returns which column the target is resizing
	 */
	public PivotHeaderContext getColumnContext(){
		return _colContext;
	}
	/**
	 * Returns which data field the target is resizing
	 * if data field orient in column,
	 * or null if not in column data field orient
	 */
	public PivotField getDataField(){
		return _df;
	}
}
