<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Reset second factor</title></head>
<body>
<h1>Reset second factor</h1>
<p>Clears your security questions, OTP e-mail and mobile and token key; set them again after the next login.</p>
<form id="form">
	<p>Domain <input id="domain" value="GLOBAL"></p>
	<p>Login <input id="login"></p>
	<button>Reset</button>
</form>
<p id="message"></p>
<script>
const $ = pId => document.getElementById(pId);
$('form').onsubmit = async pEvent => {
	pEvent.preventDefault();
	// details: the key of the link in the e-mail
	const lBody = { domain: $('domain').value, login: $('login').value, details: new URLSearchParams(location.search).get('details') };
	const lAnswer = await (await fetch('reset2fa', { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(lBody) })).json();
	$('message').textContent = lAnswer.message || (lAnswer.messages || []).join(' ');
	if (lAnswer.message) $('form').hidden = true;
};
</script>
<p><a href="login">Login</a></p>
</body>
</html>
