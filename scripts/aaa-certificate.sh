#!/usr/bin/env bash
# Called by Maven (phase generate-test-resources): a self-signed certificate for the AAA server
# stand-in (stubs/aaa), made once under the given folder, and a trust store holding it.
set -euo pipefail
OUT=${1:-target/aaa}
[ -f "$OUT/trust.p12" ] && exit 0
mkdir -p "$OUT"
keytool -genkeypair -keystore "$OUT/server.p12" -storetype PKCS12 -storepass changeit -alias aaa \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=aaa1.ottvendor.example" \
  -ext "SAN=dns:aaa1.ottvendor.example,dns:aaa1.vendor.example,dns:aaa1.service.example,dns:aaa1.ott-service.example,dns:localhost"
keytool -exportcert -keystore "$OUT/server.p12" -storepass changeit -alias aaa -file "$OUT/server.cer"
keytool -importcert -noprompt -keystore "$OUT/trust.p12" -storetype PKCS12 -storepass changeit -alias aaa -file "$OUT/server.cer"
