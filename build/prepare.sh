#!/usr/bin/env bash
# Android build steps Maven has no plugin for: puts the classes of the AAR libraries on the classpath, runs
# Debian's aapt for the R classes and the resource package Robolectric loads, and gathers the sources of
# src/main/java that are in the build (all but the exclusion list).
# Arguments: project dir, build dir, exclusion list.
set -euo pipefail
base=$1
out=$2
excluded=$3
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/aar" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

# 1. AARs: classes into target/classes (Kotlin module files kept), resources fixed up for the old aapt
res_dirs=()
packages=()
IFS=":" read -r -a aars < "$out/aars.txt" || true
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  dir="$out/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes"; fi
    done
    rm -f "$out"/classes/META-INF/*.SF "$out"/classes/META-INF/*.RSA
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
      find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
  fi
  if [ -d "$dir/res" ]; then
    res_dirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# 2. aapt: R for the app's four packages and the libraries' packages, and the resource package
app_packages=(com.lanritec.mobileclient.lib com.lanritec.mobileclient.sdk com.lanritec.mobile.offline.clientstore)
extra=$(IFS=':'; echo "${app_packages[*]}:${packages[*]}" | tr ' ' ':')
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
app_res=()
[ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${app_res[@]}" "${res_dirs[@]}" "${assets[@]}" \
  -J "$out/generated-sources/r" --extra-packages "$extra" \
  -F "$out/resources.ap_" || [ -n "${LOOP:-}" ]

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.lanritec.mobileclient.web
EOF

# 3. The sources in the build: src/main/java less the exclusion list ("path  # reason"; folders end with /), as links
python3 - "$base/src/main/java" "$excluded" "$out/src-included" <<'PY'
import os, shutil, sys
src, excluded, dest = sys.argv[1:]
entries = [l.split('#')[0].strip() for l in open(excluded)]
entries = [e[2:] if e.startswith('./') else e for e in entries if e]
shutil.rmtree(dest, ignore_errors=True)
for root, _, files in os.walk(src):
    for name in files:
        rel = os.path.relpath(os.path.join(root, name), src)
        if not name.endswith(('.kt', '.java')):
            continue
        if any(rel == e or (e.endswith('/') and rel.startswith(e)) for e in entries):
            continue
        os.makedirs(os.path.join(dest, os.path.dirname(rel)), exist_ok=True)
        os.symlink(os.path.join(root, name), os.path.join(dest, rel))
PY
