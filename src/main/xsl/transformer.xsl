<?xml version="1.0" encoding="UTF-8"?>
<!--
  transformer.xsl: maps OSLC-CM 1.0 change requests to the record XML of this service and back.
  RecordTransformer looks for it under oslc.xsl.dir (<dir>/<repo>/<db>/transformer.xsl first, then
  <dir>/transformer.xsl) and passes the parameter targetRecordTypeName.
  - A change request (root in the OSLC-CM namespace) becomes a record of the type
    targetRecordTypeName: dc:title gives the Headline field, dc:description the Description field,
    and children in the record namespace are copied as they are.
  - A record (any other root) becomes an oslc_cm:ChangeRequest with the same rdf:about: the
    Headline, id and Description fields give dc:title, dc:identifier and dc:description, dc:type is
    kept, and the record's fields follow as they are.
-->
<xsl:stylesheet version="1.0"
	xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns="http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/"
	xmlns:cq="http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/"
	xmlns:oslc_cm="http://open-services.net/xmlns/cm/1.0/"
	xmlns:dc="http://purl.org/dc/terms/"
	xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#"
	exclude-result-prefixes="cq">

	<xsl:output method="xml" encoding="UTF-8"/>

	<xsl:param name="targetRecordTypeName" select="''"/>

	<!-- Change request to record -->
	<xsl:template match="/oslc_cm:*" priority="1">
		<xsl:element name="{$targetRecordTypeName}">
			<xsl:if test="dc:title">
				<Headline><xsl:value-of select="dc:title"/></Headline>
			</xsl:if>
			<xsl:if test="dc:description">
				<Description><xsl:value-of select="dc:description"/></Description>
			</xsl:if>
			<xsl:copy-of select="cq:*"/>
		</xsl:element>
	</xsl:template>

	<!-- Record to change request -->
	<xsl:template match="/*">
		<oslc_cm:ChangeRequest>
			<xsl:copy-of select="@rdf:about"/>
			<dc:title><xsl:value-of select="cq:Headline"/></dc:title>
			<dc:identifier><xsl:value-of select="cq:id"/></dc:identifier>
			<xsl:if test="cq:Description">
				<dc:description><xsl:value-of select="cq:Description"/></dc:description>
			</xsl:if>
			<xsl:copy-of select="dc:type"/>
			<xsl:copy-of select="cq:*"/>
		</oslc_cm:ChangeRequest>
	</xsl:template>
</xsl:stylesheet>
