<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Registry</title></head>
<body>
<h1>Registry</h1>
<p>Name <input id="filter"> <button id="find">Find</button> <button id="reload">Reload</button></p>
<table border="1"><thead><tr><th>Id</th><th>Name</th><th>Description</th><th>Value</th></tr></thead><tbody id="entries"></tbody></table>
<div id="entry" hidden>
	<h2 id="entryName"></h2>
	<table border="1"><thead><tr id="cols"></tr></thead><tbody id="rows"></tbody></table>
	<form id="form"><div id="fields"></div><button>Save</button> <button type="button" id="newRow" hidden>New row</button></form>
</div>
<p id="message"></p>
<script>
const $ = pId => document.getElementById(pId);
const lLoginKey = sessionStorage.getItem('loginKey') || (document.cookie.match(/LoginKey=([^;]+)/) || [])[1] || '';
let lEntry = null, lRevId = null;
const call = async (pMethod, pPath, pBody) => {
	const lResponse = await fetch(pPath, { method: pMethod, headers: { loginKey: lLoginKey, 'Content-Type': 'application/json' }, body: pBody && JSON.stringify(pBody) });
	const lText = await lResponse.text();
	const lAnswer = lText ? JSON.parse(lText) : null;
	$('message').textContent = lResponse.ok ? '' : lAnswer.messages.join(' ');
	if (!lResponse.ok) throw lAnswer;
	return lAnswer;
};
const cell = (pRow, pContent) => pRow.insertCell().append(pContent == null ? '' : pContent);
const button = (pLabel, pAction) => Object.assign(document.createElement('button'), { textContent: pLabel, onclick: pAction });
const find = async () => {
	const lRows = await call('POST', 'registry/all', { name: $('filter').value, columnNames: ['id', 'name', 'description', 'value'] });
	$('entries').replaceChildren();
	lRows.forEach(pRow => {
		const lRow = $('entries').insertRow();
		cell(lRow, button(pRow[0], () => open(pRow[0])));
		pRow.slice(1).forEach(pValue => cell(lRow, pValue));
	});
};
const edit = pRow => {
	lRevId = pRow ? pRow.id : null;
	$('fields').replaceChildren();
	lEntry.cols.forEach((pCol, pIndex) => {
		const lInput = Object.assign(document.createElement('input'), { name: pCol.name, value: pRow && pRow.vals[pIndex] != null ? pRow.vals[pIndex] : '' });
		const lLine = document.createElement('p');
		lLine.append(pCol.desc + ' (' + pCol.dataType + ') ', lInput);
		$('fields').append(lLine);
	});
};
const open = async pId => {
	lEntry = await call('GET', 'registry/' + pId);
	$('entry').hidden = false;
	$('newRow').hidden = !lEntry.multi;
	$('entryName').textContent = lEntry.name + ' - ' + lEntry.desc;
	$('cols').replaceChildren();
	lEntry.cols.forEach(pCol => $('cols').insertCell().textContent = pCol.desc);
	$('rows').replaceChildren();
	lEntry.rows.forEach(pRow => {
		const lRow = $('rows').insertRow();
		pRow.vals.forEach(pValue => cell(lRow, pValue));
		cell(lRow, button('Edit', () => edit(pRow)));
		if (pRow.id != null) cell(lRow, button('Delete', () => call('DELETE', 'registry/' + lEntry.reId + '/' + pRow.id).then(() => open(lEntry.reId))));
	});
	edit(lEntry.multi ? null : lEntry.rows[0]);
};
$('form').onsubmit = async pEvent => {
	pEvent.preventDefault();
	const lBody = { reId: String(lEntry.reId) };
	if (lRevId != null) lBody.revId = String(lRevId);
	Array.from($('fields').querySelectorAll('input')).forEach(pInput => lBody[pInput.name] = pInput.value);
	await call('PUT', 'registry', lBody);
	// the reload tells the login settings (RegistryBO.reload sends ReloadRegistry; a save sends nothing)
	await call('GET', 'registry/reload');
	open(lEntry.reId);
};
$('newRow').onclick = () => edit(null);
$('find').onclick = find;
$('reload').onclick = () => call('GET', 'registry/reload').then(find);
find();
</script>
</body>
</html>
