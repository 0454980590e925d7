<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Data uploads</title></head>
<body>
<h1>Data uploads</h1>
<table id="types" border="1"><tr><th>Type</th><th>Extensions</th><th>File</th><th></th></tr></table>
<h2>My uploads</h2>
<p>From <input id="fromDate" value="01-Jan-2000 00:00:00"> to <input id="toDate" value="31-Dec-2999 00:00:00"> <button id="list">List</button></p>
<table id="uploads" border="1"><tr><th>Id</th><th>Type</th><th>File</th><th>Status</th><th>Records</th><th>Success</th><th>Errors</th><th>Remarks</th><th>Result</th></tr></table>
<p id="message"></p>
<script>
const $ = pId => document.getElementById(pId);
const lLoginKey = sessionStorage.getItem('loginKey') || (document.cookie.match(/LoginKey=([^;]+)/) || [])[1] || '';
const lTypes = <%= com.meltara.commonn.bo.FileUploaderFactory.getInstance().getGenericUploadSettingJson() %>;
const link = (pPath, pText) => {
	const lLink = document.createElement('a');
	lLink.href = pPath + '?loginKey=' + encodeURIComponent(lLoginKey);
	lLink.textContent = pText || '';
	return lLink;
};
const addRow = (pTable, pCells) => pTable.insertRow().append(...pCells.map(pCell => {
	const lCell = document.createElement('td');
	lCell.append(pCell == null ? '' : pCell);
	return lCell;
}));
const showUpload = pUpload => addRow($('uploads'), [pUpload.id, pUpload.type, link('upload/file/' + pUpload.id, pUpload.fileName), pUpload.status,
	pUpload.recordCount, pUpload.successCount, pUpload.errorCount, pUpload.remarks,
	pUpload.returnFileName ? link('upload/return/' + pUpload.id, pUpload.returnFileName) : '']);
lTypes.forEach(pType => {
	const lFile = document.createElement('input');
	lFile.type = 'file';
	const lButton = document.createElement('button');
	lButton.textContent = 'Upload';
	lButton.onclick = async () => {
		const lData = new FormData();
		lData.append('filecontent', lFile.files[0]);
		const lAnswer = await (await fetch('upload/data/' + encodeURIComponent(pType.key), { method: 'POST', headers: { loginKey: lLoginKey }, body: lData })).json();
		$('message').textContent = lAnswer.id ? 'Upload ' + lAnswer.id + ': ' + lAnswer.status + ' (List shows the outcome)' : (lAnswer.messages || []).join(' ');
	};
	addRow($('types'), [pType.label || pType.key, pType.extensions, lFile, lButton]);
});
$('list').onclick = async () => {
	const lBody = { fromDate: $('fromDate').value, toDate: $('toDate').value };
	const lAnswer = await (await fetch('upload/all', { method: 'POST', headers: { loginKey: lLoginKey, 'Content-Type': 'application/json' }, body: JSON.stringify(lBody) })).json();
	while ($('uploads').rows.length > 1) {
		$('uploads').deleteRow(1);
	}
	if (Array.isArray(lAnswer)) lAnswer.forEach(showUpload);
	else $('message').textContent = (lAnswer.messages || []).join(' ');
};
</script>
</body>
</html>
