<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="page.xsl"/>
  <xsl:template match="search">
    <h1>{{search.title}}</h1>
    <dl>
      <xsl:for-each select="usersession/@*">
        <dt><xsl:value-of select="name()"/></dt>
        <dd><xsl:value-of select="."/></dd>
      </xsl:for-each>
    </dl>
    <p><a href="search.xml?logout=1">{{search.signout}}</a></p>
  </xsl:template>
</xsl:stylesheet>
