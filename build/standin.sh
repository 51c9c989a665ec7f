#!/bin/sh
# Points a JVM at the stand-in backend (stubs/standin): writes a hosts file that maps every
# .example host named in the code to 127.0.0.1 (or the address given), and a keystore with a self-signed certificate for
# those names plus a truststore that trusts it. Called by the pom in generate-test-resources.
# Arguments: <project dir> <output dir> [loopback address, default 127.0.0.1]
set -e
project=$1; out=$2; ip=${3:-127.0.0.1}
mkdir -p "$out"
hosts=$(grep -rhoE 'https?://[a-zA-Z0-9.-]+\.example' "$project/src/main/java" "$project/stubs" \
  | sed -E 's#https?://##' | sort -u)
{
  echo "127.0.0.1 localhost"
  for h in $hosts; do echo "$ip $h"; done
} > "$out/hosts.new"
if [ -f "$out/keystore.p12" ] && cmp -s "$out/hosts.new" "$out/hosts"; then
  rm "$out/hosts.new"; exit 0
fi
mv "$out/hosts.new" "$out/hosts"
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done | sed 's/,$//')
rm -f "$out/keystore.p12" "$out/truststore.p12" "$out/standin.cer"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=standin" \
  -ext "SAN=$san" -storetype PKCS12 -keystore "$out/keystore.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore "$out/keystore.p12" -storepass changeit -file "$out/standin.cer"
keytool -importcert -noprompt -alias standin -file "$out/standin.cer" -storetype PKCS12 \
  -keystore "$out/truststore.p12" -storepass changeit
