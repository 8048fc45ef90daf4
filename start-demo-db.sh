#!/bin/sh
# Starts the demonstration database "tpch" for the source builder's Demonstration menu: an HSQLDB
# server on localhost (port 9001) over demo/tpch.script, a small TPC-H subset. Changes made through
# it are not written back. Stop it with Ctrl-C.
cd "$(dirname "$0")"
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/demo-classpath.txt
exec java -cp "$(cat target/demo-classpath.txt)" org.hsqldb.server.Server --address localhost \
	--database.0 "file:demo/tpch;files_readonly=true" --dbname.0 tpch
