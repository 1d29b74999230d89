#!/usr/bin/env bash
# Build step (Maven, generate-sources): unpacks the AARs that target/aars.txt lists, puts their classes on the
# class path (target/classes, or target/test-classes for test scope), and links the app's resources with theirs
# through aapt into target/resources.ap_ and the libraries' R classes. The app keeps its own R.java.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aars
rm -rf "$out" target/generated-sources/aapt
mkdir -p "$out" target/classes target/test-classes target/generated-sources/aapt

res_args=()
packages=()
while read -r line; do
    spec=$(echo "$line" | awk '{print $1}')
    aar=${spec##*:}
    [[ $aar == *.aar && -f $aar ]] || continue
    scope=$(echo "$spec" | awk -F: '{print $(NF-1)}')
    dir="$out/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    classes=target/classes
    [[ $scope == test ]] && classes=target/test-classes
    [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
        # aapt 1 does not know <id name="..."/>
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done < target/aars.txt

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/aapt --extra-packages "$extra" -F target/resources.ap_
rm -f target/generated-sources/aapt/net/pelletro/app/main/R.java
