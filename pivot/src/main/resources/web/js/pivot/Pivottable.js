/* Pivottable's widget: draws the layout that the server computed and sends the pivot events:
 * onPivotPopup (click), onPivotContext (right-click), onPivotTooltip (hover), onPivotNodeOpen
 * (a header node's icon), onPivotColumnResize and onPivotRowResize (dragging an edge).
 */
zk.$package('pivot');

pivot.Pivottable = zk.$extends(zul.Widget, {
	_layout: null,

	$define: {
		/** The layout the server computed: headers with keys, spans and sizes, and the cells. */
		layout: function () {
			this.rerender();
		}
	},

	getZclass: function () {
		return this._zclass != null ? this._zclass : 'z-pivottable';
	},

	/** Draws the table: the title row, the column headers, the rows and the grand-total rows. */
	drawTable_: function (out) {
		var L = this._layout;
		if (!L)
			return;
		var zcls = this.getZclass(), C = L.col, R = L.row, dfs = L.df.length,
			colOrient = L.orient == 'column', colDF = colOrient ? dfs : 1, rowDF = colOrient ? 1 : dfs,
			nCols = C.ids.length, width = nCols * colDF + (L.gtc ? colDF : 0),
			nRows = R.ids.length * rowDF, rs = R.sizes, widths = [], total = 0, i, j, k, h, d;
		for (k = 0; k < L.colOffset + width; k++) {
			widths.push(C.sizes[k]);
			total += C.sizes[k];
		}
		out.push('<table class="', zcls, '-table" style="width:', total, 'px"><colgroup>');
		for (k = 0; k < widths.length; k++)
			out.push('<col style="width:', widths[k], 'px"/>');
		out.push('</colgroup><tbody><tr style="height:', rs[0], 'px">');
		this._cell(out, zcls + '-title', L.colOffset, 1, L.df.join(', '));
		if (width)
			this._cell(out, zcls + '-title', width, 1, L.cf.join(', '));
		out.push('</tr>');

		// the column headers: a row per column field, then the data field titles
		for (h = 0; h < L.rowOffset; h++) {
			out.push('<tr style="height:', rs[h + 1], 'px">');
			if (h == 0)
				this._cell(out, zcls + '-title', L.colOffset, L.rowOffset, L.rf.join(', '));
			if (h < C.depth) {
				for (j = 0; j < nCols; j++)
					this._header(out, C, j, h, colDF, {t: 2, ck: C.keys[j][h], ci: j * colDF, ri: h, di: -1}, true);
			} else if (colOrient && dfs > 1) {
				for (j = 0; j < nCols; j++)
					for (d = 0; d < dfs; d++)
						this._cell(out, zcls + '-header', 1, 1, L.df[d],
							{t: 2, ck: this._key(C, j), ci: j * colDF + d, ri: h, di: d}, 0, j * colDF + d);
			}
			if (h == 0 && L.gtc)
				for (d = 0; d < colDF; d++)
					this._cell(out, zcls + '-gt', 1, L.rowOffset, L.gtcLabels[d],
						{t: 2, ci: nCols * colDF + d, ri: h, di: colOrient ? d : -1}, 0, nCols * colDF + d);
			out.push('</tr>');
		}

		// the rows: row headers, data field titles along rows, then the cells
		for (i = 0; i < nRows; i++) {
			j = Math.floor(i / rowDF);
			d = i % rowDF;
			out.push('<tr style="height:', rs[L.rowOffset + 1 + i], 'px">');
			if (d == 0)
				for (h = 0; h < R.depth; h++)
					this._header(out, R, j, h, rowDF, {t: 1, rk: R.keys[j][h], ri: i, ci: h, di: -1}, false);
			if (!colOrient && dfs > 1 && R.depth)
				this._cell(out, zcls + '-header', 1, 1, L.df[d], {t: 1, rk: this._key(R, j), ri: i, ci: R.depth, di: d},
					0, null, i + ',1');
			for (k = 0; k < width; k++)
				this._dataCell(out, L.cells[i][k], L.cls && L.cls[i][k], i + '#' + k,
					{t: 0, rk: this._key(R, j), ri: i, ck: k < nCols * colDF ? this._key(C, Math.floor(k / colDF)) : null,
						ci: k, di: colOrient ? k % colDF : d});
			out.push('</tr>');
		}
		if (L.gtCells)
			for (d = 0; d < L.gtCells.length; d++) {
				out.push('<tr style="height:', rs[L.rowOffset + 1 + nRows + d], 'px">');
				this._cell(out, zcls + '-gt', L.colOffset, 1, L.gtrLabels[d],
					{t: 1, ri: nRows + d, ci: 0, di: colOrient ? -1 : d});
				for (k = 0; k < width; k++)
					this._dataCell(out, L.gtCells[d][k], L.gtCls && L.gtCls[d][k], 'gt#' + d + '#' + k,
						{t: 0, ri: nRows + d, ck: k < nCols * colDF ? this._key(C, Math.floor(k / colDF)) : null,
							ci: k, di: colOrient ? k % colDF : d});
				out.push('</tr>');
			}
		out.push('</tbody></table>');
	},

	/** Draws the header cell of node j at depth h, if it starts there. */
	_header: function (out, H, j, h, dfSize, attrs, isCol) {
		var span = H.spans[j][h];
		if (!span)
			return;
		// an open node spans its nodes; a closed node or a subtotal reaches the last level
		var along = (span > 0 ? span : 1) * dfSize, across = span > 0 ? 1 : H.depth - h,
			icon = span == -2 || h == H.depth - 1 ? 0 : span > 0 ? -1 : 1,
			cls = this.getZclass() + (span == -2 ? '-subtotal' : '-header');
		if (isCol)
			this._cell(out, cls, along, across, H.labels[H.ids[j][h]], attrs, icon, along == 1 ? attrs.ci : null);
		else
			this._cell(out, cls, across, along, H.labels[H.ids[j][h]], attrs, icon, null, attrs.ri + ',' + along);
	},

	_dataCell: function (out, html, sclass, styleKey, attrs) {
		var L = this._layout, style = L.styleKeys && L.styleKeys[styleKey];
		this._cell(out, this.getZclass() + '-cell' + (sclass ? ' ' + sclass : ''), 1, 1, html, attrs, 0, null, null,
			style != null ? L.styles[style] : null);
	},

	/** Returns the key of the node that ends at index j: the deepest key there. */
	_key: function (H, j) {
		for (var h = H.depth - 1; h >= 0; h--)
			if (H.keys[j][h])
				return H.keys[j][h];
		return null;
	},

	_cell: function (out, cls, colspan, rowspan, html, attrs, icon, colResize, rowResize, style) {
		var zcls = this.getZclass();
		out.push('<td class="', cls, '"');
		if (colspan > 1)
			out.push(' colspan="', colspan, '"');
		if (rowspan > 1)
			out.push(' rowspan="', rowspan, '"');
		if (style)
			out.push(' style="', zUtl.encodeXML(style), '"');
		for (var n in attrs)
			if (attrs[n] != null)
				out.push(' data-', n, '="', zUtl.encodeXML(String(attrs[n])), '"');
		out.push('>');
		if (icon)
			out.push('<span class="', zcls, '-icon" data-opn="', icon, '">', icon > 0 ? '+' : '&minus;', '</span>');
		out.push(html == null ? '' : html);
		if (colResize != null)
			out.push('<div class="', zcls, '-colresize" data-rc="', colResize, '"></div>');
		if (rowResize != null)
			out.push('<div class="', zcls, '-rowresize" data-rr="', rowResize, '"></div>');
		out.push('</td>');
	},

	/** Returns what the event classes read of the cell under the event, or null. */
	_info: function (evt, withPosition) {
		var td = jq(evt.domTarget).closest('td')[0];
		if (!td || !td.hasAttribute('data-t') || !jq.isAncestor(this.$n(), td))
			return null;
		var data = {}, names = ['t', 'di', 'ci', 'ri'];
		for (var i = 0; i < names.length; i++)
			data[names[i]] = parseInt(td.getAttribute('data-' + names[i]));
		if (td.hasAttribute('data-ck'))
			data.ck = td.getAttribute('data-ck');
		if (td.hasAttribute('data-rk'))
			data.rk = td.getAttribute('data-rk');
		if (withPosition) {
			data.x = Math.round(evt.pageX);
			data.y = Math.round(evt.pageY);
		}
		return data;
	},

	doClick_: function (evt) {
		var n = evt.domTarget, opn = n.getAttribute && n.getAttribute('data-opn'), data;
		if (jq(n).is('[data-rc],[data-rr]'))
			return; // the end of dragging an edge
		if (opn) {
			if ((data = this._info(evt))) {
				data.opn = parseInt(opn);
				this.fire('onPivotNodeOpen', data, {toServer: true});
			}
			evt.stop();
			return;
		}
		if ((data = this._info(evt, true)))
			this.fire('onPivotPopup', data);
		this.$supers('doClick_', arguments);
	},

	doRightClick_: function (evt) {
		var data = this._info(evt, true);
		if (data) {
			this.fire('onPivotContext', data);
			evt.stop();
		}
		this.$supers('doRightClick_', arguments);
	},

	doMouseOver_: function (evt) {
		var td = jq(evt.domTarget).closest('td')[0], data;
		if (td != this._hovered) {
			this._hovered = td;
			if ((data = this._info(evt, true)))
				this.fire('onPivotTooltip', data);
		}
		this.$supers('doMouseOver_', arguments);
	},

	/** Starts dragging a column's right edge or a row header's bottom edge. */
	doMouseDown_: function (evt) {
		var n = evt.domTarget, rc = n.getAttribute && n.getAttribute('data-rc'),
			rr = n.getAttribute && n.getAttribute('data-rr');
		if (rc == null && rr == null)
			return this.$supers('doMouseDown_', arguments);
		evt.stop();
		var wgt = this, L = this._layout, table = jq(this.$n()).children('table')[0],
			td = jq(n).closest('td')[0], startX = evt.pageX, startY = evt.pageY, col, w0, tw0, rows = [], h0 = [];
		if (rc != null) {
			col = jq(table).find('col')[L.colOffset + parseInt(rc)];
			w0 = parseInt(col.style.width);
			tw0 = parseInt(table.style.width);
		} else {
			var parts = rr.split(','), trs = jq(table).children('tbody').children('tr');
			for (var i = 0; i < parseInt(parts[1]); i++) {
				rows.push(parseInt(parts[0]) + i);
				h0.push(trs[1 + L.rowOffset + rows[i]].offsetHeight);
			}
		}
		function move(e) {
			if (rc != null) {
				var w = Math.max(10, w0 + e.pageX - startX);
				col.style.width = w + 'px';
				table.style.width = (tw0 + w - w0) + 'px';
			} else {
				var trs = jq(table).children('tbody').children('tr');
				for (var i = 0; i < rows.length; i++)
					trs[1 + L.rowOffset + rows[i]].style.height = Math.max(10, Math.round(h0[i] + (e.pageY - startY) / rows.length)) + 'px';
			}
		}
		function up() {
			jq(document).off('mousemove', move).off('mouseup', up);
			if (rc != null) {
				var data = {wd: parseInt(col.style.width), ci: parseInt(rc)};
				if (td.hasAttribute('data-ck'))
					data.ck = td.getAttribute('data-ck');
				wgt.fire('onPivotColumnResize', data, {toServer: true});
			} else {
				var trs = jq(table).children('tbody').children('tr'), wd = [];
				for (var i = 0; i < rows.length; i++)
					wd.push(parseInt(trs[1 + L.rowOffset + rows[i]].style.height));
				wgt.fire('onPivotRowResize', {wd: wd.join(','), idx: rows.join(',')}, {toServer: true});
			}
		}
		jq(document).on('mousemove', move).on('mouseup', up);
	}
});
