package org.zkoss.pivot;

import java.io.IOException;
import java.util.Arrays;

import org.zkoss.json.JSONArray;
import org.zkoss.json.JSONObject;
import org.zkoss.pivot.event.PivotColumnResizeEvent;
import org.zkoss.pivot.event.PivotDataEvent;
import org.zkoss.pivot.event.PivotDataListener;
import org.zkoss.pivot.event.PivotRowResizeEvent;
import org.zkoss.pivot.event.PivotUIEvent;
import org.zkoss.pivot.impl.SimplePivotRenderer;
import org.zkoss.pivot.impl.util.CellLabelFiller;
import org.zkoss.pivot.impl.util.CellStyleFiller;
import org.zkoss.pivot.impl.util.DataCellTraverser;
import org.zkoss.pivot.impl.util.HeaderKeyFiller;
import org.zkoss.pivot.impl.util.HeaderLabelFiller;
import org.zkoss.pivot.impl.util.HeaderMergeFiller;
import org.zkoss.pivot.impl.util.HeaderSizeFiller;
import org.zkoss.pivot.impl.util.HeaderSizeInfo;
import org.zkoss.pivot.impl.util.HeaderTraverser;
import org.zkoss.pivot.impl.util.PagingInfo;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.impl.XulElement;

/**
 * The pivot table component: shows the column and row headers, the data cells and the grand
 * totals of a {@link PivotModel}, rendered by a {@link PivotRenderer}.
 * <p>It lays itself out on the server and sends the layout to its widget, {@code pivot.Pivottable}.
 * Its widget sends {@link PivotUIEvent#ON_PIVOT_POPUP}, {@link PivotUIEvent#ON_PIVOT_CONTEXT},
 * {@link PivotUIEvent#ON_PIVOT_TOOLTIP}, {@link PivotUIEvent#ON_PIVOT_NODE_OPEN},
 * {@link PivotColumnResizeEvent#ON_PIVOT_COLUMN_RESIZE} and
 * {@link PivotRowResizeEvent#ON_PIVOT_ROW_RESIZE}.
 */
public class Pivottable extends XulElement {
	private static final long serialVersionUID = 20261217L;

	static {
		// a node's opening and a resize are always sent; the others only to their listeners
		addClientEvent(Pivottable.class, PivotUIEvent.ON_PIVOT_NODE_OPEN, CE_IMPORTANT);
		addClientEvent(Pivottable.class, PivotColumnResizeEvent.ON_PIVOT_COLUMN_RESIZE, CE_IMPORTANT);
		addClientEvent(Pivottable.class, PivotRowResizeEvent.ON_PIVOT_ROW_RESIZE, CE_IMPORTANT);
		addClientEvent(Pivottable.class, PivotUIEvent.ON_PIVOT_POPUP, 0);
		addClientEvent(Pivottable.class, PivotUIEvent.ON_PIVOT_CONTEXT, 0);
		addClientEvent(Pivottable.class, PivotUIEvent.ON_PIVOT_TOOLTIP, 0);
	}

	private PivotModel _model;
	private PivotRenderer _renderer;
	private String _dataFieldOrient = "column";
	private boolean _grandTotalForColumns = true;
	private boolean _grandTotalForRows = true;
	private final PivotDataListener _dataListener = new PivotDataListener() {
		@Override
		public void onChange(PivotDataEvent event) {
			invalidate();
		}
	};

	/**
	 * Returns the model, or null if none.
	 */
	public PivotModel getModel() {
		return _model;
	}

	/**
	 * Sets the model; the table renders again whenever the model fires a {@link PivotDataEvent}.
	 */
	public void setModel(PivotModel model) {
		if (_model != model) {
			if (_model != null)
				_model.removePivotDataListener(_dataListener);
			_model = model;
			if (_model != null)
				_model.addPivotDataListener(_dataListener);
			invalidate();
		}
	}

	/**
	 * Returns the renderer; a {@link SimplePivotRenderer} when none was set.
	 */
	public PivotRenderer getPivotRenderer() {
		if (_renderer == null)
			_renderer = new SimplePivotRenderer();
		return _renderer;
	}

	/**
	 * Sets the renderer, or null for the default one.
	 */
	public void setPivotRenderer(PivotRenderer renderer) {
		if (_renderer != renderer) {
			_renderer = renderer;
			invalidate();
		}
	}

	/**
	 * Returns where the data fields are laid out: "column" (the default) or "row".
	 */
	public String getDataFieldOrient() {
		return _dataFieldOrient;
	}

	/**
	 * Sets where the data fields are laid out: "column" or "row".
	 */
	public void setDataFieldOrient(String orient) {
		if (!"column".equals(orient) && !"row".equals(orient))
			throw new IllegalArgumentException("column or row expected: " + orient);
		if (!_dataFieldOrient.equals(orient)) {
			_dataFieldOrient = orient;
			invalidate();
		}
	}

	/**
	 * Returns whether the grand-total column is shown; true at first.
	 */
	public boolean isGrandTotalForColumns() {
		return _grandTotalForColumns;
	}

	/**
	 * Sets whether the grand-total column is shown.
	 */
	public void setGrandTotalForColumns(boolean grandTotal) {
		if (_grandTotalForColumns != grandTotal) {
			_grandTotalForColumns = grandTotal;
			invalidate();
		}
	}

	/**
	 * Returns whether the grand-total row is shown; true at first.
	 */
	public boolean isGrandTotalForRows() {
		return _grandTotalForRows;
	}

	/**
	 * Sets whether the grand-total row is shown.
	 */
	public void setGrandTotalForRows(boolean grandTotal) {
		if (_grandTotalForRows != grandTotal) {
			_grandTotalForRows = grandTotal;
			invalidate();
		}
	}

	@Override
	protected void renderProperties(ContentRenderer renderer) throws IOException {
		super.renderProperties(renderer);
		if (_model != null)
			renderer.renderDirectly("layout", getLayout().toString());
	}

	/**
	 * Computes what the widget draws: header labels, keys, spans and sizes, and the data cells.
	 */
	private JSONObject getLayout() {
		final PivotRenderer renderer = getPivotRenderer();
		final boolean colOrient = "column".equals(_dataFieldOrient);
		final PivotField[] dfs = _model.getFields(PivotField.Type.DATA);
		final JSONObject layout = new JSONObject();
		layout.put("orient", _dataFieldOrient);
		layout.put("df", titles(dfs, renderer, true));
		layout.put("rf", titles(_model.getFields(PivotField.Type.ROW), renderer, false));
		layout.put("cf", titles(_model.getFields(PivotField.Type.COLUMN), renderer, false));

		final HeaderSizeInfo sizeInfo = new HeaderSizeInfo(this, renderer, _model, colOrient);
		layout.put("rowOffset", sizeInfo.getRowDisplayOffset());
		layout.put("colOffset", sizeInfo.getColumnDisplayOffset());
		// no page is set: the pages hold every row and column
		final PagingInfo rowPaging = new PagingInfo(colOrient ? 1 : dfs.length);
		final HeaderTraverser rowTrav = traverse(layout, "row", _model.getRowHeaderTree(),
				rowPaging, renderer, sizeInfo.getRowFiller());
		final HeaderTraverser colTrav = traverse(layout, "col", _model.getColumnHeaderTree(),
				new PagingInfo(colOrient ? dfs.length : 1), renderer, sizeInfo.getColumnFiller());

		final DataCellTraverser cellTrav = new DataCellTraverser(_model, colOrient,
				rowTrav.getRealSize(), colTrav.getRealSize(), rowPaging, false);
		final CellLabelFiller labels = new CellLabelFiller(this, renderer, cellTrav);
		cellTrav.addCellFiller(labels);
		final CellStyleFiller styles = renderer instanceof PivotRendererExt
				? new CellStyleFiller(this, (PivotRendererExt) renderer, cellTrav) : null;
		if (styles != null)
			cellTrav.addCellFiller(styles);
		cellTrav.fill();

		// the grand-total column comes last in each row, one per data field along columns
		final int width = cellTrav.getCellColumnSize() - (_grandTotalForColumns ? 0 : colOrient ? dfs.length : 1);
		layout.put("gtc", _grandTotalForColumns);
		layout.put("gtcLabels", grandTotalLabels(renderer, colOrient ? dfs : null));
		layout.put("gtrLabels", grandTotalLabels(renderer, colOrient ? null : dfs));
		layout.put("cells", cut(labels.getDataCells(), width));
		if (_grandTotalForRows)
			layout.put("gtCells", cut(labels.getRowGrandTotalCells(), width));
		if (styles != null) {
			layout.put("cls", cut(styles.getDataCellClasses(), width));
			layout.put("gtCls", cut(styles.getRowGrandTotalCellClasses(), width));
			layout.put("styles", styles.getStyleValues());
			layout.put("styleKeys", styles.getStyleKeys());
		}
		return layout;
	}

	private HeaderTraverser traverse(JSONObject layout, String name, PivotHeaderTree tree,
			PagingInfo pgInfo, PivotRenderer renderer, HeaderSizeFiller sizes) {
		final HeaderTraverser trav = new HeaderTraverser(tree, pgInfo, false);
		final HeaderLabelFiller labels = new HeaderLabelFiller(this, renderer);
		final HeaderKeyFiller keys = new HeaderKeyFiller();
		final HeaderMergeFiller spans = new HeaderMergeFiller();
		trav.run(new HeaderTraverser.Filler[] {labels, keys, spans, sizes});
		final JSONObject header = new JSONObject();
		header.put("depth", trav.getDepth());
		header.put("labels", labels.getLabelList());
		header.put("ids", labels.getLabelIDs());
		header.put("keys", keys.getKeys());
		header.put("spans", spans.getSpans());
		header.put("sizes", sizes.getSizes());
		layout.put(name, header);
		return trav;
	}

	private static JSONArray titles(PivotField[] fields, PivotRenderer renderer, boolean data) {
		final JSONArray titles = new JSONArray();
		for (PivotField f : fields)
			titles.add(data ? renderer.renderDataField(f) : f.getTitle());
		return titles;
	}

	private JSONArray grandTotalLabels(PivotRenderer renderer, PivotField[] dfs) {
		final JSONArray labels = new JSONArray();
		if (dfs == null)
			labels.add(renderer.renderGrandTotalField(this, null));
		else
			for (PivotField df : dfs)
				labels.add(renderer.renderGrandTotalField(this, df));
		return labels;
	}

	private static String[][] cut(String[][] rows, int width) {
		if (rows == null)
			return null;
		final String[][] cut = new String[rows.length][];
		for (int i = 0; i < rows.length; i++)
			cut[i] = Arrays.copyOf(rows[i], width);
		return cut;
	}

	@Override
	public void service(AuRequest request, boolean everError) {
		switch (request.getCommand()) {
		case PivotUIEvent.ON_PIVOT_NODE_OPEN:
			final PivotUIEvent evt = PivotUIEvent.getPivotUIEvent(request);
			final PivotHeaderContext ctx = evt.getFieldType() == PivotField.Type.COLUMN
					? evt.getColumnContext() : evt.getRowContext();
			if (ctx != null && ctx.getNode() != null) {
				ctx.getNode().setOpen(evt.isOpen());
				invalidate();
			}
			Events.postEvent(evt);
			break;
		case PivotUIEvent.ON_PIVOT_POPUP:
		case PivotUIEvent.ON_PIVOT_CONTEXT:
		case PivotUIEvent.ON_PIVOT_TOOLTIP:
			Events.postEvent(PivotUIEvent.getPivotUIEvent(request));
			break;
		case PivotColumnResizeEvent.ON_PIVOT_COLUMN_RESIZE:
			Events.postEvent(PivotColumnResizeEvent.getPivotColumnResizeEvent(request));
			break;
		case PivotRowResizeEvent.ON_PIVOT_ROW_RESIZE:
			Events.postEvent(PivotRowResizeEvent.getPivotRowResizeEvent(request));
			break;
		default:
			super.service(request, everError);
		}
	}
}
