#!/bin/bash
# Lays out ${edx.home} as XSCP expects it: config/ (ExtractIndexes.xsl, edx.xsd), Store/, and lib/ with the jar
# names the forked XSLoader's class path lists: the project's jar (which holds the Infonyte PDOM stand-in)
# under each Infonyte name and as edx_common.jar, Xerces and the XML APIs under theirs.
# Usage, from the project's root: bash edx-home/setup.sh <edx.home>
set -e
home=${1:?usage: setup.sh <edx.home>}
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/cp.txt
mkdir -p "$home/config" "$home/lib" "$home/Store"
cp edx-home/config/* "$home/config/"
for j in com.infonyte.base com.infonyte.pdom com.infonyte.collection com.infonyte.xpath com.infonyte.index \
         com.infonyte.pxslt edx_common; do
  cp target/backend-1.0-SNAPSHOT.jar "$home/lib/$j.jar"
done
xerces=$(tr ':' '\n' < target/cp.txt | grep 'xercesImpl-')
apis=$(tr ':' '\n' < target/cp.txt | grep 'xml-apis-')
for j in xercesImpl org.apache.xerces; do cp "$xerces" "$home/lib/$j.jar"; done
for j in javax.xml org.xml.sax org.w3c.dom-core xmlParserAPIs; do cp "$apis" "$home/lib/$j.jar"; done
