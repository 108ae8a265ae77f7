#!/bin/sh
# Stand-in for the product's init script: starts and stops the shutdown service.
# The installer fills in the install path.
INSTALLPATH=GSUB_INSTALL_PATH
case "$1" in
start)
	"$INSTALLPATH/powerchute.sh"
	;;
stop)
	if [ -r "$INSTALLPATH/pcns.pid" ]
	then
		kill `cat "$INSTALLPATH/pcns.pid"` 2>/dev/null
		rm -f "$INSTALLPATH/pcns.pid"
	fi
	;;
*)
	echo "usage: $0 start|stop"
	;;
esac
