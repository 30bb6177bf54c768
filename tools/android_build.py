#!/usr/bin/env python3
"""The Android part of the Maven build, run in generate-sources.

1. Unpacks every AAR that Maven copied to target/aar: its classes go into target/classes,
   its res/ is handed to aapt.
2. Links the app's resources with aapt: R for the app and each library, and the resource
   APK that Robolectric loads (target/resources.ap_).
3. Generates the view binding classes (com.velvefen.courier.databinding) from the layouts,
   as the Android build does.
4. Writes com/android/tools/test_config.properties, which Robolectric reads.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

ANDROID = "{http://schemas.android.com/apk/res/android}"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.velvefen.courier"

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
gen = os.path.join(target, "generated-sources", "android")
classes = os.path.join(target, "classes")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
app_res = os.path.join(base, "src", "main", "res")


def unpack_aars():
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(target, "aar", "*.aar"))):
        out = os.path.join(target, "aar-unpacked", os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as j:
                    j.extractall(classes, [n for n in j.namelist() if not n.startswith("META-INF")])
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            for values in glob.glob(os.path.join(res, "values*", "*.xml")):
                with open(values, encoding="utf-8") as f:
                    text = f.read()
                fixed = re.sub(r"<id name=", '<item type="id" name=', text)
                if fixed != text:
                    with open(values, "w", encoding="utf-8") as f:
                        f.write(fixed)
            res_dirs.append(res)
            package = ET.parse(os.path.join(out, "AndroidManifest.xml")).getroot().get("package")
            if package and package not in packages:
                packages.append(package)
    return res_dirs, packages


def link(res_dirs, packages):
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
           "-J", gen, "-F", os.path.join(target, "resources.ap_"), "-S", app_res]
    for res in res_dirs:
        cmd += ["-S", res]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)


def camel(name, upper):
    parts = [p for p in re.split(r"_", name) if p]
    text = "".join(p[:1].upper() + p[1:] for p in parts)
    return text if upper else text[:1].lower() + text[1:]


def view_class(tag):
    if "." in tag:
        return tag
    if tag in ("View", "ViewGroup", "ViewStub", "SurfaceView", "TextureView"):
        return "android.view." + tag
    if tag == "WebView":
        return "android.webkit.WebView"
    return "android.widget." + tag


def layout_views(path):
    """The root's class and (field, type, id, is_root, include_layout) for each view with an id."""
    root = ET.parse(path).getroot()
    views = []

    def walk(node, is_root):
        vid = node.get(ANDROID + "id")
        if vid and vid.startswith("@+id/") or vid and vid.startswith("@id/"):
            name = vid.split("/", 1)[1]
            if node.tag == "include":
                layout = node.get("layout").split("/", 1)[1]
                views.append((camel(name, False), camel(layout, True) + "Binding", name, is_root, layout))
            elif node.tag not in ("fragment", "merge", "requestFocus"):
                views.append((camel(name, False), view_class(node.tag), name, is_root, None))
        for child in node:
            walk(child, False)

    walk(root, True)
    return view_class(root.tag), views


def bindings():
    out = os.path.join(gen, *PACKAGE.split("."), "databinding")
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    for path in sorted(glob.glob(os.path.join(app_res, "layout", "*.xml"))):
        layout = os.path.basename(path)[:-4]
        cls = camel(layout, True) + "Binding"
        root_type, views = layout_views(path)
        lines = ["package %s.databinding;" % PACKAGE, "",
                 "/** Generated from res/layout/%s.xml by tools/android_build.py. */" % layout,
                 "public final class %s implements androidx.viewbinding.ViewBinding {" % cls,
                 "    private final %s rootView;" % root_type]
        for field, typ, _, _, _ in views:
            lines.append("    public final %s %s;" % (typ, field))
        lines += ["", "    private %s(android.view.View rootView) {" % cls,
                  "        this.rootView = (%s) rootView;" % root_type]
        for field, typ, vid, is_root, include in views:
            if include:
                lines.append("        this.%s = %s.bind(rootView.findViewById(%s.R.id.%s));" % (field, typ, PACKAGE, vid))
            elif is_root:
                lines.append("        this.%s = (%s) rootView;" % (field, typ))
            else:
                lines.append("        this.%s = rootView.findViewById(%s.R.id.%s);" % (field, PACKAGE, vid))
        lines += ["    }", "",
                  "    @Override", "    public %s getRoot() {" % root_type, "        return rootView;", "    }", "",
                  "    public static %s inflate(android.view.LayoutInflater inflater) {" % cls,
                  "        return inflate(inflater, null, false);", "    }", "",
                  "    public static %s inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {" % cls,
                  "        android.view.View root = inflater.inflate(%s.R.layout.%s, parent, false);" % (PACKAGE, layout),
                  "        if (attachToParent) {", "            parent.addView(root);", "        }",
                  "        return bind(root);", "    }", "",
                  "    public static %s bind(android.view.View rootView) {" % cls,
                  "        return new %s(rootView);" % cls, "    }", "}", ""]
        with open(os.path.join(out, cls + ".java"), "w", encoding="utf-8") as f:
            f.write("\n".join(lines))


def test_config():
    out = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, os.path.join(target, "resources.ap_"), PACKAGE))


if __name__ == "__main__":
    os.makedirs(gen, exist_ok=True)
    os.makedirs(classes, exist_ok=True)
    link(*unpack_aars())
    bindings()
    test_config()
