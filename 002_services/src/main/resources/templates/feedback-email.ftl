<html>
<body>
<h3>Feedback</h3>
<#list .data_model?keys as key>
<p>${key}: ${.data_model[key]}</p>
</#list>
</body>
</html>
