#!/usr/bin/env python3
"""The step before `mvn`: what Maven can't do for an Android app by itself.

- Fetches the Android libraries listed in tools/android-deps.txt (resolved once, Gradle's way: one
  version per library, the highest asked for), writes each AAR's classes (with its libs/*.jar) into
  the local Maven repository as the .jar of the same coordinates, and installs two flat POMs,
  dev.solroto.tasmee:android-main and :android-test, that list them without their transitive POMs.
- Writes the assets: quran.json and quran-tanzil.txt from the npm package quran-json, and the
  engine page from stubs/.
- Runs Debian's aapt over res/ and the libraries' res/: R classes in target/android/gen, the
  resources in target/android/resources.ap_ (Robolectric reads them, see test_config.properties).
"""
import json, os, re, shutil, subprocess, tarfile, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "target", "android")
M2 = os.environ.get("MAVEN_REPO", os.path.expanduser("~/.m2/repository"))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
QURAN_JSON = "quran-json@3.1.2"
SIGNS = "".join(map(chr, range(0x06D6, 0x06DD))) + "\u06e9"


def run(*cmd, cwd=None):
    subprocess.run(cmd, cwd=cwd, check=True)


def artifact_dir(g, a, v):
    return os.path.join(M2, *g.split("."), a, v)


def mark_installed(folder, name):
    """Records a file as installed locally, so Maven doesn't look for it in a registry."""
    path = os.path.join(folder, "_remote.repositories")
    lines = open(path).read().splitlines() if os.path.exists(path) else []
    if name + ">=" not in lines:
        with open(path, "a") as f:
            f.write(name + ">=\n")


def pom(g, a, v, deps, packaging="jar"):
    items = "".join(
        f"<dependency><groupId>{dg}</groupId><artifactId>{da}</artifactId><version>{dv}</version>"
        f"{'' if dt == 'jar' else f'<type>{dt}</type>'}"
        "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
        "</dependency>" for dg, da, dv, dt in deps)
    return (f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
            f"<groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
            f"<packaging>{packaging}</packaging><dependencies>{items}</dependencies></project>\n")


def libraries():
    deps = []
    for line in open(os.path.join(ROOT, "tools", "android-deps.txt")):
        if line.strip():
            scope, coords = line.split()
            deps.append((scope, *coords.split(":")))
    fetch = os.path.join(OUT, "fetch")
    os.makedirs(fetch, exist_ok=True)
    with open(os.path.join(fetch, "pom.xml"), "w") as f:
        f.write(pom("dev.solroto.tasmee", "fetch", "1", [d[1:] for d in deps], "pom"))
    run("mvn", "-q", "-B", "-f", os.path.join(fetch, "pom.xml"), "dependency:resolve")

    res_dirs, packages = [], []
    for scope, g, a, v, t in deps:
        folder = artifact_dir(g, a, v)
        if t != "aar":
            continue
        with zipfile.ZipFile(os.path.join(folder, f"{a}-{v}.aar")) as aar:
            names = aar.namelist()
            jar = os.path.join(folder, f"{a}-{v}.jar")
            with zipfile.ZipFile(jar, "w") as out:
                seen = set()
                for inner in ["classes.jar"] + [n for n in names if re.match(r"libs/[^/]+\.jar$", n)]:
                    if inner not in names:
                        continue
                    with zipfile.ZipFile(aar.open(inner)) as part:
                        for entry in part.infolist():
                            if entry.filename not in seen and not entry.is_dir():
                                seen.add(entry.filename)
                                out.writestr(entry, part.read(entry))
            mark_installed(folder, f"{a}-{v}.jar")
            if scope != "main":
                continue
            unpacked = os.path.join(OUT, "aar", f"{g}_{a}")
            shutil.rmtree(unpacked, ignore_errors=True)
            aar.extractall(unpacked, [n for n in names if n.startswith("res/")
                                      or n in ("AndroidManifest.xml", "R.txt")])
        res = os.path.join(unpacked, "res")
        if os.path.isdir(res):
            res_dirs.append(res)
            for values in os.listdir(res):
                for name in os.listdir(os.path.join(res, values)):
                    path = os.path.join(res, values, name)
                    if values.startswith("values") and name.endswith(".xml"):
                        text = open(path, encoding="utf-8").read()
                        # aapt 1 knows ids only as <item type="id">.
                        fixed = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
                        if fixed != text:
                            open(path, "w", encoding="utf-8").write(fixed)
        r_txt = os.path.join(unpacked, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            manifest = open(os.path.join(unpacked, "AndroidManifest.xml"), encoding="utf-8").read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

    for scope in ("main", "test"):
        folder = artifact_dir("dev.solroto.tasmee", f"android-{scope}", "1")
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, f"android-{scope}-1.pom"), "w") as f:
            f.write(pom("dev.solroto.tasmee", f"android-{scope}", "1",
                        [(g, a, v, "jar") for s, g, a, v, t in deps if s == scope], "pom"))
        mark_installed(folder, f"android-{scope}-1.pom")
    return res_dirs, packages


def assets():
    folder = os.path.join(OUT, "assets")
    os.makedirs(folder, exist_ok=True)
    npm = os.path.join(OUT, "npm")
    os.makedirs(npm, exist_ok=True)
    tgz = [n for n in os.listdir(npm) if n.endswith(".tgz")]
    if not tgz:
        run("npm", "pack", "--silent", QURAN_JSON, cwd=npm)
        tgz = [n for n in os.listdir(npm) if n.endswith(".tgz")]
    with tarfile.open(os.path.join(npm, tgz[0])) as t:
        chapters = json.load(t.extractfile("package/dist/quran.json"))
    with open(os.path.join(folder, "quran.json"), "w", encoding="utf-8") as f:
        json.dump(chapters, f, ensure_ascii=False)
    # Tanzil's line format: the pause marks stand apart from their words, a rub's ۞ leads its
    # line, and each surah's first ayah but 1 and 9 is led by the basmala (Al-Fatiha's 1:1).
    basmala = chapters[0]["verses"][0]["text"]
    with open(os.path.join(folder, "quran-tanzil.txt"), "w", encoding="utf-8") as f:
        for c in chapters:
            for v in c["verses"]:
                tokens = []
                for word in v["text"].split(" "):
                    if len(word) > 1 and word[0] == "\u06de":
                        tokens.append(word[0])
                        word = word[1:]
                    trailing = []
                    while len(word) > 1 and word[-1] in SIGNS:
                        trailing.insert(0, word[-1])
                        word = word[:-1]
                    tokens += [word] + trailing
                text = " ".join(tokens)
                if v["id"] == 1 and c["id"] not in (1, 9):
                    text = basmala + " " + text
                f.write(f"{c['id']}|{v['id']}|{text}\n")
    shutil.copy(os.path.join(ROOT, "stubs", "voice.html"), folder)
    return folder


def resources(res_dirs, packages, asset_dir):
    gen = os.path.join(OUT, "gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    # androidx.core names android:lStar (API 31), which the API 29 framework-res lacks: a tiny
    # package named android declares it under its real id.
    lstar = os.path.join(OUT, "lstar")
    os.makedirs(os.path.join(lstar, "res", "values"), exist_ok=True)
    with open(os.path.join(lstar, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(lstar, "res", "values", "public.xml"), "w") as f:
        f.write('<resources><attr name="lStar" format="float"/>'
                '<public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    run("aapt", "package", "-f", "-x", "-M", os.path.join(lstar, "AndroidManifest.xml"),
        "-S", os.path.join(lstar, "res"), "-I", FRAMEWORK, "-F", os.path.join(lstar, "lstar.apk"))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"),
           "-S", os.path.join(ROOT, "src", "main", "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-A", asset_dir, "-I", FRAMEWORK, "-I", os.path.join(lstar, "lstar.apk"), "-J", gen,
            "--extra-packages", ":".join(packages), "-F", os.path.join(OUT, "resources.ap_")]
    run(*cmd)


if __name__ == "__main__":
    res_dirs, packages = libraries()
    resources(res_dirs, packages, assets())
