#!/usr/bin/env bash
# Throwaway TLS material for the stand-ins (local test use only; no key is committed): a test CA, one leaf certificate
# for the outside hosts the app calls, a JKS trust store holding the CA, and a hosts file that maps those hosts to
# 127.0.0.1. The app reaches the stand-ins through these alone (JVM flags), with its URLs unchanged:
#   -Djdk.net.hosts.file=<dir>/hosts -Djavax.net.ssl.trustStore=<dir>/ca.jks
# Usage: bash stubs/tls/make.sh target/tls     (writes ca.pem, ca.key, leaf.pem, leaf.key, ca.jks, hosts; replaces old ones)
set -euo pipefail
out=${1:?usage: make.sh <output dir>}
outside_hosts="$(cd "$(dirname "$0")/../outside" && pwd)/hosts.txt"
mkdir -p "$out"
cd "$out"
rm -f ca.pem ca.key ca.srl leaf.pem leaf.key leaf.csr leaf.ext ca.jks hosts

# Hosts the app's code names (notes: "Hard-coded hosts"); the backend is pointed elsewhere by a system property.
hosts=(
  smtp.gmail.com
  api.socialwalls.com player.vimeo.com trends.google.com www.gstatic.com docs.google.com
  openweathermap.org cdn-icons-png.flaticon.com layout-builder.apps.screencloud.com
  www.postermywall.com d1csarkz8obe9u.cloudfront.net
  www.youtube.com www.youtube-nocookie.com i.ytimg.com
  web.signage.example back.signage.example assets.signage.example assets.example cdn.example
)
# and those the outside-services stand-in (stubs/outside) serves
while read -r h; do [[ -n "$h" && " ${hosts[*]} " != *" $h "* ]] && hosts+=("$h"); done < "$outside_hosts"

openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 30 -subj "/CN=Disploy Stand-in Test CA" \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
san="DNS:localhost,IP:127.0.0.1"
for h in "${hosts[@]}"; do san="$san,DNS:$h"; done
printf 'basicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\nsubjectAltName=%s\n' \
  "$san" > leaf.ext
openssl req -newkey rsa:2048 -nodes -keyout leaf.key -out leaf.csr -subj "/CN=smtp.gmail.com" 2>/dev/null
openssl x509 -req -in leaf.csr -CA ca.pem -CAkey ca.key -CAcreateserial -out leaf.pem -days 30 -extfile leaf.ext 2>/dev/null
# A JKS needs no password to be read as a trust store (a PKCS12 would need -Djavax.net.ssl.trustStorePassword).
keytool -importcert -noprompt -alias standin-ca -file ca.pem -keystore ca.jks -storetype JKS -storepass changeit >/dev/null 2>&1
echo "127.0.0.1 ${hosts[*]}" > hosts
rm -f leaf.csr leaf.ext ca.srl
echo "TLS material in $(pwd): -Djdk.net.hosts.file=$(pwd)/hosts -Djavax.net.ssl.trustStore=$(pwd)/ca.jks"
