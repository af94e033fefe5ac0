#!/usr/bin/env bash
# What Maven can't do for an Android app: unpack the androidx AARs, link the resources
# with Debian's aapt (R.java, target/resources.ap_ for Robolectric), fetch jsQR.js into
# the assets, and make the stub server's TLS files and hosts file. Run by mvn (exec).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

# AARs (copied to target/aars by maven-dependency-plugin): res + manifest to target/aar/NAME,
# classes.jar and libs/*.jar into target/classes; aapt v1 rejects <id name=".."/>.
PKGS=$(python3 - "$T" <<'EOF'
import glob, io, os, re, sys, zipfile
t, pkgs = sys.argv[1], []
for aar in sorted(glob.glob(t + '/aars/*.aar')):
    d = t + '/aar/' + os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n == 'classes.jar' or re.fullmatch(r'libs/.*\.jar', n):
                zipfile.ZipFile(io.BytesIO(z.read(n))).extractall(t + '/classes')
            elif n == 'AndroidManifest.xml' or n.startswith('res/'):
                z.extract(n, d)
    for f in glob.glob(d + '/res/values*/*.xml'):
        s = open(f, encoding='utf-8').read()
        s2 = re.sub(r'<id (name="[^"]*")\s*/>', r'<item type="id" \1/>', s)
        if s2 != s:
            open(f, 'w', encoding='utf-8').write(s2)
    if glob.glob(d + '/res/*/*'):
        m = open(d + '/AndroidManifest.xml', encoding='utf-8').read()
        pkgs.append((d, re.search(r'package="([^"]+)"', m).group(1)))
print(':'.join(p for _, p in pkgs))
for d, _ in pkgs:
    print(d + '/res')
EOF
)
LIBPKGS=$(head -n1 <<<"$PKGS")
RES=()
while read -r d; do RES+=(-S "$d"); done < <(tail -n +2 <<<"$PKGS")

# Assets: src/main/assets plus dist/jsQR.js of npm's jsqr 1.4.0
if [ ! -f "$T/jsqr/package/dist/jsQR.js" ]; then
  mkdir -p "$T/jsqr"
  (cd "$T/jsqr" && npm pack jsqr@1.4.0 --silent >/dev/null && tar xzf jsqr-1.4.0.tgz)
fi
rm -rf "$T/assets" && mkdir -p "$T/assets"
cp -r src/main/assets/. "$T/assets/"
cp "$T/jsqr/package/dist/jsQR.js" "$T/assets/"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -A "$T/assets" -I "$FW" --extra-packages "$LIBPKGS" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=ir.brimebex.app
EOF

# TLS for the stub HTTPS server (app.company.example on 127.0.0.1:443) and its hosts file
S=$T/stub-tls
if [ ! -f "$S/trust.p12" ]; then
  rm -rf "$S" && mkdir -p "$S"
  K=(-storetype PKCS12 -storepass changeit)
  keytool() { command keytool "$@" >>"$S/keytool.log" 2>&1 || { cat "$S/keytool.log"; return 1; }; }
  keytool -genkeypair -keystore "$S/server.p12" "${K[@]}" -keypass changeit -alias stub -keyalg RSA \
    -keysize 2048 -validity 3650 -dname CN=app.company.example \
    -ext san=dns:app.company.example,dns:localhost,ip:127.0.0.1
  keytool -exportcert -keystore "$S/server.p12" "${K[@]}" -alias stub -file "$S/stub.crt"
  keytool -importcert -noprompt -keystore "$S/trust.p12" "${K[@]}" -alias stub -file "$S/stub.crt"
fi
echo '127.0.0.1 app.company.example localhost' > "$T/stub-hosts"
