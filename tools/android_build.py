#!/usr/bin/env python3
"""The Android steps of the Maven build (no Gradle, no Android SDK here).

usage: android_build.py TARGET_DIR FLAVOR VERSION_NAME

1. Unpacks every AAR that Maven copied to TARGET/aars: its classes.jar and libs/*.jar go into TARGET/classes,
   its res/ is rewritten into a form that Debian's aapt v1 reads.
2. Builds a small "android" package with the public resources that android-all 35 has and the API 29
   framework-res.apk lacks, with their real ids, so that library res that names them links.
3. Links the app's res with every AAR's res: R.java for the app and each library package, and the resource
   APK that Robolectric reads (TARGET/resources.ap_).
   The assets are src/main/assets with Bootstrap's two files from its webjar.
4. Writes BuildConfig.java and Robolectric's test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'ru.cynetra.safediary'

target, flavor, version = sys.argv[1:4]
base = os.path.dirname(target.rstrip('/'))
classes = os.path.join(target, 'classes')
work = os.path.join(target, 'android')
gen = os.path.join(target, 'generated-sources', 'r')


def run(cmd):
    r = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    if r.returncode:
        sys.stderr.write('\n'.join(l for l in r.stdout.splitlines()
                                    if l.strip() and 'ResourceType W' not in l and 'Package not found' not in l) + '\n')
        sys.exit('failed: ' + ' '.join(cmd[:3]))
    return r.stdout


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)


def extract_jar(data):
    with zipfile.ZipFile(data) as z:
        for n in z.namelist():
            if n.endswith('/') or n.startswith('META-INF/') and not n.endswith('.kotlin_module'):
                continue
            out = os.path.join(classes, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(z.read(n))


# ---- 1. AARs -------------------------------------------------------------------------------------
def unpack_aars():
    libs = []
    for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(work, 'aar', name)
        if not os.path.exists(os.path.join(dest, '.done')):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(dest)
            for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar')):
                if os.path.exists(jar):
                    extract_jar(jar)
            open(os.path.join(dest, '.done'), 'w').close()
        manifest = open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8').read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        rtxt = os.path.join(dest, 'R.txt')
        has_r = os.path.exists(rtxt) and os.path.getsize(rtxt) > 0
        libs.append((name, package, os.path.join(dest, 'res'), has_r))
    return libs


# ---- 2. the resources of later APIs ----------------------------------------------------------------
LIST_R = r'''
import java.lang.reflect.*;
public class ListR {
  public static void main(String[] a) throws Exception {
    for (String t : a) {
      Class<?> c;
      try { c = Class.forName("android.R$" + t, false, ListR.class.getClassLoader()); } catch (ClassNotFoundException e) { continue; }
      for (Field f : c.getDeclaredFields()) {
        int m = f.getModifiers();
        if (Modifier.isStatic(m) && f.getType() == int.class) System.out.println(t + " " + f.getName() + " " + f.getInt(null));
      }
    }
  }
}
'''
TYPES = ['attr', 'id', 'style', 'string', 'dimen', 'color', 'drawable', 'integer', 'bool', 'array']
MAIN_RANGE = {}


def later_api_resources():
    fw = set()
    for line in run(['aapt', 'dump', 'resources', FRAMEWORK]).splitlines():
        m = re.match(r'\s*spec resource 0x(\w+) android:(\^?[\w-]+)/(\S+):', line)
        if m:
            fw.add((m.group(2).replace('^attr-private', 'attr'), m.group(3)))
            MAIN_RANGE.setdefault(m.group(2), int(m.group(1), 16) >> 16)
    src = os.path.join(work, 'ListR.java')
    write(src, LIST_R)
    jar = glob.glob(os.path.join(target, 'android-all', '*.jar'))[0]
    out = run(['java', '-cp', jar, src] + TYPES)
    new = []
    for line in out.splitlines():
        t, n, i = line.split()
        i = int(i) & 0xffffffff
        if (t, n) in fw or MAIN_RANGE.get(t) != i >> 16:
            continue
        new.append((t, n, i))
    return new


def build_extra_package(new):
    res = os.path.join(work, 'extra', 'res', 'values')
    body, public = [], []
    for t, n, i in new:
        public.append('<public type="%s" name="%s" id="0x%08x"/>' % (t, n, i))
        body.append({
            'attr': '<attr name="%s"/>',
            'id': '<item type="id" name="%s"/>',
            'style': '<style name="%s"/>',
            'string': '<string name="%s"></string>',
            'dimen': '<dimen name="%s">0dp</dimen>',
            'color': '<color name="%s">#00000000</color>',
            'drawable': '<drawable name="%s">#00000000</drawable>',
            'integer': '<integer name="%s">0</integer>',
            'bool': '<bool name="%s">false</bool>',
            'array': '<array name="%s"/>',
        }[t] % n)
    write(os.path.join(res, 'values.xml'), '<resources>\n%s\n</resources>\n' % '\n'.join(body))
    write(os.path.join(res, 'public.xml'), '<resources>\n%s\n</resources>\n' % '\n'.join(public))
    write(os.path.join(work, 'extra', 'AndroidManifest.xml'),
          '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    apk = os.path.join(work, 'extra.apk')
    run(['aapt', 'package', '-f', '-x', '-M', os.path.join(work, 'extra', 'AndroidManifest.xml'),
         '-S', os.path.join(work, 'extra', 'res'), '-I', FRAMEWORK, '-F', apk])
    return apk


# ---- res rewriting for aapt v1 -------------------------------------------------------------------
def rewrite_values(text, new_attrs, macros):
    text = re.sub(r'<id\s+name=("[^"]+")\s*/>', r'<item type="id" name=\1/>', text)
    text = re.sub(r'<id\s+name=("[^"]+")\s*>\s*</id>', r'<item type="id" name=\1/>', text)
    text = re.sub(r'<macro\s+name="[^"]+"\s*>[^<]*</macro>', '', text)
    for _ in range(3):
        text = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
    text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
    text = re.sub(r'<dimen\s+name=("[^"]+")>([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name=\1>\2</item>', text)

    def enum_item(m):
        name, value = m.group(1), m.group(2).strip()
        if name in new_attrs and re.match(r'^[A-Za-z_][\w|]*$', value) and value not in ('true', 'false'):
            return ''
        return m.group(0)
    text = re.sub(r'<item\s+name="android:([\w]+)"\s*>([^<]*)</item>', enum_item, text)
    return text


def rewrite_layout(text, macros):
    text = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
    return re.sub(r'"@id/', '"@+id/', text)


def copy_res(src, dest, new_attrs, macros):
    for root, _, files in os.walk(src):
        folder = os.path.basename(root)
        for f in files:
            path = os.path.join(root, f)
            out = os.path.join(dest, os.path.relpath(path, src))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not f.endswith('.xml'):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding='utf-8').read()
            if folder.startswith('values'):
                text = rewrite_values(text, new_attrs, macros)
            else:
                text = rewrite_layout(text, macros)
            write(out, text)


def collect_macros(res_dirs):
    macros = {}
    for d in res_dirs:
        for f in glob.glob(os.path.join(d, 'values*', '*.xml')):
            for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>([^<]*)</macro>', open(f, encoding='utf-8').read()):
                macros[m.group(1)] = m.group(2).strip()
    return macros


# ---- 3. link ------------------------------------------------------------------------------------
def main():
    os.makedirs(classes, exist_ok=True)
    libs = unpack_aars()
    stamp = os.path.join(work, 'extra.apk')
    new = later_api_resources() if not os.path.exists(stamp) else None
    if new is not None:
        write(os.path.join(work, 'new_attrs.txt'), '\n'.join(n for t, n, i in new if t == 'attr'))
        build_extra_package(new)
    new_attrs = set(open(os.path.join(work, 'new_attrs.txt')).read().split())

    res_dirs = [r for _, _, r, _ in libs if os.path.isdir(r)]
    macros = collect_macros(res_dirs)
    staged = os.path.join(work, 'res')
    shutil.rmtree(staged, ignore_errors=True)
    app_res = os.path.join(base, 'src', 'main', 'res')
    s_args = []
    if os.path.isdir(app_res):
        copy_res(app_res, os.path.join(staged, 'app'), new_attrs, macros)
        s_args += ['-S', os.path.join(staged, 'app')]
    for name, package, res, has_r in libs:
        if os.path.isdir(res):
            copy_res(res, os.path.join(staged, name), new_attrs, macros)
            if os.path.isdir(os.path.join(staged, name)):
                s_args += ['-S', os.path.join(staged, name)]
    extra_packages = sorted({p for _, p, _, has_r in libs if has_r and p != PACKAGE})

    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
    assets = os.path.join(target, 'assets')
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(base, 'src', 'main', 'assets'), assets)
    for name, kind in (('bootstrap.min.css', 'css'), ('bootstrap.bundle.min.js', 'js')):
        os.makedirs(os.path.join(assets, 'export', 'assets', 'dist', kind), exist_ok=True)
        shutil.copy(os.path.join(target, 'bootstrap', name), os.path.join(assets, 'export', 'assets', 'dist', kind))
    cmd = ['aapt', 'package', '-f', '-m', '--no-crunch', '--auto-add-overlay', '-M', manifest,
           '-I', FRAMEWORK, '-I', stamp, '-J', gen, '-F', os.path.join(target, 'resources.ap_'),
           '--extra-packages', ':'.join(extra_packages)] + s_args
    cmd += ['-A', assets]
    run(cmd)

    write(os.path.join(gen, *PACKAGE.split('.'), 'BuildConfig.java'), '''package %s;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "%s";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "%s";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "%s";
}
''' % (PACKAGE, PACKAGE, flavor, version))

    props = ['android_merged_manifest=' + manifest,
             'android_resource_apk=' + os.path.join(target, 'resources.ap_'),
             'android_custom_package=' + PACKAGE]
    props.append('android_merged_assets=' + assets)
    write(os.path.join(target, 'test-classes', 'com', 'android', 'tools', 'test_config.properties'),
          '\n'.join(props) + '\n')


main()
