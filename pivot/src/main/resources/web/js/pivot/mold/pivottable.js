/* The pivot table's default mold: a table drawn from the layout the server sent. */
function (out) {
	out.push('<div', this.domAttrs_(), '>');
	this.drawTable_(out);
	out.push('</div>');
}
