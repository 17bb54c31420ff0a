#!/usr/bin/env python3
"""Build step run by pom.xml (generate-sources): puts the classes of the resolved AARs on the class
paths, links the Android resources with aapt2 and writes the R classes that are not checked in.

Usage: android.py BASEDIR (the pom's dependency plugin has written target/aars-main.txt and
target/aars-test.txt). Output: target/android/resources.ap_ (read by Robolectric through
test_config.properties) and target/generated-sources/r (compiled with the app)."""
import io, os, re, shutil, subprocess, sys, zipfile

BASE = sys.argv[1]
TARGET = os.path.join(BASE, "target")
OUT = os.path.join(TARGET, "android")
MAIN = os.path.join(BASE, "src", "main")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
CHECKED_IN = ["ru/elnoro/asusr/R.java", "ru/elnoro/message/R.java"]


def aar_list(name):
    text = open(os.path.join(TARGET, name)).read().strip()
    return text.split(os.pathsep) if text else []


def unpack_classes(aar, dest):
    mark = os.path.join(dest, "META-INF", "aars", os.path.basename(aar))
    if os.path.exists(mark) and os.path.getmtime(mark) > os.path.getmtime(aar):
        return
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(entry))) as jar:
                    jar.extractall(dest, [n for n in jar.namelist() if n != "META-INF/MANIFEST.MF"])
    os.makedirs(os.path.dirname(mark), exist_ok=True)
    open(mark, "w").close()


def compile_res(aar, name):
    """Compiles the AAR's res/ (API-31 folders dropped) once; returns (flat zip or None, package, R.txt symbols)."""
    flat = os.path.join(OUT, "flat", name + ".zip")
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        symbols = re.findall(r"^int(?:\[\])? (\w+) (\w+) ", z.read("R.txt").decode(), re.M) if "R.txt" in names else []
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")
               and not n.split("/")[1].endswith("-v31")]
        if res and not (os.path.exists(flat) and os.path.getmtime(flat) > os.path.getmtime(aar)):
            tmp = os.path.join(OUT, "aar", name)
            shutil.rmtree(tmp, ignore_errors=True)
            z.extractall(tmp, res)
            subprocess.run(["aapt2", "compile", "--dir", os.path.join(tmp, "res"), "-o", flat], check=True)
    return (flat if res else None), package, symbols


def read_r(path):
    """{(type, field): id} of an R.java file (hex or decimal values)."""
    ids, kind = {}, None
    for line in open(path):
        m = re.search(r"class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.search(r"\bint (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
        if m and kind != "R":
            ids[(kind, m.group(1))] = int(m.group(2), 0)
    return ids


def main():
    os.makedirs(os.path.join(OUT, "flat"), exist_ok=True)
    main_aars = aar_list("aars-main.txt")
    for aar in aar_list("aars-test.txt"):
        if aar not in main_aars:
            unpack_classes(aar, os.path.join(TARGET, "test-classes"))
    flats, libraries = [], {}
    for aar in main_aars:
        unpack_classes(aar, os.path.join(TARGET, "classes"))
        flat, package, symbols = compile_res(aar, os.path.basename(aar)[:-4])
        flats += [flat] if flat else []
        if symbols:
            libraries.setdefault(package, set()).update(symbols)
    if os.path.isdir(os.path.join(MAIN, "res")):
        app = os.path.join(OUT, "flat", "app.zip")
        subprocess.run(["aapt2", "compile", "--dir", os.path.join(MAIN, "res"), "-o", app], check=True)
        flats.append(app)

    # Stable ids: every id of the checked-in R classes keeps its value. Field names stand for
    # resource names with '.' turned into '_' (styles): take the real names from the values files.
    real = {}
    for root, _, files in os.walk(os.path.join(MAIN, "res")):
        for f in files:
            if f.endswith(".xml") and os.path.basename(root).startswith("values"):
                for n in re.findall(r'\bname="([^"]+)"', open(os.path.join(root, f), encoding="utf-8").read()):
                    real[n.replace(".", "_")] = n
    checked = {}
    for path in CHECKED_IN:
        checked.update(read_r(os.path.join(MAIN, "java", path)))
    stable = os.path.join(OUT, "stable-ids.txt")
    with open(stable, "w") as f:
        for (kind, field), value in sorted(checked.items(), key=lambda kv: kv[1]):
            f.write(f"ru.elnoro.asusr:{kind}/{real.get(field, field)} = 0x{value:08x}\n")

    rjava = os.path.join(OUT, "rjava")
    shutil.rmtree(rjava, ignore_errors=True)
    cmd = ["aapt2", "link", "-o", os.path.join(OUT, "resources.ap_"), "-I", FRAMEWORK,
           "--manifest", os.path.join(MAIN, "AndroidManifest.xml"), "--auto-add-overlay",
           "--stable-ids", stable, "--java", rjava]
    for flat in flats:
        cmd += ["-R", flat]
    if os.path.isdir(os.path.join(MAIN, "assets")):
        cmd += ["-A", os.path.join(MAIN, "assets")]
    if subprocess.run(cmd).returncode:
        sys.exit("aapt2 link failed")

    # The app package's own R stays in the scratch folder (the checked-in R.java files are compiled).
    # From it: ru.elnoro.adapters gets every resource, each library the symbols of its R.txt.
    full, kind = {}, None
    for m in re.finditer(r"class (\w+) \{|public static final (int(?:\[\])? (\w+)=[^;]*);",
                         open(os.path.join(rjava, "ru", "elnoro", "asusr", "R.java")).read()):
        kind = m.group(1) or kind
        if m.group(2):
            full[(kind, m.group(3))] = m.group(2)
    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    libraries["ru.elnoro.adapters"] = full.keys()
    for package, symbols in libraries.items():
        types = {}
        for key in sorted(symbols):
            if key in full:
                types.setdefault(key[0], []).append(f"        public static final {full[key]};\n")
        os.makedirs(os.path.join(gen, *package.split(".")), exist_ok=True)
        with open(os.path.join(gen, *package.split("."), "R.java"), "w") as f:
            f.write(f"package {package};\n\npublic final class R {{\n")
            for kind, fields in types.items():
                f.write(f"    public static final class {kind} {{\n{''.join(fields)}    }}\n")
            f.write("}\n")

    linked = {key: int(decl.split("=")[1], 0) for key, decl in full.items() if key in checked}
    moved = [f"{kind}/{field}: checked in 0x{value:08x}, linked 0x{linked[(kind, field)]:08x}"
             for (kind, field), value in sorted(checked.items()) if linked.get((kind, field), value) != value]
    if moved:
        sys.exit("Resource ids differ from the checked-in R.java files:\n  " + "\n  ".join(moved))


main()
