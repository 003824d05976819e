#!/usr/bin/env bash
# Starts the real Elasticsearch 6.8.23 (from Maven Central) that ozone searches, on 127.0.0.1:9200, unless
# one already answers there, and installs the index template of the *-tsi-* indices.
# `scripts/elasticsearch.sh stop` stops the one it started.
set -eu
cd "$(dirname "$0")/.."
version=6.8.23
url=http://127.0.0.1:9200
home=${TMPDIR:-/tmp}/ozone-elasticsearch
pid_file=$home/elasticsearch.pid

if [ "${1:-}" = stop ]; then
    if [ -f "$pid_file" ]; then kill "$(cat "$pid_file")" && rm -f "$pid_file"; fi
    exit 0
fi

if ! curl -s "$url" >/dev/null; then
    if [ ! -d "$home/elasticsearch-$version" ]; then
        mkdir -p "$home"
        mvn -B -q dependency:copy -DoutputDirectory="$home" \
            -Dartifact=org.elasticsearch.distribution.integ-test-zip:elasticsearch:$version:zip
        unzip -q "$home/elasticsearch-$version.zip" -d "$home"
    fi
    as_user=()
    # Elasticsearch refuses to run as root
    if [ "$(id -u)" = 0 ]; then
        id ozone-es >/dev/null 2>&1 || useradd --system --no-create-home ozone-es
        chown -R ozone-es "$home"
        as_user=(runuser -u ozone-es --)
    fi
    ES_JAVA_OPTS="-Xms512m -Xmx512m -XX:+IgnoreUnrecognizedVMOptions" "${as_user[@]}" \
        "$home/elasticsearch-$version/bin/elasticsearch" -d -p "$pid_file" \
        -Enetwork.host=127.0.0.1 -Ehttp.port=9200 -Ediscovery.type=single-node
    for _ in $(seq 120); do curl -s "$url" >/dev/null && break; sleep 1; done
fi

curl -sSf -XPUT "$url/_template/tsi" -H 'Content-Type: application/json' \
    --data-binary @src/main/resources/tsi-template.json >/dev/null
echo "Elasticsearch answers on $url"
