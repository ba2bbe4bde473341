#!/usr/bin/env bash
# Android AAR + resource steps, run by Maven (exec-maven-plugin), from the project root.
#   android-res.sh main [FRAMEWORK_APK]
#       target/aar-files/main/*.aar -> target/aar/<groupId.artifactId>/ (unzipped),
#       aapt (v1): target/generated-sources/r/**/R.java (app R + one R per library package
#       that has resources) and target/resources.ap_ (binary resources + assets,
#       read by Robolectric through test_config.properties),
#       every AAR's classes.jar (and libs/*.jar) unzipped into target/classes.
#   android-res.sh test
#       target/aar-files/test/*.aar -> target/aar-test/, their classes into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")"

unzip_to() { # unzip_to ARCHIVE DIR [ENTRY_PATTERN...]
  local archive=$1 dir=$2; shift 2
  mkdir -p "$dir"
  if command -v unzip >/dev/null; then
    unzip -q -o "$archive" "$@" -d "$dir"
  else # the JDK's jar tool (JAVA_HOME is set for the Maven run); no patterns needed here
    (cd "$dir" && "${JAVA_HOME:?set JAVA_HOME or install unzip}/bin/jar" xf "$(realpath "$OLDPWD/$archive")")
  fi
}

unpack_aars() { # unpack_aars FROM_DIR TO_DIR CLASSES_DIR
  local from=$1 to=$2 classes=$3 f n j
  rm -rf "$to"; mkdir -p "$to" "$classes"
  for f in "$from"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar)
    unzip_to "$f" "$to/$n"
    for j in "$to/$n/classes.jar" "$to/$n"/libs/*.jar; do
      # keep META-INF/*.kotlin_module: kotlinc needs it for top-level functions of Kotlin AARs
      if [ -f "$j" ]; then unzip_to "$j" "$classes"; fi
    done
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
  # aapt v1 does not know the <id name="x"/> shorthand (lifecycle 2.3, savedstate 1.1): spell it out
  find "$to" -path '*/res/values*/*.xml' -exec grep -l '<id ' {} + 2>/dev/null \
    | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
}

run_aapt() {
  local framework=$1 d p
  command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
  [ -f "$framework" ] || { echo "missing $framework: apt-get install android-framework-res" >&2; exit 1; }
  local cmd=(aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml)
  if [ -d src/main/res ]; then cmd+=(-S src/main/res); fi
  local pkgs=()
  for d in target/aar/*/; do
    d=${d%/}
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then cmd+=(-S "$d/res"); fi
    # a library needs its own R class only if it has resources (non-empty R.txt)
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
  cmd+=(-A src/main/assets -I "$framework" -J target/generated-sources/r -F target/resources.ap_)
  if [ ${#pkgs[@]} -gt 0 ]; then
    cmd+=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)")
  fi
  rm -rf target/generated-sources/r target/resources.ap_
  mkdir -p target/generated-sources/r
  printf '%q ' "${cmd[@]}" > target/aapt-command.txt
  "${cmd[@]}" || { echo "aapt failed; command: $(cat target/aapt-command.txt)" >&2; exit 1; }
}

case "${1:-}" in
  main)
    unpack_aars target/aar-files/main target/aar target/classes
    run_aapt "${2:-/usr/share/android-framework-res/framework-res.apk}" ;;
  test)
    unpack_aars target/aar-files/test target/aar-test target/test-classes ;;
  *) echo "usage: $0 main [FRAMEWORK_APK] | test" >&2; exit 2 ;;
esac
