<?xml version="1.0" encoding="UTF-8"?>
<!-- An example rendering stylesheet: the statement's first page of two transactions, then its transactions by
     amount, largest first, with the hints the caller hands in. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:variable name="s" select="."/>
    <xsl:text>Account </xsl:text><xsl:value-of select="statement/account"/>
    <xsl:text> (</xsl:text><xsl:value-of select="document('hints.xml')/hints/title"/><xsl:text>)&#10;</xsl:text>
    <xsl:for-each select="statement">
      <xsl:for-each select="GetPage('transaction', 0, 2, 'ascending')">
        <xsl:text>page: </xsl:text><xsl:value-of select="desc"/><xsl:text>&#10;</xsl:text>
      </xsl:for-each>
      <xsl:for-each select="GetSort('transaction/amount', 0, 10, 'descending')">
        <xsl:text>by amount: </xsl:text><xsl:value-of select="."/><xsl:text>&#10;</xsl:text>
      </xsl:for-each>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
