<?xml version="1.0" encoding="UTF-8"?>
<!-- The HTML page around each screen; its stylesheet gives the template of the screen's root. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html>
      <head><title>{{app.title}}</title></head>
      <body><xsl:apply-templates select="*"/></body>
    </html>
  </xsl:template>
</xsl:stylesheet>
