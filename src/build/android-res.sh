#!/bin/bash
# exec-maven-plugin, generate-sources: unpack AARs (classes -> target/classes), make their res
# aapt-v1/API-29 safe, pin R.java's ids, aapt package (resources APK + library R.java), check + drop the app R.java
set -euo pipefail
BASE=$1; TGT=$2; FRAMEWORK=$3; MAXAPI=${MAXAPI:-29}   # API level of $FRAMEWORK
MANIFEST=$BASE/src/main/AndroidManifest.xml; U=$TGT/aar-unpacked; OUT=$TGT/aapt; GEN=$TGT/generated-sources/aapt
APP_PKG=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
rm -rf "$U" "$U-test" "$OUT" "$GEN"; mkdir -p "$U" "$OUT" "$GEN" "$TGT/classes" "$TGT/test-classes"

unpack() { # $1 dir of *.aar, $2 unpack dir, $3 class output dir
  for f in "$1"/*.aar; do
    n=$(basename "$f" .aar); mkdir -p "$2/$n"; unzip -q -o "$f" -d "$2/$n"
    for j in "$2/$n/classes.jar" "$2/$n"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$3"; fi
    done
  done
  rm -rf "$3/META-INF/MANIFEST.MF" "$3/META-INF/versions" "$3/module-info.class"
}
unpack "$TGT/aar" "$U" "$TGT/classes"
if [ -d "$TGT/aar-test" ]; then unpack "$TGT/aar-test" "$U-test" "$TGT/test-classes"; fi

fix_res() { # aapt2-era res -> aapt v1
  local r=$1 d v vx script
  for d in "$r"/*; do   # drop -v30+ dirs (@android:color/system_*, android:lStar ...)
    v=$(basename "$d" | grep -oE -- '-v[0-9]+$' | tr -dc 0-9 || true)
    if [ -n "$v" ] && [ "$v" -gt "$MAXAPI" ]; then rm -rf "$d"; fi
  done
  for vx in "$r"/values*/*.xml; do   # <id name=>; format= on android: attrs; <dimen>30%</dimen>;
    [ -f "$vx" ] || continue          # android:lStar -> local attr android_lStar (same R field name)
    sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' "$vx"
  done
  for vx in $(grep -l '<macro ' "$r"/values*/*.xml 2>/dev/null || true); do   # expand <macro>
    script=$(mktemp)
    grep -oE '<macro name="[^"]*">[^<]*</macro>' "$vx" \
      | sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1\\b|\2|g#' > "$script"
    sed -i -E -f "$script" "$vx"; sed -i -E -f "$script" "$vx"
    { grep -rlZ '@macro/' "$r" || true; } | xargs -0 -r sed -i -E -f "$script"
    sed -i -E '/<macro name=/d' "$vx"; rm -f "$script"
  done
  # forward references "@id/x" (aapt2 ok) -> "@+id/x"
  { grep -rlZ --include='*.xml' --exclude-dir='values*' '"@id/' "$r" || true; } \
    | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
}

cp -r "$BASE/src/main/res" "$OUT/app-res"; fix_res "$OUT/app-res"   # app res first (highest priority)
S=(-S "$OUT/app-res"); PKGS=()
for d in "$U"/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then fix_res "$d/res"; S+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
done
# every class.name=id of the hand-written R.java
ids() { awk '/static final class [a-z_]+/ { for (i=1;i<=NF;i++) if ($i=="class") c=$(i+1) }
  /static( final)? int [A-Za-z0-9_]+ *= *0x/ { s=$0; sub(/.*static( final)? int /,"",s); gsub(/[ ;]/,"",s);
    split(s, kv, "="); print c "." kv[1] "=" tolower(kv[2]) }' "$1" | sort; }
P=$(echo "$APP_PKG" | tr . /); R="$OUT/app-res"
# pins: each resource of R.java that the app ships keeps R.java's id (ids are declared too);
# one library entry pins each library-only type, so that aapt's type ids stay where R.java has them
ids "$BASE/src/main/java/$P/R.java" > "$OUT/R.hand.txt"
{ echo '<resources>'
  while IFS='=' read -r k v; do
    t=${k%%.*}; n=${k#*.}
    case $t in
      id) echo "<item type=\"id\" name=\"$n\"/>" ;;
      style) n=${n//_/.}; grep -q "<style name=\"$n\"" "$R"/values/*.xml || continue ;;
      attr|color|string) grep -q "<$t name=\"$n\"" "$R"/values/*.xml || continue ;;
      *) compgen -G "$R/$t*/$n.*" > /dev/null || continue ;;
    esac
    echo "<public type=\"$t\" name=\"$n\" id=\"$v\"/>"
  done < "$OUT/R.hand.txt"
  for tv in animator=02 array=03 bool=05 dimen=07 integer=0a interpolator=0b anim=0d plurals=10; do
    t=${tv%=*}; n=$(awk -v t="$t" '$2 == t { print $3; exit }' "$U"/*/R.txt)
    echo "<public type=\"$t\" name=\"$n\" id=\"0x7f${tv#*=}0000\"/>"
  done
  echo '</resources>'; } > "$R/values/public.xml"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" -I "$FRAMEWORK" "${S[@]}" \
  --extra-packages "$EXTRA" -J "$GEN" -F "$OUT/resources.ap_" > "$OUT/aapt.log" 2>&1 \
  || { cat "$OUT/aapt.log"; exit 1; }

ids "$GEN/$P/R.java" > "$OUT/R.aapt.txt"   # names aapt did not make (resources not shipped) are skipped
awk -F= 'NR == FNR { a[$1] = $2; next } ($1 in a) && a[$1] != $2' "$OUT/R.aapt.txt" "$OUT/R.hand.txt" > "$OUT/R.mismatch.txt"
if [ -s "$OUT/R.mismatch.txt" ]; then
  echo "R.java disagrees with aapt (fix res/values/public.xml):"; cat "$OUT/R.mismatch.txt"; exit 1
fi
rm "$GEN/$P/R.java"
echo "aapt: $(grep -c public "$R/values/public.xml") pinned ids ok; R classes for: $EXTRA"
