#!/usr/bin/env bash
# Makes the stand-in game server's sample folder in <out>: copies stubs/site, then computes what
# can't be committed: the asset pack (zip, sizes, sha1), an update APK made with Debian's aapt,
# and the healthz document that offers it.
#   bash stubs/make-site.sh <out>        then: java stubs/GameServer.java <out>
set -euo pipefail
out=${1:?usage: make-site.sh <out>}
here=$(cd "$(dirname "$0")" && pwd)
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
tag=t1
runtime=$(printf 'stand-in runtime 0.1.14' | sha256sum | cut -c1-64)
apk=strongholdprotocol-0.1.14.apk

rm -rf "$out"
mkdir -p "$out"
cp -r "$here/site/." "$out/"

# The update APK: same package, 0.1.14 / 114, with the bundled client's bundle.json.
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
mkdir -p "$work/assets/web" "$out/update"
printf '{"version":"0.1.14","versionCode":114,"build":"b0114","runtimeId":"%s","protocol":3}\n' \
    "$runtime" > "$work/assets/web/bundle.json"
aapt package -f -M "$here/update/AndroidManifest.xml" -A "$work/assets" -I "$framework" \
    -F "$out/update/$apk"

# The asset pack: a zip of assets/, and the pointer document that describes it.
mkdir -p "$out/pack"
(cd "$out" && jar cfM pack/assets.zip assets)
inventory=""
files=0
bytes=0
while IFS= read -r f; do
    size=$(stat -c %s "$out/$f")
    inventory="$inventory${inventory:+,}\"$f\":$size"
    files=$((files + 1))
    bytes=$((bytes + size))
done < <(cd "$out" && find assets -type f | sort)
cat > "$out/pack/assets.json" <<JSON
{"version":1,"tag":"$tag","files":$files,"bytes":$bytes,
 "zip":{"bytes":$(stat -c %s "$out/pack/assets.zip"),"sha1":"$(sha1sum "$out/pack/assets.zip" | cut -c1-40)"},
 "manifests":{"/data/assets.json":$(cat "$out/data/assets.json"),"/data/local-assets.json":$(cat "$out/data/local-assets.json")},
 "inventory":{$inventory}}
JSON

cat > "$out/healthz" <<JSON
{"ok":true,"app":"0.1.14","build":"b0114","runtimeId":"$runtime","version":3,"rooms":2,"sockets":5,
 "preload":{"tag":"$tag"},
 "update":{"available":true,"versionName":"0.1.14","versionCode":114,"runtimeId":"$runtime","protocol":3,
  "hosted":true,"notes":"替身服务器提供的更新","apk":{"name":"$apk","bytes":$(stat -c %s "$out/update/$apk"),
  "sha1":"$(sha1sum "$out/update/$apk" | cut -c1-40)"}}}
JSON
