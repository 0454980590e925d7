<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Upload</title></head>
<body>
<h1>Upload a file</h1>
<form id="form">
	<p>File type <input id="fileType" value="docs"></p>
	<p>File <input id="file" type="file" name="filecontent"></p>
	<button>Upload</button>
</form>
<p id="message"></p>
<script>
const $ = pId => document.getElementById(pId);
const lLoginKey = sessionStorage.getItem('loginKey') || (document.cookie.match(/LoginKey=([^;]+)/) || [])[1] || '';
$('form').onsubmit = async pEvent => {
	pEvent.preventDefault();
	const lData = new FormData();
	lData.append('filecontent', $('file').files[0]);
	const lType = encodeURIComponent($('fileType').value);
	const lAnswer = await (await fetch('upload/' + lType, { method: 'POST', headers: { loginKey: lLoginKey }, body: lData })).json();
	$('message').textContent = '';
	if (!lAnswer.fileName) { $('message').textContent = (lAnswer.messages || []).join(' '); return; }
	const lLink = document.createElement('a');
	lLink.href = 'upload/' + lType + '?fileName=' + encodeURIComponent(lAnswer.fileName) + '&loginKey=' + encodeURIComponent(lLoginKey);
	lLink.textContent = lAnswer.fileName;
	$('message').append('Stored as ', lLink);
};
</script>
</body>
</html>
