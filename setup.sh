#!/usr/bin/env bash
# Installs what the build and the tests need and starts the local NTP server (chrony on
# 127.0.0.1:11123, which leaves this machine's clock alone). Run as root; safe to run again.
set -euo pipefail
cd "$(dirname "$0")"
need=()
for tool in aapt:aapt aidl:aidl /usr/sbin/chronyd:chrony; do
    command -v "${tool%%:*}" >/dev/null || need+=("${tool#*:}")
done
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
if [ ${#need[@]} -gt 0 ]; then
    # keep the chrony package from starting its own daemon, which would steer this clock
    [ -e /usr/sbin/policy-rc.d ] || printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d
    chmod +x /usr/sbin/policy-rc.d
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
conf=/tmp/clocksync-chrony.conf
cat > "$conf" <<CONF
port 11123
bindaddress 127.0.0.1
allow 127.0.0.1
local stratum 10
cmdport 0
pidfile /tmp/clocksync-chrony.pid
CONF
if ! { [ -f /tmp/clocksync-chrony.pid ] && kill -0 "$(cat /tmp/clocksync-chrony.pid)" 2>/dev/null; }; then
    /usr/sbin/chronyd -x -f "$conf"
fi
