#!/bin/sh
# Stand-in for the product's start script. The installer fills in the Java it runs with and the
# install path; the service itself is another program, so this only records its start.
JVM=JAVA_HOME
INSTALLPATH=GSUB_INSTALL_PATH
echo "`date`: shutdown service started with $JVM" >> "$INSTALLPATH/pcns.log"
echo $$ > "$INSTALLPATH/pcns.pid"
