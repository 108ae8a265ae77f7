#!/bin/sh
# Stand-in for the product's notifier script, which the service runs to tell users of events.
echo "notice: $*"
