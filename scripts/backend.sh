#!/usr/bin/env bash
# Makes sure the stand-in backend (stubs/backend/server.py) serves HTTPS on 127.0.0.1:443.
# Idempotent: generates into .backend/ (git-ignored) a self-signed certificate + key for the
# backend's host names, the trust store .backend/truststore.jks (password changeit) and the JVM
# hosts file .backend/hosts, then starts the server in the background unless something already
# answers on 127.0.0.1:443. Seed data: stubs/backend/seed.json, or the file named by $BACKEND_SEED.
set -euo pipefail
cd "$(dirname "$0")/.."
HOSTS="server.example api.example todo-server.example uploads.example media.example school.example"
mkdir -p .backend

if [ ! -s .backend/cert.pem ] || [ ! -s .backend/key.pem ]; then
    SAN="$(for h in $HOSTS; do printf 'DNS:%s,' "$h"; done)IP:127.0.0.1"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=server.example" \
        -addext "subjectAltName=$SAN" -keyout .backend/key.pem -out .backend/cert.pem 2>/dev/null
    rm -f .backend/truststore.jks
fi
if [ ! -s .backend/truststore.jks ]; then
    keytool -importcert -noprompt -alias stand-in-backend -file .backend/cert.pem \
        -keystore .backend/truststore.jks -storetype JKS -storepass changeit >/dev/null 2>&1
fi
echo "127.0.0.1 $HOSTS" > .backend/hosts

answers() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
if ! answers; then
    setsid nohup python3 -u stubs/backend/server.py >> .backend/server.log 2>&1 < /dev/null &
    for _ in $(seq 1 100); do
        answers && break
        sleep 0.1
    done
    answers || { echo "backend did not start, see .backend/server.log" >&2; exit 1; }
fi
echo "backend: https://127.0.0.1:443 ($HOSTS)"
