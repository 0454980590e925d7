<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Forgot password</title></head>
<body>
<h1>Forgot password</h1>
<form id="user">
	<p>Domain <input id="domain" value="GLOBAL"></p>
	<p>Login <input id="login"></p>
	<p><label><input id="twoFa" type="checkbox"> I lost my second factor (the password is needed)</label></p>
	<button>Next</button>
</form>
<form id="form" hidden>
	<p id="passwordBox">Password <input id="password" type="password"></p>
	<div id="questions"></div>
	<p><img id="captchaImage" alt="captcha"> <input id="captcha"></p>
	<button>Send the e-mail</button>
</form>
<p id="message"></p>
<script>
const $ = pId => document.getElementById(pId);
const sha = async pText => Array.from(new Uint8Array(await crypto.subtle.digest('SHA-256', new TextEncoder().encode(pText))))
	.map(pByte => pByte.toString(16).padStart(2, '0')).join('');
let lDetails;
$('user').onsubmit = async pEvent => {
	pEvent.preventDefault();
	// mode 2: forgot password (asks the second factor), mode 3: forgot 2FA (asks the password, salted)
	lDetails = await (await fetch('login/' + encodeURIComponent($('domain').value) + '/' + encodeURIComponent($('login').value)
		+ '?mode=' + ($('twoFa').checked ? 3 : 2))).json();
	$('message').textContent = (lDetails.messages || []).join(' ');
	if (lDetails.messages) return;
	$('questions').innerHTML = '';
	(lDetails.questions || []).forEach(pQuestion => {
		const lLine = $('questions').appendChild(document.createElement('p'));
		lLine.append(pQuestion.question + ' ');
		lLine.appendChild(document.createElement('input')).className = 'answer';
	});
	$('passwordBox').hidden = !$('twoFa').checked;
	$('captchaImage').src = 'captcha/Y?' + Date.now();
	$('form').hidden = false;
};
$('form').onsubmit = async pEvent => {
	pEvent.preventDefault();
	const lBody = { domain: $('domain').value, login: $('login').value, captcha: $('captcha').value };
	if ($('twoFa').checked) {
		if (window.crypto && crypto.subtle) lBody.encPassword = await sha(await sha($('password').value) + lDetails.salt);
		else lBody.password = $('password').value;
	}
	else lBody.securityAnswers = Array.from(document.querySelectorAll('.answer'), pInput => pInput.value);
	const lAnswer = await (await fetch($('twoFa').checked ? 'forgot2fa' : 'forgotpassword',
		{ method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(lBody) })).json();
	$('message').textContent = lAnswer.message || (lAnswer.messages || []).join(' ');
	if (lAnswer.message) $('form').hidden = true;
};
</script>
</body>
</html>
