#!/usr/bin/env bash
# Builds the jar, starts it under stubs/pi as the README does and checks each job over HTTP from
# inside the pi namespace. Run as root from anywhere: bash src/test/jobs.sh
cd "$(dirname "$0")/../.." || exit 1
mvn -q -B package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
logs=/tmp/proxysrv-stubs
cfgs=/etc/proxy_service/configs
passed=0 failed=0

in_pi() { ip netns exec pi "$@"; }
api() { in_pi curl -s "http://127.0.0.1:8080/api/$1"; }
is() { [ "$(api "$1")" = "{\"status\":\"$2\"}" ]; }
check() {
    if eval "$2"; then passed=$((passed + 1)); echo "ok   $1"; else failed=$((failed + 1)); echo "FAIL $1"; fi
}

stubs/pi java -jar target/proxysrv.jar > target/proxysrv.out 2>&1 &
pi=$!
for i in $(seq 90); do api httpList > /dev/null 2>&1 && break; sleep 1; done

check "start writes the configs" "in_pi grep -q '^include $cfgs/modem1.cfg' $cfgs/3proxy.cfg \
    && in_pi grep -q '^include $cfgs/modem5.cfg' $cfgs/3proxy.cfg \
    && in_pi grep -qx 'proxy -p50022 -e192.168.9.100' $cfgs/modem2.cfg \
    && in_pi grep -qx 'socks -p55022 -e192.168.9.100' $cfgs/modem2.cfg \
    && [ \$(in_pi grep -c 'Modem[1-5]$' /etc/iproute2/rt_tables) = 5 ] \
    && in_pi grep -q 'src 192.168.1.103' /etc/systemd/system/lan-routes.service \
    && grep -qx 'systemctl enable 3proxy' $logs/calls.log && grep -qx 'systemctl start 3proxy' $logs/calls.log"

list() { printf '"192.168.1.103:%s",' $(seq $1 $(($1 + 4))) | sed 's/^/[/; s/,$/]/'; }
check "httpList" '[ "$(api httpList)" = "$(list 50021)" ]'
check "socksList" '[ "$(api socksList)" = "$(list 55021)" ]'

check "status" "is status/1 ON && is s/5 OFF && is status/9 OFF"
check "reconnect" "is reconnect/2 OK && grep -q restart $logs/modem2.log && is r/5 Error && is r/9 Error"

toggles() { # route, line index of modem1.cfg, its text
    loads=$(grep -c loaded $logs/3proxy.log)
    is "$1" OK && in_pi sed -n "$(($2 + 1))p" $cfgs/modem1.cfg | grep -qx "#$3" && sleep 2 \
        && [ "$(grep -c loaded $logs/3proxy.log)" -gt "$loads" ] \
        && is "$1" OK && in_pi sed -n "$(($2 + 1))p" $cfgs/modem1.cfg | grep -qx "$3"
}
check "http toggle" "toggles http/1 1 'proxy -p50021 -e192.168.8.100'"
check "socks toggle" "toggles socks/1 2 'socks -p55021 -e192.168.8.100'"

check "reboot re-adds routes" "in_pi ip route flush table Modem1 && is reboot OK \
    && in_pi ip route show table Modem1 | grep -q 'default via 192.168.8.1 dev eth1'"
check "rebootpi" "is rebootpi OK && sleep 1 && grep -qx reboot $logs/calls.log"

mark="proxysrv-test-$$"
check "getErr" "echo '<3>$mark' > /dev/kmsg && api getErr | grep -q $mark"

check "allGatewayFix" "in_pi ip route flush table Modem3 \
    && echo website.momomute.proxysrv.ModemsKt.allGatewayFix\(\) \
        | in_pi jshell -q --class-path target/classes:\$(cat target/classpath.txt) - > /dev/null && sleep 1 \
    && in_pi ip route show table Modem3 | grep -q 'default via 192.168.10.1'"

ip netns pids pi | xargs -r kill
wait $pi
echo "$passed passed, $failed failed"
[ $failed = 0 ]
