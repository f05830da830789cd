#!/bin/sh
# Maven runs this at generate-sources: the AARs in target/aar get their classes into target/classes
# and their resources linked by aapt into target/resources.ap_, with R.java's ids pinned.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/gen $t/pins
mkdir -p $t/gen $t/pins/values $t/classes
res=""
pkgs=""
for a in $t/aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither <id name=".."/> nor android:lStar (API 31), which androidx.core declares.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res="$res -S $d/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done

# Pins: every id, other types only where src/main/res defines them.
{
  echo '<resources>'
  sed -n -e 's/.*class \([a-z]*\) {.*/T \1/p' -e 's/.*static int \([A-Za-z0-9_]*\)=\([0-9]*\);.*/\1 \2/p' \
    src/main/java/tv/overcast/player/R.java |
  while read -r name value; do
    if [ "$name" = T ]; then type=$value; continue; fi
    [ "$type" = style ] && name=$(echo "$name" | tr _ .)
    if [ "$type" = id ]; then
      echo "<item type=\"id\" name=\"$name\"/>"
    elif ! grep -qs "name=\"$name\"" src/main/res/values/*.xml && ! ls src/main/res/$type*/$name.* >/dev/null 2>&1; then
      continue
    fi
    printf '<public type="%s" name="%s" id="0x%x"/>\n' "$type" "$name" "$value"
  done
  echo '</resources>'
} > $t/pins/values/public.xml

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $t/pins -S src/main/res $res \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F $t/resources.ap_ -J $t/gen --extra-packages "${pkgs#:}"
rm $t/gen/tv/overcast/player/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
