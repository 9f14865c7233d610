#!/usr/bin/env bash
# Stand-in for the scheduler that feeds agents, which is not part of this program: it writes one
# job hash for AGENT into Redis, pushes its key onto the agent's queue, waits until the job
# finishes or fails, and prints the hash.
# Usage: stubs/submit-job.sh AGENT script.xml [options-json [rid [timeout]]]
# options-json is the monitor's options, by default {"browser":"htmlunit"}.
# REDIS_URL (default redis://127.0.0.1:6379/0) names the Redis the agent reads.
set -euo pipefail
agent=$1 script=$2 options=${3:-'{"browser":"htmlunit"}'} rid=${4:-1} timeout=${5:-60}
r() { redis-cli -u "${REDIS_URL:-redis://127.0.0.1:6379/0}" "$@"; }
id=$(cat /proc/sys/kernel/random/uuid)
# the script, zlib-deflated, then Base64-encoded
post=$(python3 -c 'import sys, zlib, base64; print(base64.b64encode(zlib.compress(open(sys.argv[1], "rb").read())).decode())' "$script")
monitor=$(printf '{"rid":%d,"timeout":%d,"options":%s,"post":"%s"}' "$rid" "$timeout" "$options" "$post")
r hset "job:$id" job_id "$id" agent_name "$agent" t_create "$(date +%s)" \
    events_queue "events:$id" events_chan "events:$id" result_queue "results:$agent" callbacks 1 \
    monitor "$monitor" >/dev/null
r lpush "q:agent:$agent" "job:$id" >/dev/null
until [[ "$(r lindex "events:$id" 0)" =~ ^(finished|failed)$ ]]; do sleep 1; done
r hgetall "job:$id"
