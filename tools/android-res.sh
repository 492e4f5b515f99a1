#!/usr/bin/env bash
# Android build steps that AGP would do, for a plain Maven build (run by exec-maven-plugin in
# generate-sources, after dependency:list wrote target/aar-list.txt and dependency:copy put the
# kotlin-android-extensions jar in target/kotlin-plugins).
#   usage: android-res.sh <basedir> <app package> <java executable>
# 1. unpack every AAR (jetifying one built against the support library, see Unshade.java); its
#    classes.jar (+ libs/*.jar) is extracted into target/classes (test-scoped
#    AARs such as Robolectric's androidx.test:monitor into target/test-classes), i.e. onto Maven's
#    compile/test classpath. kotlinc writes elsewhere (see pom.xml: -d target/kotlin-*classes)
#    because it cannot resolve nested classes that sit in its own output directory.
# 2. patch library res for aapt v1 (Debian aapt 10.0.0 + API-29 framework-res.apk)
# 3. one aapt run -> target/resources.ap_ (for Robolectric) + R.txt; compact R.java for the app and
#    for every library package that has an R.txt, restricted to the symbols that library declares
# 4. target/test-classes/com/android/tools/test_config.properties for Robolectric
# 5. unshade kotlin-android-extensions for kotlin-maven-plugin (see Unshade.java)
set -euo pipefail
BASE=$1 PKG=$2 JAVA=${3:-java}
T=$BASE/target
AAPT=${AAPT:-aapt}
NEW_ANDROID_ATTRS=${NEW_ANDROID_ATTRS:-lStar}
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null && [ -f "$FW" ] ||
  { echo "need Debian packages: apt-get install aapt android-framework-res" >&2; exit 1; }

mkdir -p "$T/aars" "$T/aapt" "$T/classes" "$T/test-classes"
# 0. stage src/main/java less the files listed in tools/excluded.txt (not yet in the build: README)
rm -rf "$T/src-main"; cp -r "$BASE/src/main/java" "$T/src-main"
sed -e 's/#.*//' -e '/^ *$/d' "$BASE/tools/excluded.txt" | while read -r f; do rm -rf "$T/src-main/${PKG//.//}/$f"; done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
RES=() LIBS=()
while IFS=: read -r _ _ _ _ scope aar; do
  d=$T/aars/$(basename "$aar" .aar)
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    if [ -d "$d/res" ]; then
      # aapt v1: no <id> tag; no format= on android: attrs in styleables; no forward @id refs
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      # framework attrs newer than API 29 (core >= 1.7: android:lStar) cannot be styleable
      # members; drop them, remember them, and alias R.styleable.<S>_android_<a> to <S>_<a> below
      for f in "$d"/res/values*/*.xml; do
        [ -f "$f" ] || continue
        awk -v attrs="$NEW_ANDROID_ATTRS" -v rec="$d/dropped-attrs.txt" '
          BEGIN { n = split(attrs, a, " ") }
          /<declare-styleable name="/ { s = $0; sub(/.*<declare-styleable name="/, "", s); sub(/".*/, "", s) }
          { for (i = 1; i <= n; i++) if (index($0, "<attr name=\"android:" a[i] "\"/>")) { print s, a[i] >> rec; next }
            print }' "$f" > "$f.tmp" && mv "$f.tmp" "$f"
      done
    fi
    # built against the support library (AGP would jetify it): its android.support names renamed
    case $(basename "$aar") in refresh-*)
      "$JAVA" "$BASE/tools/Unshade.java" "$d/classes.jar" "$d/jetified.jar" jetify && mv "$d/jetified.jar" "$d/classes.jar";;
    esac
    touch "$d/.done"
  fi
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -d "$out"; rm -f "$out/META-INF/MANIFEST.MF"
    # kotlinc 1.7 crashes on .kotlin_module files written by Kotlin >= 1.9 (extra flags field);
    # without them it still sees those libraries' classes, only their top-level functions vanish
    for m in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null); do
      v=$(od -An -tu1 -j7 -N5 "$out/$m" | awk '{print $1 * 100 + $5}')
      [ "$v" -ge 109 ] && { echo "android-res: dropping $m (Kotlin metadata >= 1.9)"; rm -f "$out/$m"; }
    done
  done
  [ "$scope" = test ] && continue
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  [ -s "$d/R.txt" ] && LIBS+=("$d")
done < <(grep -E '^ +[^ ]+:aar:' "$T/aar-list.txt" | sed -e 's/^ *//' -e 's/ -- .*//')

# app res, staged: aapt v1 has no "navigation" resource type -> res/navigation*/ becomes res/xml*/
# (@navigation/x -> @xml/x; R.navigation.x is re-added below as an alias of R.xml.x), and it
# rejects forward @id/ references (AAPT2 allows them) -> @+id/
APP=(-M "$BASE/src/main/AndroidManifest.xml")
rm -rf "$T/app-res"
if [ -d "$BASE/src/main/res" ]; then
  cp -r "$BASE/src/main/res" "$T/app-res"
  for nd in "$T"/app-res/navigation*; do
    [ -d "$nd" ] || continue
    xd=$T/app-res/xml${nd##*/navigation}; mkdir -p "$xd"; mv "$nd"/* "$xd"/; rmdir "$nd"
  done
  { grep -rl '@navigation/' "$T/app-res" || true; } | xargs -r sed -i 's#@navigation/#@xml/#g'
  find "$T/app-res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +   # forward refs
  APP+=(-S "$T/app-res")
fi
[ -d "$BASE/src/main/assets" ] && APP+=(-A "$BASE/src/main/assets")
rm -rf "$T/aapt"; mkdir -p "$T/aapt/java"
"$AAPT" package -f -m --auto-add-overlay "${APP[@]}" "${RES[@]}" -I "$FW" \
  -J "$T/aapt/java" --output-text-symbols "$T/aapt" -F "$T/resources.ap_"

gen_r() {  # <package> <R.txt>  ->  target/generated-sources/r/<package>/R.java
  local dir=$T/generated-sources/r/${1//.//}
  mkdir -p "$dir"
  awk -v pkg="$1" '
    { t = $2; if (!(t in body)) order[++n] = t
      if ($1 == "int[]") { v = $0; sub(/^[^{]*[{] */, "", v); sub(/ *[}].*$/, "", v)
                           body[t] = body[t] "    public static final int[] " $3 " = { " v " };\n" }
      else body[t] = body[t] "    public static final int " $3 " = " $4 ";\n" }
    END { print "package " pkg ";\n\npublic final class R {"
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }' "$2" > "$dir/R.java"
}
for f in "$BASE"/src/main/res/navigation*/*.xml; do
  [ -f "$f" ] || continue; n=$(basename "$f" .xml)
  grep -q "^int navigation $n " "$T/aapt/R.txt" ||
    awk -v n="$n" '$1 == "int" && $2 == "xml" && $3 == n { print "int navigation " n " " $4 }' "$T/aapt/R.txt" >> "$T/aapt/R.txt"
done
{ cat "$T"/aars/*/dropped-attrs.txt 2>/dev/null || true; } | sort -u | while read -r st at; do
  grep -q "^int styleable ${st}_android_$at " "$T/aapt/R.txt" ||
    awk -v f="${st}_$at" -v a="${st}_android_$at" '$2 == "styleable" && $3 == f { print "int styleable " a " " $4 }' \
      "$T/aapt/R.txt" >> "$T/aapt/R.txt"
done
gen_r "$PKG" "$T/aapt/R.txt"
for d in "${LIBS[@]}"; do
  lp=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ "$lp" = "$PKG" ] && continue
  awk 'FNR == NR { want[$2 " " $3]; next } ($2 " " $3) in want' "$d/R.txt" "$T/aapt/R.txt" >> "$T/aapt/$lp.txt"
done
for f in "$T"/aapt/*.txt; do
  lp=$(basename "$f" .txt); [ "$lp" = R ] && continue
  sort -u "$f" -o "$f"; gen_r "$lp" "$f"
done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS

KAE=$T/kotlin-plugins/kotlin-android-extensions.jar
for jar in "$T"/kotlin-plugins/kotlin-android-extensions-[0-9]*.jar; do
  [ -f "$jar" ] && [ ! "$KAE" -nt "$jar" ] && "$JAVA" "$BASE/tools/Unshade.java" "$jar" "$KAE"
done
echo "android-res: $((${#RES[@]} / 2)) library res dirs, $(ls "$T/generated-sources/r" -R | grep -c R.java) R classes, $(stat -c %s "$T/resources.ap_") bytes resources.ap_"
