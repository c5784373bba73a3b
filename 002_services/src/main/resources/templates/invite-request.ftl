<html>
<body>
<p>${inviterName!""} invites you to Pulse.</p>
<p><a href="${referenceLink}">Tell us you are interested</a></p>
</body>
</html>
