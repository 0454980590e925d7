<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Home</title></head>
<body>
<h1 id="name"></h1>
<ul id="menu"></ul>
<button id="logout">Logout</button>
<script>
const lLoginKey = sessionStorage.getItem('loginKey') || (document.cookie.match(/LoginKey=([^;]+)/) || [])[1] || '';
const lHeaders = { loginKey: lLoginKey };
const addItems = (pList, pItems) => (pItems || []).forEach(pItem => {
	const lItem = document.createElement('li');
	if (pItem.action) {
		const lLink = document.createElement('a');
		lLink.href = pItem.action;
		lLink.textContent = pItem.label;
		lItem.append(lLink);
	}
	else lItem.textContent = pItem.label;
	if (pItem.items) addItems(lItem.appendChild(document.createElement('ul')), pItem.items);
	pList.append(lItem);
});
fetch('logindetails/' + encodeURIComponent(lLoginKey || '-'), { headers: lHeaders }).then(pResponse => pResponse.json()).then(pAnswer => {
	if (pAnswer.status !== 'S') { location.href = 'login'; return; }
	document.getElementById('name').textContent = [pAnswer.firstName, pAnswer.middleName, pAnswer.lastName].filter(pPart => pPart).join(' ');
	addItems(document.getElementById('menu'), pAnswer.menu && pAnswer.menu.items);
});
document.getElementById('logout').onclick = () => fetch('logout', { headers: lHeaders }).then(() => {
	sessionStorage.removeItem('loginKey');
	location.href = 'login';
});
</script>
</body>
</html>
