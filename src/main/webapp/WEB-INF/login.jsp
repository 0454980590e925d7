<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Login</title></head>
<body>
<h1>Login</h1>
<form id="form">
	<p>Domain <input id="domain" value="GLOBAL"></p>
	<p>Login <input id="login"></p>
	<p>Password <input id="password" type="password"></p>
	<div id="newPassword" hidden>
		<p>New password <input id="newPassword1" type="password"></p>
		<p>New password again <input id="newPassword2" type="password"></p>
	</div>
	<div id="captchaBox" hidden><p><img id="captchaImage" alt="captcha"> <input id="captcha"></p></div>
	<button>Login</button>
</form>
<p id="message"></p>
<script>
const $ = pId => document.getElementById(pId);
const sha = async pText => Array.from(new Uint8Array(await crypto.subtle.digest('SHA-256', new TextEncoder().encode(pText))))
	.map(pByte => pByte.toString(16).padStart(2, '0')).join('');
$('newPassword').hidden = <%= !"Y".equals(request.getParameter("CHGPASS")) %>;
$('form').onsubmit = async pEvent => {
	pEvent.preventDefault();
	const lBody = { domain: $('domain').value, login: $('login').value, captcha: $('captcha').value };
	if (!$('newPassword').hidden) Object.assign(lBody, { newPassword1: $('newPassword1').value, newPassword2: $('newPassword2').value });
	// Salted only where the browser hashes (crypto.subtle needs https or localhost): a salt asked for must be used.
	if (window.crypto && crypto.subtle) {
		const lDetails = await (await fetch('login/' + encodeURIComponent(lBody.domain) + '/' + encodeURIComponent(lBody.login) + '?mode=0')).json();
		lBody.encPassword = await sha(await sha($('password').value) + lDetails.salt);
	}
	else lBody.password = $('password').value;
	const lAnswer = await (await fetch('login', { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(lBody) })).json();
	if (lAnswer.status === 'S') {
		sessionStorage.setItem('loginKey', lAnswer.loginKey || '');
		location.href = 'home';
		return;
	}
	$('message').textContent = lAnswer.reason || (lAnswer.messages || []).join(' ');
	if (lAnswer.status === 'P') $('newPassword').hidden = false;
	if (lAnswer.captcha) {
		$('captchaBox').hidden = false;
		$('captchaImage').src = 'captcha/Y?' + Date.now();
	}
};
</script>
</body>
</html>
