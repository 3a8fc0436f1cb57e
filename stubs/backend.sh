#!/usr/bin/env bash
# Runs a command while the backend replacement (stubs/backend, the stand-in for the app's servers,
# for local runs and tests) is up.
#
#   stubs/backend.sh <command ...>        e.g.  stubs/backend.sh mvn -q test
#
# Builds stubs/backend/src into stubs/backend/work/classes, makes the server key store and the trust
# store (work/server.p12, work/truststore.jks, password "changeit") when missing, starts the server
# on 127.0.0.1:80 and :443 (log: work/backend.log, SMS codes: work/sms-outbox.txt) and waits until it
# answers, runs the command from the repository root, then stops the server and exits with the
# command's status. Runs that overlap share one server (the last one out stops it); a server left
# behind by a run that has ended is stopped and replaced. Ports: BACKEND_HTTP_PORT, BACKEND_HTTPS_PORT.
# Everything runs inside main(), read whole before it starts, so editing this file does not disturb
# a run in progress.
set -u

say() { echo "backend.sh: $*" >&2; }

# The pid of the backend answering on the HTTP port, or nothing.
serving_pid() {
    local answer
    answer=$(curl -s --max-time 2 --noproxy '*' "http://127.0.0.1:$HTTP_PORT/__backend/status" 2>/dev/null)
    case "$answer" in "zhongyibang-backend "*) echo "${answer#zhongyibang-backend }" ;; esac
}

# A process's start time, or nothing when it is gone or a zombie (a run's command name has no spaces).
start_time() { awk '$3 != "Z" {print $22}' "/proc/$1/stat" 2>/dev/null; }

# Drops the entries of runs that have ended (a run is its pid plus that process's start time).
prune_users() {
    local f pid
    for f in "$U"/*; do
        [ -e "$f" ] || continue
        pid=${f##*/}
        if [ "$(start_time "$pid")" != "$(cat "$f" 2>/dev/null)" ]; then rm -f "$f"; fi
    done
}

user_count() { find "$U" -type f | wc -l; }

# Whether the pid is a backend serving our HTTP port.
is_backend() {
    [ -n "$1" ] && { tr '\0' ' ' <"/proc/$1/cmdline"; } 2>/dev/null | grep -q " Backend .*--http $HTTP_PORT "
}

stop_server() {
    local pid
    pid=$(serving_pid)
    [ -n "$pid" ] || pid=$(cat "$W/backend-$HTTP_PORT.pid" 2>/dev/null)
    if is_backend "$pid"; then
        kill "$pid" 2>/dev/null
        for _ in $(seq 50); do is_backend "$pid" || break; sleep 0.2; done
        is_backend "$pid" && kill -9 "$pid" 2>/dev/null
        say "stopped the server (pid $pid)"
    fi
    rm -f "$W/backend-$HTTP_PORT.pid" "$W/server.$HTTP_PORT.stamp"
}

source_stamp() { cat "$B"/src/*.java | sha1sum | cut -d' ' -f1; }

build() {
    local stamp
    stamp=$(source_stamp)
    if [ "$(cat "$W/classes.stamp" 2>/dev/null)" != "$stamp" ] || [ ! -f "$W/classes/Backend.class" ]; then
        rm -rf "$W/classes"
        mkdir -p "$W/classes"
        javac -encoding UTF-8 -d "$W/classes" "$B"/src/*.java || return 1
        echo "$stamp" >"$W/classes.stamp"
    fi
}

make_keys() {
    [ -s "$W/server.p12" ] && [ -s "$W/truststore.jks" ] && return 0
    rm -f "$W/server.p12" "$W/truststore.jks" "$W/server.crt"
    local san="dns:cdn.symptoms.example,ip:127.0.0.1" name
    for name in $(awk '!/^#/ && NF > 1 {for (i = 2; i <= NF; i++) print $i}' stubs/hosts); do
        [ "$name" = cdn.symptoms.example ] || san="$san,dns:$name"
    done
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=cdn.symptoms.example, O=zhongyibang backend replacement" -ext "SAN=$san" \
        -keystore "$W/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1 &&
    keytool -exportcert -alias backend -keystore "$W/server.p12" -storetype PKCS12 -storepass changeit \
        -rfc -file "$W/server.crt" >/dev/null 2>&1 &&
    keytool -importcert -noprompt -alias backend -file "$W/server.crt" -keystore "$W/truststore.jks" \
        -storetype JKS -storepass changeit >/dev/null 2>&1 || { say "keytool failed"; return 1; }
}

start_server() {
    build || { say "the backend does not compile"; return 1; }
    make_keys || return 1
    echo "=== $(date '+%F %T') start (run $$)" >>"$W/backend.log"
    java -Djava.awt.headless=true -cp "$W/classes" Backend --root "$ROOT" --http "$HTTP_PORT" \
        --https "$HTTPS_PORT" --keystore "$W/server.p12" --storepass changeit \
        >>"$W/backend.log" 2>&1 </dev/null 9>&- &
    local pid=$!
    for _ in $(seq 150); do
        if [ "$(serving_pid)" = "$pid" ]; then
            cp "$W/classes.stamp" "$W/server.$HTTP_PORT.stamp"
            return 0
        fi
        kill -0 "$pid" 2>/dev/null || break
        sleep 0.2
    done
    say "the server did not come up; end of $W/backend.log:"
    tail -n 15 "$W/backend.log" >&2
    kill "$pid" 2>/dev/null
    return 1
}

finished=0
finish() {
    [ "$finished" = 1 ] && return
    finished=1
    flock 9
    rm -f "$U/$$"
    prune_users
    [ "$(user_count)" -eq 0 ] && stop_server
    flock -u 9
}

main() {
    if [ $# -eq 0 ]; then
        echo "usage: stubs/backend.sh <command ...>" >&2
        return 2
    fi
    ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
    cd "$ROOT" || return 1
    B=stubs/backend
    W=$B/work
    HTTP_PORT=${BACKEND_HTTP_PORT:-80}
    HTTPS_PORT=${BACKEND_HTTPS_PORT:-443}
    U=$W/users.$HTTP_PORT
    mkdir -p "$U"
    exec 9>"$W/lock"
    trap finish EXIT
    trap 'exit 130' INT
    trap 'exit 143' TERM

    flock 9
    prune_users
    if [ -n "$(serving_pid)" ] && [ "$(user_count)" -gt 0 ]; then
        [ "$(cat "$W/server.$HTTP_PORT.stamp" 2>/dev/null)" = "$(source_stamp)" ] ||
            say "sharing a running server built from older sources (another run is using it)"
    else
        # nobody uses what may still be running: replace it with a fresh server
        stop_server
        if [ -n "$(serving_pid)" ] || ss -ltn "sport = :$HTTP_PORT" | grep -q LISTEN; then
            say "port $HTTP_PORT is taken by something else"
            return 1
        fi
        start_server || return 1
    fi
    start_time $$ >"$U/$$"
    flock -u 9

    "$@" 9>&-
}

main "$@"; exit $?
