<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Messages</title></head>
<body>
<h1>Messages</h1>
<div id="list" hidden>
	<p>Type <select id="fType"><option value=""></option></select> Status <select id="fStatus"><option value=""></option></select>
		From <input id="fFrom" placeholder="dd-MMM-yyyy" size="11"> To <input id="fTo" placeholder="dd-MMM-yyyy" size="11">
		<button id="search">Search</button> <button id="csv">Download CSV</button></p>
	<p><a href="messagedata?new=true">New message</a> <button id="send">Re-send selected</button></p>
	<table border="1"><thead><tr><th></th><th>Id</th><th>Recipient</th><th>Type</th><th>Template</th><th>Status</th><th>Count</th><th>Time</th></tr></thead>
		<tbody id="rows"></tbody></table>
</div>
<form id="form" hidden>
	<p>Recipient <input id="referenceKey" size="40"></p>
	<p>Type <select id="type"></select> Status <select id="status"></select></p>
	<p>Template <input id="template"></p>
	<p>Data (JSON)<br><textarea id="data" rows="6" cols="80"></textarea></p>
	<p>Count <input id="count" size="4" value="0"></p>
	<button>Save</button> <button type="button" id="delete" hidden>Delete</button> <a href="messagedata">Back</a>
</form>
<p id="message"></p>
<script>
const $ = pId => document.getElementById(pId);
const lLoginKey = sessionStorage.getItem('loginKey') || (document.cookie.match(/LoginKey=([^;]+)/) || [])[1] || '';
const lHeaders = { loginKey: lLoginKey, 'Content-Type': 'application/json' };
const lNew = <%= request.getAttribute("new") != null %>;
const lModify = <%= request.getAttribute("modify") == null ? "null" : request.getAttribute("modify") %>;
const lColumns = ['id', 'referenceKey', 'type', 'template', 'status', 'count', 'recordTime'];
let lBean = {};
const call = async (pMethod, pPath, pBody, pAccept) => {
	const lResponse = await fetch(pPath, { method: pMethod, headers: Object.assign({ Accept: pAccept || 'application/json' }, lHeaders), body: pBody && JSON.stringify(pBody) });
	if (pAccept && lResponse.ok) return lResponse.blob();
	const lText = await lResponse.text();
	const lAnswer = lText ? JSON.parse(lText) : null;
	$('message').textContent = lResponse.ok ? '' : lAnswer.messages.map(pMessage => pMessage.message || pMessage).join(' ');
	if (!lResponse.ok) throw lAnswer;
	return lAnswer;
};
const options = async (pSelect, pPath) => (await call('GET', pPath)).forEach(pItem => $(pSelect).append(new Option(pItem.text, pItem.value)));
const filter = () => {
	const lFilter = { columnNames: lColumns };
	[['type', 'fType'], ['status', 'fStatus'], ['fromDate', 'fFrom'], ['toDate', 'fTo']].forEach(([pName, pId]) => { if ($(pId).value) lFilter[pName] = $(pId).value; });
	return lFilter;
};
const list = async () => {
	$('rows').replaceChildren();
	(await call('POST', 'messagedata/all', filter())).forEach(pRow => {
		const lRow = $('rows').insertRow();
		lRow.insertCell().append(Object.assign(document.createElement('input'), { type: 'checkbox', value: pRow[0] }));
		lRow.insertCell().append(Object.assign(document.createElement('a'), { href: 'messagedata?id=' + pRow[0], textContent: pRow[0] }));
		pRow.slice(1).forEach(pValue => lRow.insertCell().textContent = pValue == null ? '' : pValue);
	});
};
const start = async () => {
	await options('fType', 'messagedata/allfortype');
	await options('fStatus', 'messagedata/allforstatus');
	if (!lNew && !lModify) {
		$('list').hidden = false;
		return list();
	}
	await options('type', 'messagedata/allfortype');
	await options('status', 'messagedata/allforstatus');
	if (lModify) {
		lBean = await call('GET', 'messagedata/' + lModify[0]);
		['referenceKey', 'type', 'template', 'status', 'count'].forEach(pName => $(pName).value = lBean[pName] == null ? '' : lBean[pName]);
		$('data').value = [lBean.data1, lBean.data2, lBean.data3].join('');
		$('delete').hidden = false;
	}
	$('form').hidden = false;
};
$('search').onclick = list;
$('csv').onclick = async () => {
	const lLink = document.createElement('a');
	lLink.href = URL.createObjectURL(await call('POST', 'messagedata/all', filter(), 'text/csv'));
	lLink.download = 'MessageData.csv';
	lLink.click();
};
$('send').onclick = async () => {
	const lIds = Array.from($('rows').querySelectorAll('input:checked')).map(pBox => pBox.value);
	await call('POST', 'messagedata/sendemail', { mdIds: lIds });
	list();
};
$('form').onsubmit = async pEvent => {
	pEvent.preventDefault();
	const lData = $('data').value;
	const lBody = { id: lBean.id, recordVersion: lBean.recordVersion, recordTime: lBean.recordTime, referenceKey: $('referenceKey').value, type: $('type').value,
		template: $('template').value, status: $('status').value, count: $('count').value || null,
		data1: lData.slice(0, 4000) || null, data2: lData.slice(4000, 8000) || null, data3: lData.slice(8000) || null };
	await call(lModify ? 'PUT' : 'POST', 'messagedata', lBody);
	location.href = 'messagedata';
};
$('delete').onclick = () => call('DELETE', 'messagedata/' + lBean.id).then(() => location.href = 'messagedata');
start().catch(() => {});
</script>
</body>
</html>
