<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="page.xsl"/>
  <xsl:template match="login">
    <h1>{{login.title}}</h1>
    <form method="post" action="{xslui/@requestURI}">
      <p>{{login.user}} <input type="text" name="user"/></p>
      <p>{{login.password}} <input type="password" name="password"/></p>
      <p><input type="submit" value="{{login.submit}}"/></p>
    </form>
  </xsl:template>
</xsl:stylesheet>
