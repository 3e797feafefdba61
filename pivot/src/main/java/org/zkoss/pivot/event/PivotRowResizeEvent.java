/*
 * Turns a client row resize request into an event holding two parallel arrays, where position i
 * pairs a row width with a row index. The static factory parses the request data; the constructor
 * only stores the arrays.
 */
package org.zkoss.pivot.event;

import java.util.Map;

import org.zkoss.pivot.Pivottable;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Represents the pivot table row resize event.
 * 
 */
public class PivotRowResizeEvent extends Event {

	private static final long serialVersionUID = -3386452822116189099L;
	public static final String ON_PIVOT_ROW_RESIZE = "onPivotRowResize";
	private final int[] _widthArray,_indexArray;	
	
	public static final PivotRowResizeEvent getPivotRowResizeEvent(AuRequest request){
		
		Pivottable comp = (Pivottable) request.getComponent();
		Map<?,?> data = request.getData();
		// Concatenating with an empty string means a missing entry becomes the text "null", which
		// Integer.valueOf rejects with a NumberFormatException.
		String wd = "" + data.get("wd");
		String idx = "" + data.get("idx");
		
		// widths and indices arrive as comma separated lists
		String[] wds = wd.split(",");
		String[] idxs = idx.split(",");
		// The width list sets the length, so a shorter index list throws
		// ArrayIndexOutOfBoundsException and extra indices are ignored. For example, wd "120,80"
		// with idx "0,3" gives widths {120, 80} and indices {0, 3}.
		int length = wds.length;
		int[] widthArray = new int[length];
		int[] indexArray = new int[length];
				
		for(int i = 0; i < length;i++){
			widthArray[i] = Integer.valueOf(wds[i]);
			indexArray[i] = Integer.valueOf(idxs[i]);
		}			
		
		return new PivotRowResizeEvent(ON_PIVOT_ROW_RESIZE, comp, widthArray, indexArray);
	}
	
	protected PivotRowResizeEvent(String name, Component target, int[] widthArray, int[] indexArray) {
		super(name, target);
		_widthArray = widthArray;
		_indexArray = indexArray;		
	}
	
	/**
	 * Returns the resized row widths.
	 */
	public int[] getWidthArray() {
		return _widthArray;
	}
	
	public int[] getIndexArray(){
		return _indexArray;
	}
}
