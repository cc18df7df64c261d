#!/usr/bin/env python3
"""Build step run by Maven before compiling (see pom.xml).

Unpacks the AARs that Maven copied to target/aar-files: their classes go to target/classes (the
androidx.test ones that Robolectric brings to target/test-classes), their res/ to aapt. Debian's
aapt (Android 10's framework) then compiles the app's and the libraries' resources into the
resource APK that Robolectric loads, and writes the libraries' R classes. The app keeps its
committed R.java: a public.xml written from it pins every id. Last, it makes the server
stand-in's TLS key and the trust store that the test JVM reads (nothing of it is committed).

Usage: prepare.py <target directory> <android-all jar>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

target, android_all = sys.argv[1], sys.argv[2]
base = os.path.dirname(target)
framework = "/usr/share/android-framework-res/framework-res.apk"
work = os.path.join(target, "aar")
classes, test_classes = os.path.join(target, "classes"), os.path.join(target, "test-classes")
generated = os.path.join(target, "generated-sources", "r")


def run(*command):
    done = subprocess.run(command, stdout=subprocess.DEVNULL, stderr=subprocess.PIPE, text=True)
    if done.returncode:
        sys.exit("\n".join(line for line in done.stderr.splitlines() if "rror" in line) or done.stderr)


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as out:
        out.write(text)


def unpack_jar(data, into):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith(".class") and not name.startswith("META-INF/"):
                jar.extract(name, into)


# Library resources that aapt v1 cannot read as they are.
def patch(res):
    macros = {}
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()):
                macros[name] = value
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = original = f.read()
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        text = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros[m.group(1)], text)
        text = re.sub(r'<attr (?:format="[^"]+" )?name="(android:[^"]+)"(?: format="[^"]+")?', r'<attr name="\1"', text)
        text = re.sub(r'<dimen name="([^"]+)">(\d+%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
        if "/layout" in path:
            text = text.replace('"@id/', '"@+id/')
        if text != original:
            write(path, text)


packages, resources = [], []
for aar in sorted(glob.glob(os.path.join(target, "aar-files", "*.aar"))):
    name = os.path.basename(aar)[:-4]
    into = os.path.join(work, name)
    shutil.rmtree(into, ignore_errors=True)
    with zipfile.ZipFile(aar) as archive:
        archive.extractall(into, [n for n in archive.namelist() if n.startswith("res/") or n == "AndroidManifest.xml"])
        for jar in [n for n in archive.namelist() if n == "classes.jar" or re.match(r"libs/.*\.jar$", n)]:
            unpack_jar(archive.read(jar), test_classes if name.startswith("androidx.test") else classes)
    res = os.path.join(into, "res")
    if os.path.isdir(res) and os.listdir(res):
        patch(res)
        resources += ["-S", res]
        with open(os.path.join(into, "AndroidManifest.xml"), encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

# Names that the libraries use and Android 10's framework lacks, with their ids in android-all.
constants = subprocess.run(["javap", "-constants", "-cp", android_all, "android.R$attr", "android.R$color"],
                           check=True, capture_output=True, text=True).stdout
wanted = [(name, number) for name, number in re.findall(r"public static final int (lStar|dataExtractionRules|windowSplashScreen\w+|system_\w+) = (\d+);", constants)
          if name != "system_notification_accent_color"]
attrs = {"lStar": "float", "dataExtractionRules": "reference", "windowSplashScreenAnimationDuration": "integer", "windowSplashScreenAnimatedIcon": "reference",
         "windowSplashScreenBrandingImage": "reference"}
supplement = os.path.join(target, "framework-supplement")
shutil.rmtree(supplement, ignore_errors=True)
write(os.path.join(supplement, "AndroidManifest.xml"),
      '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
values = ["<resources>"]
for name, number in wanted:
    kind = "color" if name.startswith("system_") else "attr"
    values.append(f'  <public type="{kind}" name="{name}" id="0x{int(number) & 0xffffffff:08x}"/>')
    values.append(f'  <color name="{name}">#ff000000</color>' if kind == "color"
                  else f'  <attr name="{name}" format="{attrs.get(name, "color")}"/>')
write(os.path.join(supplement, "res", "values", "values.xml"), "\n".join(values + ["</resources>\n"]))
run("aapt", "package", "-f", "-x", "-M", os.path.join(supplement, "AndroidManifest.xml"),
    "-S", os.path.join(supplement, "res"), "-I", framework, "-F", os.path.join(target, "framework-supplement.apk"))

# The app's resources, each id pinned to the one R.java gives it.
app_res = os.path.join(target, "app-res")
shutil.rmtree(app_res, ignore_errors=True)
shutil.copytree(os.path.join(base, "src", "main", "res"), app_res)
with open(os.path.join(base, "src", "main", "java", "app", "talterel", "android", "R.java"), encoding="utf-8") as f:
    r_java = f.read()
defined = set()
for path in glob.glob(os.path.join(app_res, "*", "*")):
    with open(path, "rb") as f:
        defined |= set(re.findall(rb'<(?:string|color|style|item) name="([^"]+)"', f.read()))
    defined.add(os.path.splitext(os.path.basename(path))[0].encode())
public = ["<resources>"]
for kind, body in re.findall(r"static final class (\w+) \{(.*?)\n    \}", r_java, re.S):
    for name, number in re.findall(r"int (\w+) = (0x[0-9a-f]+);", body):
        # Ids that no resource defines (strings with no text) stay out: aapt refuses them.
        if (name.replace("_", ".") if kind == "style" else name).encode() in defined:
            public.append(f'  <public type="{kind}" name="{name.replace("_", ".") if kind == "style" else name}" id="{number}"/>')
write(os.path.join(app_res, "values", "public.xml"), "\n".join(public + ["</resources>\n"]))

shutil.rmtree(generated, ignore_errors=True)
os.makedirs(generated)
apk = os.path.join(target, "talterel.apk")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
run("aapt", "package", "-f", "-m", "-J", generated, "-M", manifest, "-S", app_res, *resources,
    "--auto-add-overlay", "-I", framework, "-I", os.path.join(target, "framework-supplement.apk"),
    "--extra-packages", ":".join(packages), "--non-constant-id", "-F", apk)
os.remove(os.path.join(generated, "app", "talterel", "android", "R.java"))
write(os.path.join(classes, "com", "android", "tools", "test_config.properties"),
      f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\nandroid_custom_package=app.talterel.android\n")

# The server stand-in's certificate for 127.0.0.1, and a trust store holding it.
tls = os.path.join(target, "stub-tls")
if not os.path.isfile(os.path.join(tls, "trust.p12")):
    os.makedirs(tls, exist_ok=True)
    keytool = ["keytool", "-storetype", "PKCS12", "-storepass", "changeit"]
    run(*keytool, "-genkeypair", "-keystore", os.path.join(tls, "server.p12"), "-alias", "server", "-keyalg", "RSA",
        "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost")
    run(*keytool, "-exportcert", "-keystore", os.path.join(tls, "server.p12"), "-alias", "server",
        "-file", os.path.join(tls, "server.crt"))
    run(*keytool, "-importcert", "-noprompt", "-keystore", os.path.join(tls, "trust.p12"), "-alias", "server",
        "-file", os.path.join(tls, "server.crt"))
