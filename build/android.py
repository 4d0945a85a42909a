#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for.

Run from the project folder, after Maven copied the AARs to target/aar:
unpacks each AAR's classes into target/classes, compiles the app's resources and the AARs'
with Debian's aapt into target/resources.ap_ (writing R.java for every package), copies the
Bengali font asset from the font Debian ships, and tells Robolectric where all of it is.
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = sys.argv[1]
FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"
TARGET = os.path.abspath("target")
MAIN = os.path.abspath("src/main")
CLASSES = os.path.join(TARGET, "classes")
LIBRARY_PACKAGES = ["bd.org.qm.gui"]

res_dirs, packages = [], list(LIBRARY_PACKAGES)
for name in sorted(os.listdir(os.path.join(TARGET, "aar"))):
    if not name.endswith(".aar"):
        continue
    aar = zipfile.ZipFile(os.path.join(TARGET, "aar", name))
    for entry in aar.namelist():
        if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
            zipfile.ZipFile(io.BytesIO(aar.read(entry))).extractall(CLASSES)
    manifest = aar.read("AndroidManifest.xml").decode("utf-8")
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    res = [e for e in aar.namelist() if e.startswith("res/") and not e.endswith("/")]
    if res:
        folder = os.path.join(TARGET, "aar-res", name[:-4])
        shutil.rmtree(folder, ignore_errors=True)
        aar.extractall(folder, res)
        res_dirs.append(os.path.join(folder, "res"))

assets = os.path.join(TARGET, "assets")
os.makedirs(os.path.join(assets, "font_assets"), exist_ok=True)
shutil.copyfile(FONT, os.path.join(assets, "font_assets", "Kalpurush.ttf"))

gen = os.path.join(TARGET, "generated-sources", "aapt")
os.makedirs(gen, exist_ok=True)
apk = os.path.join(TARGET, "resources.ap_")
manifest = os.path.join(MAIN, "AndroidManifest.xml")
command = ["aapt", "package", "-f", "-m", "-J", gen, "-M", manifest, "-S", os.path.join(MAIN, "res")]
for folder in res_dirs:
    command += ["-S", folder]
command += ["--auto-add-overlay", "-I", FRAMEWORK, "--extra-packages", ":".join(packages),
            "-A", assets, "-F", apk]
subprocess.run(command, check=True)

config = os.path.join(CLASSES, "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as out:
    out.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n"
              "android_custom_package=bd.quantum.feeling\n" % (apk, manifest, assets))
