<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Reference codes</title></head>
<body>
<h1>Reference codes</h1>
<p>Code <select id="code"></select> <a href="refcodevalue?new=true">New value</a> <button id="reload">Reload</button></p>
<div id="list" hidden>
	<table border="1"><thead><tr><th>Id</th><th>Value</th><th>Description</th></tr></thead><tbody id="values"></tbody></table>
</div>
<form id="form" hidden>
	<p>Value <input id="value"></p>
	<p>Description <input id="desc"></p>
	<button>Save</button> <button type="button" id="delete" hidden>Delete</button>
</form>
<p id="message"></p>
<script>
const $ = pId => document.getElementById(pId);
const lLoginKey = sessionStorage.getItem('loginKey') || (document.cookie.match(/LoginKey=([^;]+)/) || [])[1] || '';
// The resource sets "new" for a new value or "modify" (the key as a JSON array) for a stored one; neither lists the values.
const lNew = <%= request.getAttribute("new") != null %>;
const lModify = <%= request.getAttribute("modify") == null ? "null" : request.getAttribute("modify") %>;
let lBean = {};
const call = async (pMethod, pPath, pBody) => {
	const lResponse = await fetch(pPath, { method: pMethod, headers: { loginKey: lLoginKey, 'Content-Type': 'application/json' }, body: pBody && JSON.stringify(pBody) });
	const lText = await lResponse.text();
	const lAnswer = lText ? JSON.parse(lText) : null;
	$('message').textContent = lResponse.ok ? '' : lAnswer.messages.join(' ');
	if (!lResponse.ok) throw lAnswer;
	return lAnswer;
};
const list = async () => {
	const lRows = await call('POST', 'refcodevalue/all', { RECId: Number($('code').value), columnNames: ['id', 'value', 'desc'] });
	$('values').replaceChildren();
	lRows.forEach(pRow => {
		const lRow = $('values').insertRow();
		lRow.insertCell().append(Object.assign(document.createElement('a'), { href: 'refcodevalue?id=' + pRow[0], textContent: pRow[0] }));
		pRow.slice(1).forEach(pValue => lRow.insertCell().textContent = pValue == null ? '' : pValue);
	});
};
const start = async () => {
	(await call('GET', 'refcodevalue/all')).forEach(pCode => $('code').append(new Option(pCode.text + ' - ' + pCode.desc, pCode.value)));
	if (lModify) {
		lBean = await call('GET', 'refcodevalue/' + lModify[0]);
		$('code').value = lBean.RECId;
		$('value').value = lBean.value;
		$('desc').value = lBean.desc || '';
		$('delete').hidden = false;
	}
	$('form').hidden = !lNew && !lModify;
	$('list').hidden = !$('form').hidden;
	if ($('form').hidden) list();
};
$('code').onchange = () => { if ($('form').hidden) list(); };
$('form').onsubmit = async pEvent => {
	pEvent.preventDefault();
	const lBody = { id: lBean.id, RECId: Number($('code').value), value: $('value').value, desc: $('desc').value, recordVersion: lBean.recordVersion };
	await call(lModify ? 'PUT' : 'POST', 'refcodevalue', lBody);
	location.href = 'refcodevalue';
};
$('delete').onclick = () => call('DELETE', 'refcodevalue/' + lBean.id).then(() => location.href = 'refcodevalue');
$('reload').onclick = () => call('GET', 'refcodevalue/reload');
start();
</script>
</body>
</html>
