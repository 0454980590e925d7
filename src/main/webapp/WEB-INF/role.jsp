<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Roles</title></head>
<body>
<h1>Roles</h1>
<div id="list" hidden>
	<p><a href="role?new=true">New role</a> <button id="csv">Download CSV</button></p>
	<table border="1"><thead><tr><th>Id</th><th>Name</th><th>Description</th><th>User types</th><th>Active</th></tr></thead><tbody id="rows"></tbody></table>
</div>
<form id="form" hidden>
	<p>Name <input id="name"></p>
	<p>Description <input id="desc"></p>
	<p>Active <select id="active"><option value="Y">Yes</option><option value="N">No</option></select></p>
	<p>User types <span id="userTypes"></span></p>
	<div id="actions"></div>
	<button>Save</button> <a href="role">Back</a>
</form>
<p id="message"></p>
<script>
const $ = pId => document.getElementById(pId);
const lLoginKey = sessionStorage.getItem('loginKey') || (document.cookie.match(/LoginKey=([^;]+)/) || [])[1] || '';
const lNew = <%= request.getAttribute("new") != null %>;
const lModify = <%= request.getAttribute("modify") == null ? "null" : request.getAttribute("modify") %>;
const lColumns = ['id', 'name', 'desc', 'userTypeList', 'active'];
let lRole = {};
const call = async (pMethod, pPath, pBody) => {
	const lResponse = await fetch(pPath, { method: pMethod, headers: { loginKey: lLoginKey, 'Content-Type': 'application/json' }, body: pBody && JSON.stringify(pBody) });
	const lText = await lResponse.text();
	const lAnswer = lText ? JSON.parse(lText) : null;
	if (!lResponse.ok) throw new Error(lAnswer && lAnswer.messages ? lAnswer.messages.join(' ') : lResponse.status);
	return lAnswer;
};
const checked = pId => Array.from($(pId).querySelectorAll('input:checked')).map(pInput => pInput.value);
// pItems: [{value, text}]; values in pChecked (strings) come checked
const boxes = (pItems, pChecked) => pItems.map(pItem => '<label><input type="checkbox" value="' + pItem.value + '"'
	+ (pChecked.includes(String(pItem.value)) ? ' checked' : '') + '>' + pItem.text + '</label> ').join('');
const showActions = async pChecked => {
	const lGroups = await call('GET', 'role/actions?ut=' + encodeURIComponent(checked('userTypes').join(',')));
	$('actions').innerHTML = lGroups.map(pGroup => '<p>' + pGroup.grpName + ': '
		+ boxes(pGroup.actions.map(pAction => ({ value: pAction.id, text: pAction.name })), pChecked) + '</p>').join('');
};
const showForm = async () => {
	if (lModify) lRole = await call('GET', 'role/' + lModify[0]);
	$('name').value = lRole.name || '';
	$('desc').value = lRole.desc || '';
	$('active').value = lRole.active || 'Y';
	$('userTypes').innerHTML = boxes(await call('GET', 'role/usertypes'), lRole.userTypeList || []);
	$('userTypes').onchange = () => showActions(checked('actions'));
	await showActions((lRole.actionList || []).map(String));
	$('form').hidden = false;
};
const showList = async () => {
	const lRows = await call('POST', 'role/all', { columnNames: lColumns });
	$('rows').innerHTML = lRows.map(pRow => '<tr>' + pRow.map((pValue, pPtr) => '<td>'
		+ (pPtr === 1 ? '<a href="role?id=' + pRow[0] + '">' + pValue + '</a>' : (pValue == null ? '' : pValue)) + '</td>').join('') + '</tr>').join('');
	$('list').hidden = false;
};
// the same filter sent as text (not JSON) answers as the file roles.csv
$('csv').onclick = async () => {
	const lResponse = await fetch('role/all', { method: 'POST', headers: { loginKey: lLoginKey, 'Content-Type': 'text/plain' }, body: JSON.stringify({ columnNames: lColumns }) });
	const lLink = document.createElement('a');
	lLink.href = URL.createObjectURL(await lResponse.blob());
	lLink.download = 'roles.csv';
	lLink.click();
};
$('form').onsubmit = async pEvent => {
	pEvent.preventDefault();
	const lBody = { id: lRole.id, recordVersion: lRole.recordVersion, name: $('name').value, desc: $('desc').value, owner: lRole.owner, active: $('active').value,
		userTypeList: checked('userTypes'), actionList: checked('actions').map(Number) };
	try {
		await call(lModify ? 'PUT' : 'POST', 'role', lBody);
		location.href = 'role';
	}
	catch (pError) { $('message').textContent = pError.message; }
};
(lNew || lModify ? showForm() : showList()).catch(pError => $('message').textContent = pError.message);
</script>
</body>
</html>
