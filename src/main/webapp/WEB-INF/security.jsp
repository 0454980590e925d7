<%@ page contentType="text/html; charset=UTF-8" import="com.meltara.common.registry.RefMasterHelper, com.meltara.common.registry.bean.RefCodeValuesBean, org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Security settings</title></head>
<body>
<h1>Security settings</h1>
<form id="form" hidden>
	<div id="serverBox" hidden>
		<p>Secret text <input id="secretText"></p>
		<p>Secret image <input id="secretImage"></p>
	</div>
	<div id="questionBox" hidden>
		<p>Answer the questions you want to be asked:</p>
<% for (RefCodeValuesBean lValue : RefMasterHelper.getInstance().getRefCodeValues("SECURITY_QUESTION")) { %>
		<p><%= StringEscapeUtils.escapeHtml(lValue.getDesc()) %> <input class="answer" data-code="<%= StringEscapeUtils.escapeHtml(lValue.getValue()) %>"></p>
<% } %>
	</div>
	<div id="otpBox" hidden>
		<p>OTP e-mail <input id="otpEmail"></p>
		<p>OTP mobile <input id="otpMobile"></p>
	</div>
	<p id="tokenBox" hidden>Token key <input id="rsaTokenKey" size="80"> <button type="button" id="generate">New key</button></p>
	<button>Save</button>
</form>
<p id="message"></p>
<p><a href="login">Login</a></p>
<script>
const $ = pId => document.getElementById(pId);
const lHeaders = { loginKey: sessionStorage.getItem('loginKey') || (document.cookie.match(/LoginKey=([^;]+)/) || [])[1] || '' };
const lFields = ['secretText', 'secretImage', 'otpEmail', 'otpMobile', 'rsaTokenKey'];
let lId;
fetch('security/-', { headers: lHeaders }).then(pResponse => pResponse.json()).then(pSettings => {
	if (pSettings.messages) { $('message').textContent = pSettings.messages.join(' '); return; }
	lId = pSettings.id;
	lFields.forEach(pField => $(pField).value = pSettings[pField] || '');
	document.querySelectorAll('.answer').forEach(pInput => {
		const lIndex = (pSettings.secretQuestions || []).indexOf(pInput.dataset.code);
		if (lIndex >= 0) pInput.value = pSettings.secretAnswers[lIndex];
	});
	$('serverBox').hidden = !pSettings.enableServerVerification;
	$('questionBox').hidden = !pSettings.enable2FAQuestions;
	$('otpBox').hidden = !pSettings.enable2FAOtp;
	$('tokenBox').hidden = !pSettings.enable2FAToken;
	$('form').hidden = false;
});
// The key is the otpauth:// URI an authenticator app takes.
$('generate').onclick = async () => $('rsaTokenKey').value = (await (await fetch('security/gentokenuri',
	{ method: 'POST', headers: Object.assign({ 'Content-Type': 'application/json' }, lHeaders), body: '{}' })).json()).uri;
$('form').onsubmit = async pEvent => {
	pEvent.preventDefault();
	const lBody = { id: lId, secretQuestions: [], secretAnswers: [] };
	lFields.forEach(pField => lBody[pField] = $(pField).value);
	document.querySelectorAll('.answer').forEach(pInput => {
		if (pInput.value) { lBody.secretQuestions.push(pInput.dataset.code); lBody.secretAnswers.push(pInput.value); }
	});
	const lResponse = await fetch('security', { method: 'PUT', headers: Object.assign({ 'Content-Type': 'application/json' }, lHeaders), body: JSON.stringify(lBody) });
	$('message').textContent = lResponse.ok ? 'Saved.' : ((await lResponse.json()).messages || []).join(' ');
};
</script>
</body>
</html>
