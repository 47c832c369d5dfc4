#!/bin/bash
# Starts Keycloak, the identity provider, on http://127.0.0.1:8180 with the realm "security" of
# security-realm.json, and returns when the realm answers. Returns at once if it answers already.
# The process id of a Keycloak started here is written to target/keycloak.pid.
set -euo pipefail
cd "$(dirname "$0")/.."
VERSION=24.0.5
REALM_URL=http://localhost:8180/realms/security/.well-known/openid-configuration

answers() { curl -sf -o /dev/null "$REALM_URL"; }
if answers; then exit 0; fi

HOME_DIR=target/keycloak-$VERSION
if [ ! -x "$HOME_DIR/bin/kc.sh" ]; then
	mvn -B -q dependency:copy -Dartifact=org.keycloak:keycloak-quarkus-dist:$VERSION:zip -DoutputDirectory=target
	unzip -q -o target/keycloak-quarkus-dist-$VERSION.zip -d target
	rm target/keycloak-quarkus-dist-$VERSION.zip
fi
mkdir -p "$HOME_DIR/data/import"
cp keycloak/security-realm.json "$HOME_DIR/data/import/"

setsid "$HOME_DIR/bin/kc.sh" start-dev --http-host 127.0.0.1 --http-port 8180 --import-realm \
	> target/keycloak.log 2>&1 &
echo $! > target/keycloak.pid

for _ in $(seq 1 120); do
	if answers; then exit 0; fi
	if ! kill -0 "$(cat target/keycloak.pid)" 2>/dev/null; then
		echo "Keycloak did not start; see target/keycloak.log" >&2
		exit 1
	fi
	sleep 1
done
echo "Keycloak did not answer within 120 s; see target/keycloak.log" >&2
exit 1
