<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Reset password</title></head>
<body>
<h1>Reset password</h1>
<form id="form">
	<p>Domain <input id="domain" value="GLOBAL"></p>
	<p>Login <input id="login"></p>
	<p>New password <input id="newPassword1" type="password"></p>
	<p>New password again <input id="newPassword2" type="password"></p>
	<button>Reset</button>
</form>
<p id="message"></p>
<script>
const $ = pId => document.getElementById(pId);
$('form').onsubmit = async pEvent => {
	pEvent.preventDefault();
	if ($('newPassword1').value !== $('newPassword2').value) {
		$('message').textContent = 'New password does not match with re entered password';
		return;
	}
	// details: the key of the link in the e-mail
	const lBody = { domain: $('domain').value, login: $('login').value, details: new URLSearchParams(location.search).get('details'),
		newPassword1: $('newPassword1').value, newPassword2: $('newPassword2').value };
	const lAnswer = await (await fetch('resetpassword', { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(lBody) })).json();
	$('message').textContent = lAnswer.message || (lAnswer.messages || []).join(' ');
	if (lAnswer.message) $('form').hidden = true;
};
</script>
<p><a href="login">Login</a></p>
</body>
</html>
