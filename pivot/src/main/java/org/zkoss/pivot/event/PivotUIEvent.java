/*
 * Builds pivot UI events such as popup, context, tooltip and node open from client requests.
 * getPivotUIEvent reads the request data, resolves the data field and the row and column header
 * contexts through getContext, then calls one of two public constructors. Both delegate to a
 * private one for the shared fields. One then sets the open flag and the other the x and y
 * position, so an event carries one of the two and the other stays false or 0.
 */
package org.zkoss.pivot.event;

import java.util.Map;

import org.zkoss.pivot.Calculator;
import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotHeaderContext;
import org.zkoss.pivot.PivotHeaderNode;
import org.zkoss.pivot.PivotHeaderTree;
import org.zkoss.pivot.PivotModel;
import org.zkoss.pivot.Pivottable;
import org.zkoss.pivot.impl.util.Texts;
import org.zkoss.pivot.util.Trees;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuRequests;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Represents an event for pivot UI, such as onPivotPopup, onPivotContext,
 * onPivotTooltip and onPivotNodeOpen.
 */
public class PivotUIEvent extends Event {

	private static final long serialVersionUID = 4921606491027913571L;
	public static final String ON_PIVOT_POPUP = "onPivotPopup";
	public static final String ON_PIVOT_CONTEXT = "onPivotContext";
	public static final String ON_PIVOT_TOOLTIP = "onPivotTooltip";
	public static final String ON_PIVOT_NODE_OPEN = "onPivotNodeOpen";
	
	private final PivotField.Type _pfType;
	private final PivotHeaderContext _colCtx;
	private final PivotHeaderContext _rowCtx;
	private final PivotField _df;
	private int _x;
	private int _y;
	private boolean _open;
	
	public PivotUIEvent(String name, Component pivottable, boolean open,PivotField.Type pfType, PivotHeaderContext colContext, PivotHeaderContext rowContext, PivotField dataField) {
		this(name, pivottable, pfType, colContext, rowContext, dataField);
		// The open flag is assigned after delegation because the private constructor sets only the
		// shared fields.
		_open=open;//flag open/close for onPivotNodeOpen
	}
	
	public PivotUIEvent(String name, Component pivottable, int x, int y, PivotField.Type pfType, PivotHeaderContext colContext, PivotHeaderContext rowContext, PivotField dataField) {
		this(name, pivottable, pfType, colContext, rowContext, dataField);
		_x = x;
		_y = y;
	}
	
	private PivotUIEvent(String name, Component pivottable, PivotField.Type pfType, PivotHeaderContext colContext, PivotHeaderContext rowContext, PivotField dataField) {
		super(name, pivottable);
		_pfType = pfType;
		_colCtx = colContext;
		_rowCtx = rowContext;
		_df = dataField;
	}
	
	/**
	 * The data entries t, di, ck/ci and rk/ri are cast straight to Integer or String. A missing or
	 * differently typed numeric entry throws before any event is built.
	 */
	public static final PivotUIEvent getPivotUIEvent(AuRequest request){
		String command = request.getCommand();
		Component component = request.getComponent();
		PivotModel model = ((Pivottable)component).getModel();
		
		Map<String, Object> data = request.getData();
		PivotField.Type type = getType((Integer)data.get("t"));
		int di = (Integer)data.get("di");
		// A negative di means no data field. Otherwise di indexes the DATA fields, and an index
		// past the end throws.
		PivotField df = di < 0 ? null : model.getFields(PivotField.Type.DATA)[di];
		PivotHeaderContext cctx = getContext(model.getColumnHeaderTree(), (String)data.get("ck"), (Integer)data.get("ci"));
		PivotHeaderContext rctx = getContext(model.getRowHeaderTree(), (String)data.get("rk"), (Integer)data.get("ri"));
		// The opn entry chooses the event shape. For an open event, any positive opn means open.
		// Otherwise x and y default to 0 when absent.
		if(AuRequests.getBoolean(data, "opn"))//Work for row/column node which can open/close using PivotUIEvent
			return new PivotUIEvent(command, component, AuRequests.getInt(data, "opn", 0) > 0, type, cctx, rctx, df);
		else //popup, tooltip,...locations
			return new PivotUIEvent(command, component, AuRequests.getInt(data, "x", 0), AuRequests.getInt(data, "y", 0), type, cctx, rctx, df);
	}
	
	public PivotField.Type getFieldType(){
		return _pfType;
	}
	
	public PivotHeaderContext getRowContext(){
		return _rowCtx;
	}
	
	public PivotHeaderContext getColumnContext(){
		return _colCtx;
	}
	
	public PivotField getDataField(){
		return _df;
	}	
	
	//open/close UI<->Server
	public boolean isOpen(){
		return _open;
	}
	
	public final int getX() {
		return _x;
	}

	public final int getY() {
		return _y;
	}
	
	/**
	 * Maps client type codes to field types: 0 gives DATA, 1 ROW and 2 COLUMN. Any other code,
	 * such as 3, yields null.
	 */
	private static PivotField.Type getType(int typeCode){
		switch(typeCode){
		case 0: return PivotField.Type.DATA;
		case 1: return PivotField.Type.ROW;
		case 2: return PivotField.Type.COLUMN;
		}
		return null;
	}

	/**
	 * A null key yields a null context. Otherwise the text before the first '%' locates the header
	 * node. Text after it, kept whole by the split limit of 2, selects that node's calculator. A
	 * key without '%' gives a context with no calculator.
	 */
	public static PivotHeaderContext getContext(PivotHeaderTree tree, String key,int dispIndex){
		if(key == null)
			return null;
		else{
			String[] keys = key.split("%",2);
			int[] ids = Texts.getRankIndices(keys[0]);
			PivotHeaderNode node = Trees.getNode(tree,ids);
			Calculator cal = keys.length==1 ? null : Trees.getCalculator(node,Texts.getRankIndex(keys[1]));
			return new PivotHeaderContext(node, cal,dispIndex);
		}
	}
}
