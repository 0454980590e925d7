<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Login</title></head>
<body>
<h1>Login</h1>
<form id="form">
	<p>Domain <input id="domain" value="GLOBAL"></p>
	<p>Login <input id="login"></p>
	<p id="verification" hidden>Your secret text: <span id="secretText"></span> <img id="secretImage" alt="secret image" hidden></p>
	<p>Password <input id="password" type="password"></p>
	<div id="newPassword" hidden>
		<p>New password <input id="newPassword1" type="password"></p>
		<p>New password again <input id="newPassword2" type="password"></p>
	</div>
	<div id="captchaBox" hidden><p><img id="captchaImage" alt="captcha"> <input id="captcha"></p></div>
	<div id="questions"></div>
	<button>Login</button> <button type="button" id="resend" hidden>Send the OTP again</button>
</form>
<p><a href="forgotpassword">Forgot password</a></p>
<p id="message"></p>
<script>
const $ = pId => document.getElementById(pId);
const sha = async pText => Array.from(new Uint8Array(await crypto.subtle.digest('SHA-256', new TextEncoder().encode(pText))))
	.map(pByte => pByte.toString(16).padStart(2, '0')).join('');
$('newPassword').hidden = <%= !"Y".equals(request.getParameter("CHGPASS")) %>;
// The first factor's body, kept while the second factor (questions, OTP, token) is asked.
let lFirstFactor = null;
const showQuestions = pQuestions => {
	$('questions').innerHTML = '';
	pQuestions.forEach(pQuestion => {
		const lLine = $('questions').appendChild(document.createElement('p'));
		lLine.append(pQuestion.question + ' ');
		lLine.appendChild(document.createElement('input')).className = 'answer';
	});
	$('resend').hidden = !pQuestions.some(pQuestion => pQuestion.questionCode === 'QCODEOTP');
};
$('resend').onclick = async () => {
	const lDetails = await (await fetch('login/' + encodeURIComponent(lFirstFactor.domain) + '/' + encodeURIComponent(lFirstFactor.login) + '?mode=1')).json();
	$('message').textContent = (lDetails.messages || []).join(' ');
	if (lDetails.questions) showQuestions(lDetails.questions);
};
// The user's own secret text and image (set on the security page) show that this is the real server before the password is typed.
// Asked only where the page salts: the details set a salt, and a salt asked for must be used.
$('login').onchange = $('domain').onchange = async () => {
	if (!window.crypto || !crypto.subtle) return;
	const lDetails = await (await fetch('login/' + encodeURIComponent($('domain').value) + '/' + encodeURIComponent($('login').value) + '?mode=0')).json();
	$('secretText').textContent = lDetails.secretText || '';
	$('secretImage').hidden = !lDetails.secretImage;
	$('secretImage').src = lDetails.secretImage || '';
	$('verification').hidden = !lDetails.secretText && !lDetails.secretImage;
};
$('form').onsubmit = async pEvent => {
	pEvent.preventDefault();
	let lBody = { domain: $('domain').value, login: $('login').value, captcha: $('captcha').value };
	if (lFirstFactor) lBody = Object.assign({}, lFirstFactor, { factor: 2, securityAnswers: Array.from(document.querySelectorAll('.answer'), pInput => pInput.value) });
	else {
		// Salted only where the browser hashes (crypto.subtle needs https or localhost): a salt asked for must be used.
		if (window.crypto && crypto.subtle) {
			const lDetails = await (await fetch('login/' + encodeURIComponent(lBody.domain) + '/' + encodeURIComponent(lBody.login) + '?mode=0')).json();
			lBody.encPassword = await sha(await sha($('password').value) + lDetails.salt);
		}
		else lBody.password = $('password').value;
	}
	if (!$('newPassword').hidden) Object.assign(lBody, { newPassword1: $('newPassword1').value, newPassword2: $('newPassword2').value });
	const lAnswer = await (await fetch('login', { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(lBody) })).json();
	if (lAnswer.status === 'S') {
		sessionStorage.setItem('loginKey', lAnswer.loginKey || '');
		// A session restricted to the security settings may only set them.
		location.href = lAnswer.resourceGroup === 'SECURITY' ? 'security' : 'home';
		return;
	}
	if (!lAnswer.status && lAnswer.questions) {
		lFirstFactor = lBody;
		showQuestions(lAnswer.questions);
		$('message').textContent = '';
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
