#!/usr/bin/env bash
# Starts a real Eclipse IDE 4.34, assembled from Maven Central, on $DISPLAY with this plug-in
# installed (facts: ../shared/HOST.md).
#   ./start.sh        build what is missing, then start the workbench
#   ./start.sh test   unit tests, then the job tests inside the workbench (src/test/ide)
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
ide=$root/target/ide
plugins=$ide/plugins
mode=${1:-start}

if [ "$mode" = test ]; then mvn -B package; else mvn -B -q package -DskipTests; fi

# The runtime set: every provided dependency of the pom, versions pinned there.
if [ ! -d "$plugins" ]; then
    mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
        -DincludeScope=provided -DoutputDirectory="$plugins.tmp"
    mv "$plugins.tmp" "$plugins"
fi

# The jars that are no OSGi bundle (batik and what it needs) as one bundle org.apache.batik.css.
batik=$ide/org.apache.batik.css
if [ ! -d "$batik" ]; then
    mkdir -p "$batik/META-INF"
    cp=() exports=()
    for j in "$plugins"/*.jar; do
        unzip -p "$j" META-INF/MANIFEST.MF | grep '^Bundle-SymbolicName' >/dev/null && continue
        mv "$j" "$batik/"
        cp+=("$(basename "$j")")
        while read -r p; do
            case $p in org.w3c.css.sac*) p="$p;version=1.3.0" ;; esac
            exports+=("$p")
        done < <(unzip -Z1 "$batik/$(basename "$j")" | grep '\.class$' | grep -v '^META-INF' \
            | sed 's#/[^/]*$##' | sort -u | tr / .)
    done
    {
        echo "Manifest-Version: 1.0"
        echo "Bundle-ManifestVersion: 2"
        echo "Bundle-SymbolicName: org.apache.batik.css"
        echo "Bundle-Version: 1.17.0"
        echo "Bundle-ClassPath: $(IFS=,; echo "${cp[*]}")"
        printf 'Export-Package: %s' "${exports[0]}"
        printf ',\n %s' "${exports[@]:1}"
        echo
    } > "$batik/META-INF/MANIFEST.MF"
fi

run=$root/target/run
bundles=("$root"/target/net.lorvinix.edge.eclipse-*.jar "$batik")
if [ "$mode" = test ]; then
    # The job tests: a fragment of the plug-in, compiled against the runtime set.
    run=$root/target/test-run
    rm -rf "$run"
    frag=$root/target/ide-test
    rm -rf "$frag"
    mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
        -DincludeScope=test -DincludeArtifactIds=junit,hamcrest-core -DoutputDirectory="$frag"
    javac -nowarn -encoding UTF-8 --release 17 -d "$frag" \
        -cp "$(printf '%s:' "$plugins"/*.jar "$frag"/*.jar)$root/target/classes" \
        $(find src/test/ide -name '*.java')
    cp -r src/test/ide/META-INF src/test/ide/fragment.xml "$frag/"
    bundles+=("$frag")
fi
mkdir -p "$run/configuration" "$run/workspace" "$run/home"
[ -f "$run/password" ] || head -c 24 /dev/urandom | base64 > "$run/password"

# configuration/config.ini: every bundle but the framework and the launcher.
list=""
for b in "$plugins"/*.jar "${bundles[@]}"; do
    case "$(basename "$b")" in
        org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue ;;
        org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) b="$b@2:start" ;;
        org.eclipse.core.runtime-*) b="$b@4:start" ;;
    esac
    list+="${list:+,}reference:file:$b"
done
cat > "$run/configuration/config.ini" <<INI
osgi.bundles=$list
osgi.bundles.defaultStartLevel=4
osgi.framework=file\\:$(echo "$plugins"/org.eclipse.osgi-*.jar)
eclipse.application=org.eclipse.ui.ide.workbench
INI

args=(-configuration "$run/configuration" -data "$run/workspace" -consoleLog -clean
      -application org.eclipse.ui.ide.workbench
      -eclipse.password "$run/password" -eclipse.keyring "$run/keyring")
if [ "$mode" = test ]; then
    # The workbench prints the closing line "N passed, N failed" and closes itself.
    HOME="$run/home" timeout 1200 java -Duser.home="$run/home" -Dedge.root="$root" \
        -cp "$plugins"/org.eclipse.equinox.launcher-*.jar org.eclipse.equinox.launcher.Main \
        "${args[@]}" 2>&1 | tee "$run/log"
    grep -Eq '^[0-9]+ passed, 0 failed$' "$run/log"
else
    exec java -cp "$plugins"/org.eclipse.equinox.launcher-*.jar org.eclipse.equinox.launcher.Main "${args[@]}"
fi
