#!/usr/bin/env python3
"""Build step between dependency copy and compile (called by the pom's antrun execution).

1. Expands each AAR's classes.jar and libs/*.jar (target/aar/<artifact>/) into target/classes.
2. Copies each AAR's res/ into target/aar-res/, leaving out what Debian's aapt (API 29) can't read:
   values-vNN folders above 29 and entries that name android: attributes newer than API 29.
3. Writes target/AndroidManifest.xml: the app's manifest with the activities the AARs declare, as
   the Android build's manifest merger would (ui-test-manifest's ComponentActivity among them).
4. Runs aapt over src/main/res plus those copies: R.java for the app and every AAR package, and the
   resource APK that Robolectric loads (named in com/android/tools/test_config.properties).
Usage: prepare.py <target dir> <framework-res.apk>
"""
import os, re, shutil, subprocess, sys, zipfile

target, framework = sys.argv[1], sys.argv[2]
base = os.path.dirname(target)
aar_dir = os.path.join(target, "aar")
classes = os.path.join(target, "classes")
res_root = os.path.join(target, "aar-res")
r_src = os.path.join(target, "generated-sources", "r")
os.makedirs(classes, exist_ok=True)


def framework_attrs():
    out = subprocess.run(["aapt", "d", "resources", framework], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/([A-Za-z0-9_]+)", out))


def expand_classes(aar_path, name):
    stamp = os.path.join(target, "aar-stamps", name)
    if os.path.exists(stamp):
        return
    for entry in os.listdir(aar_path):
        if not entry.endswith(".aar"):
            continue
        with zipfile.ZipFile(os.path.join(aar_path, entry)) as z:
            for inner in z.namelist():
                if inner == "classes.jar" or (inner.startswith("libs/") and inner.endswith(".jar")):
                    with zipfile.ZipFile(z.open(inner)) as jar:
                        for member in jar.namelist():
                            # Kotlin needs META-INF/*.kotlin_module to see top-level functions.
                            if member.endswith("/") or member == "META-INF/MANIFEST.MF":
                                continue
                            jar.extract(member, classes)
    os.makedirs(os.path.dirname(stamp), exist_ok=True)
    open(stamp, "w").close()


MACROS = {}
NEW_QUALIFIER = re.compile(r"-v(\d+)")


LIBRARY_ACTIVITIES = []


def library_activities(manifest, package):
    """The <activity> elements of a library manifest, with names made absolute."""
    found = re.findall(r"<activity\b[^>]*?/>|<activity\b[^>]*[^/]>.*?</activity>", manifest, flags=re.S)
    qualify = lambda m: 'android:name="%s%s"' % (package if m.group(1).startswith(".") else "", m.group(1))
    return [re.sub(r'android:name="([^"]+)"', qualify, a, count=1).replace("${applicationId}", "is.spatula.merchant")
            for a in found]


def copy_res(aar_path, name, attrs):
    """Copies res/ of the AAR, filtered; returns (res dir or None, manifest package)."""
    for entry in os.listdir(aar_path):
        if not entry.endswith(".aar"):
            continue
        with zipfile.ZipFile(os.path.join(aar_path, entry)) as z:
            manifest = z.read("AndroidManifest.xml").decode("utf-8", "replace")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            LIBRARY_ACTIVITIES.extend(library_activities(manifest, package))
            members = [m for m in z.namelist() if m.startswith("res/") and not m.endswith("/")]
            MACROS.clear()
            for m in members:
                if m.endswith(".xml") and "/values" in m:
                    for k, v in re.findall(r'<macro\s+name="([^"]+)">([^<]*)</macro>', z.read(m).decode()):
                        MACROS[k] = v.strip()
            if not members:
                return None, package
            out = os.path.join(res_root, name)
            shutil.rmtree(out, ignore_errors=True)
            for m in members:
                folder = m.split("/")[1]
                q = NEW_QUALIFIER.search(folder)
                if q and int(q.group(1)) > 29:
                    continue
                data = z.read(m)
                if m.endswith(".xml"):
                    text = data.decode("utf-8")
                    text = filter_xml(text, attrs)
                    if text is None:
                        continue
                    data = text.encode("utf-8")
                dest = os.path.join(out, m[len("res/"):])
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                with open(dest, "wb") as f:
                    f.write(data)
            return out, package
    return None, None


ANDROID_NAME = re.compile(r"android:([A-Za-z0-9_]+)")


def unknown(name, attrs):
    return name not in attrs


def dedupe_styleable(m):
    seen, out = set(), []
    for line in m.group(0).split("\n"):
        key = re.search(r'<attr\s+name="([^"]+)"', line)
        if key and key.group(1) in seen:
            continue
        if key:
            seen.add(key.group(1))
        out.append(line)
    return "\n".join(out)


def filter_xml(text, attrs):
    # aapt2-only forms: <id name=".."/> becomes the older <item type="id" ../>; <macro> goes.
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r"<macro\b.*?</macro>", "", text, flags=re.S)
    text = re.sub(r'<attr\s+format="[^"]*"\s+name="android:', '<attr name="android:', text)
    text = re.sub(r"@macro/([A-Za-z0-9_]+)", lambda m: MACROS.get(m.group(1), m.group(0)), text)
    # aapt1 wants @+id for an id that the same file defines further down.
    text = text.replace('"@id/', '"@+id/')
    text = re.sub(r"<declare-styleable\b.*?</declare-styleable>", dedupe_styleable, text, flags=re.S)
    # <item name="android:X">...</item> and <attr name="android:X"/> entries for unknown X go.
    def drop_item(m):
        return "" if unknown(m.group(2), attrs) else m.group(0)
    text = re.sub(r'<item\s+name="android:([^"]*?)?([A-Za-z0-9_]+)"[^>]*?(/>|>.*?</item>)', drop_item, text,
                  flags=re.S)
    text = re.sub(r'<attr\s+name="android:([A-Za-z0-9_]+)"\s*/>',
                  lambda m: "" if unknown(m.group(1), attrs) else m.group(0), text)
    # android:X="..." attributes on elements for unknown X go.
    text = re.sub(r'\s+android:([A-Za-z0-9_]+)="[^"]*"',
                  lambda m: "" if unknown(m.group(1), attrs) else m.group(0), text)
    # references to ?android:attr/X or @android:X/Y that API 29 lacks make the file unusable.
    for ref in re.findall(r"\?android:(?:attr/)?([A-Za-z0-9_]+)", text):
        if unknown(ref, attrs):
            return None
    return text


attrs = framework_attrs()
res_dirs, packages = [], []
for name in sorted(os.listdir(aar_dir)) if os.path.isdir(aar_dir) else []:
    path = os.path.join(aar_dir, name)
    expand_classes(path, name)
    res, package = copy_res(path, name, attrs)
    if package and package not in packages and package != "is.spatula.merchant":
        packages.append(package)
    if res:
        res_dirs.append(res)

app_manifest = open(os.path.join(base, "src", "main", "AndroidManifest.xml"), encoding="utf-8").read()
merged_manifest = os.path.join(target, "AndroidManifest.xml")
with open(merged_manifest, "w", encoding="utf-8") as f:
    f.write(app_manifest.replace("</application>", "\n".join(filter_xml(a, attrs) for a in LIBRARY_ACTIVITIES) + "\n    </application>"))

shutil.rmtree(r_src, ignore_errors=True)
os.makedirs(r_src)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", merged_manifest,
       "-I", framework, "-J", r_src, "-F", os.path.join(target, "resources.apk"),
       "-S", os.path.join(base, "src", "main", "res")]
for d in res_dirs:
    cmd += ["-S", d]
assets = os.path.join(base, "src", "main", "assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["--extra-packages", ":".join(packages)]
ERROR_AT = re.compile(r"^(%s/[^:]+):(\d+): error" % re.escape(res_root), re.M)
for attempt in range(40):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode == 0:
        break
    # What this aapt can't read in a library's copy is left out: a one-line value entry, else the file.
    found = ERROR_AT.findall(result.stdout + result.stderr)
    if not found:
        break
    for path, line in set(found):
        if not os.path.exists(path):
            continue
        lines = open(path, encoding="utf-8").read().split("\n")
        text = lines[int(line) - 1].strip()
        if "/values" in path and text.startswith("<") and (text.endswith("/>") or "</" in text):
            lines[int(line) - 1] = ""
            open(path, "w", encoding="utf-8").write("\n".join(lines))
        else:
            os.remove(path)
if result.returncode != 0:
    sys.stderr.write(result.stdout + result.stderr)
    sys.exit(result.returncode)

config_dir = os.path.join(classes, "com", "android", "tools")
os.makedirs(config_dir, exist_ok=True)
with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\n" % merged_manifest)
    f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.apk"))
    f.write("android_custom_package=is.spatula.merchant\n")
