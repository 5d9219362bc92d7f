#!/usr/bin/env python3
"""Puts the AndroidX AARs on the class path and has Debian's aapt write R and the resource table.

Run by Maven in generate-sources with the project's root as its argument:
  - every target/aar/*.aar: classes.jar unpacked into target/classes, res/ collected;
  - every target/aar-test/*.aar: classes.jar unpacked into target/test-classes;
  - one aapt run: R.java for the app and each library package, and target/resources.ap_;
  - target/test-classes/com/android/tools/test_config.properties, for Robolectric.
"""
import io, os, re, shutil, subprocess, sys, zipfile

root = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(root, "target")
framework = "/usr/share/android-framework-res/framework-res.apk"
manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
app_package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)


def unpack_classes(aar, into):
    with zipfile.ZipFile(aar) as z:
        if "classes.jar" in z.namelist():
            with zipfile.ZipFile(io.BytesIO(z.read("classes.jar"))) as jar:
                jar.extractall(into)


def unpack_res(aar, into):
    """Unpacks res/ into `into`, rewritten for the older aapt; returns the library's package."""
    with zipfile.ZipFile(aar) as z:
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        for name in names:
            data = z.read(name)
            if name.endswith(".xml"):
                text = data.decode("utf-8")
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = "\n".join(l for l in text.split("\n") if '<attr name="android:lStar"' not in l)
                data = text.encode("utf-8")
            path = os.path.join(into, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
    return package if names else None


def main():
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    libs = os.path.join(target, "aar-res")
    shutil.rmtree(libs, ignore_errors=True)
    res_dirs, packages = [], []
    for aar in sorted(os.listdir(os.path.join(target, "aar"))):
        path = os.path.join(target, "aar", aar)
        unpack_classes(path, classes)
        package = unpack_res(path, os.path.join(libs, aar[:-4]))
        if package:
            res_dirs.append(os.path.join(libs, aar[:-4], "res"))
            packages.append(package)
    test_aars = os.path.join(target, "aar-test")
    for aar in sorted(os.listdir(test_aars)) if os.path.isdir(test_aars) else []:
        unpack_classes(os.path.join(test_aars, aar), test_classes)

    r_dir = os.path.join(target, "generated-sources", "r")
    os.makedirs(r_dir, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", manifest, "-S", os.path.join(root, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-I", framework, "-J", r_dir, "-F", os.path.join(target, "resources.ap_"),
                "--extra-packages", ":".join(sorted(set(packages) - {app_package}))]
    subprocess.run(command, check=True)

    config_dir = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={os.path.join(target, 'resources.ap_')}\n")
        f.write(f"android_merged_manifest={manifest}\n")
        f.write(f"android_custom_package={app_package}\n")


main()
