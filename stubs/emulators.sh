#!/usr/bin/env bash
# Starts the local stand-ins of the clouds on 127.0.0.1 (s3rver for S3 on port 4568, Azurite for
# Azure Blob Storage on port 10000, each with the bucket or container "backups", and, once the
# project is built, the GCS stand-in GcsStandInServer on port 4443), and stops them.
# Usage: emulators.sh start | stop | <command> [<arg>...] (runs the command between start and stop)
set -e
cd "$(dirname "$0")"
data=../target/emulators
sas='sv=2018-11-09&ss=b&srt=sco&sp=rwdlac&se=2099-01-01T00:00:00Z&sig=CPoOux8rQhR0b5pwICKRhVPCypVOv2XSgLfWcXpc32c%3D'

start() {
    [ -d node_modules ] || npm ci --no-audit --no-fund
    rm -rf $data && mkdir -p $data/s3 $data/az
    node_modules/.bin/s3rver -d $data/s3 -a 127.0.0.1 -p 4568 --configure-bucket backups >$data/s3rver.log 2>&1 &
    echo $! >$data/pids
    node_modules/.bin/azurite-blob --blobHost 127.0.0.1 --blobPort 10000 -l $data/az --loose \
        --skipApiVersionCheck --disableTelemetry >$data/azurite.log 2>&1 &
    echo $! >>$data/pids
    ports="4568 10000"
    if [ -d ../target/lib ]; then
        java -cp "../target/classes:../target/lib/*" stubs.GcsStandInServer 4443 >$data/gcs.log 2>&1 &
        echo $! >>$data/pids
        ports="$ports 4443"
    fi
    for port in $ports; do
        for _ in $(seq 100); do curl -s -o /dev/null 127.0.0.1:$port && break; sleep 0.2; done
    done
    curl -fsS -X PUT -H 'x-ms-version: 2018-11-09' -H 'Content-Length: 0' \
        "http://127.0.0.1:10000/devstoreaccount1/backups?restype=container&$sas"
}

stop() {
    if [ -f $data/pids ]; then kill $(cat $data/pids) 2>/dev/null || true; rm $data/pids; fi
}

case "$1" in
start) start ;;
stop) stop ;;
*) start; trap stop EXIT; (cd .. && "$@") ;;
esac
