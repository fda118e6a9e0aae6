<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a data schema into the indices of its document store: edx-doc-id over the documents, and one index
     per paged or sorted element, named by its name, keyed by its sort key or else its page key. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xsd="http://www.w3.org/2001/XMLSchema">
  <xsl:output method="xml" indent="yes"/>
  <xsl:template match="/">
    <x>
      <index name="edx-doc-id" domain="//*[@edx-doc-id]" key-selector="@edx-doc-id"/>
      <xsl:for-each select="//xsd:element[@name][.//xsd:attribute[substring-after(@ref, ':') = 'page'
                                                                  or substring-after(@ref, ':') = 'sort']]">
        <xsl:variable name="sort" select="concat('@edx-', @name, '-sort-key')"/>
        <xsl:variable name="page" select="concat('@edx-', @name, '-page-key')"/>
        <index name="{@name}"
               domain="//{@name}[{$sort} or {$page}]"
               key-selector="concat({$sort}, substring({$page}, 1 div not({$sort})))"/>
      </xsl:for-each>
    </x>
  </xsl:template>
</xsl:stylesheet>
