#!/bin/sh
# Stand-in for the product's shutdown script, which the service runs to shut this host down.
echo "shutdown requested: $*"
