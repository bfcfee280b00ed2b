#!/usr/bin/env python3
"""Android build step for Maven (run by exec-maven-plugin in generate-sources).

1. Puts the classes of every AAR that maven-dependency-plugin copied to target/aar/{main,test}
   into target/classes (main) or target/test-classes (test only): Maven puts no AAR on a class path.
2. Runs Debian's aapt once over src/main/res and the AARs' res: it writes R for the app package,
   for jp.co.welsalor.Tsite and for each AAR package into target/generated-sources/r, and the
   resources package target/resources.ap_ that Robolectric loads.

Usage: android_build.py <basedir> <app package>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
EXTRA_R_PACKAGES = ['jp.co.welsalor.Tsite']  # another R package that the code imports


def unpack(aar, into):
    if os.path.isdir(into) and os.path.getmtime(into) >= os.path.getmtime(aar):
        return
    shutil.rmtree(into, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(into)


def add_classes(unpacked, classes_dir):
    for jar in [os.path.join(unpacked, 'classes.jar')] + glob.glob(os.path.join(unpacked, 'libs', '*.jar')):
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    if not name.endswith('/') and not name.startswith('META-INF/versions/'):
                        z.extract(name, classes_dir)


def inline_macros(res):
    macros = {}
    for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
        text = open(f, encoding='utf-8').read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value
        if '<macro' in text:
            open(f, 'w', encoding='utf-8').write(re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text))
    return macros


def rewrite_res(src, dst):
    """A copy of an AAR's res that aapt v1 reads (shared/BUILD-NOTES.md lists the rules)."""
    shutil.rmtree(dst, ignore_errors=True)
    shutil.copytree(src, dst)
    for folder in os.listdir(dst):
        level = re.search(r'-v(\d+)(-|$)', folder)
        if level and int(level.group(1)) >= 30:
            shutil.rmtree(os.path.join(dst, folder))
    macros = inline_macros(dst)
    for f in glob.glob(os.path.join(dst, '*', '*.xml')):
        text = original = open(f, encoding='utf-8').read()
        text = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
        text = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
        text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
        if os.path.basename(os.path.dirname(f)).startswith('layout'):
            text = re.sub(r'"@id/', '"@+id/', text)
        for name, value in macros.items():
            text = text.replace('@macro/' + name, value)
        if text != original:
            open(f, 'w', encoding='utf-8').write(text)


def main():
    base, app_package = sys.argv[1], sys.argv[2]
    target = os.path.join(base, 'target')
    unpacked_root = os.path.join(target, 'aar-unpacked')
    res_dirs, packages = [], []
    main_names = set(os.listdir(os.path.join(target, 'aar', 'main')))
    for scope, classes in (('main', 'classes'), ('test', 'test-classes')):
        for aar in sorted(glob.glob(os.path.join(target, 'aar', scope, '*.aar'))):
            name = os.path.basename(aar)[:-4]
            if scope == 'test' and name + '.aar' in main_names:
                continue
            unpacked = os.path.join(unpacked_root, name)
            unpack(aar, unpacked)
            add_classes(unpacked, os.path.join(target, classes))
            if scope != 'main':
                continue
            r_txt = os.path.join(unpacked, 'R.txt')
            if os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0:
                manifest = open(os.path.join(unpacked, 'AndroidManifest.xml'), encoding='utf-8').read()
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            if os.path.isdir(os.path.join(unpacked, 'res')):
                res_copy = os.path.join(target, 'aar-res', name)
                rewrite_res(os.path.join(unpacked, 'res'), res_copy)
                res_dirs.append(res_copy)
    r_dir = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', os.path.join(base, 'src', 'main', 'AndroidManifest.xml'),
               '-S', os.path.join(base, 'src', 'main', 'res')]
    for res in res_dirs:
        command += ['-S', res]
    assets = os.path.join(base, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        command += ['-A', assets]
    extra = [p for p in EXTRA_R_PACKAGES + sorted(set(packages)) if p != app_package]
    command += ['-I', FRAMEWORK_RES, '-J', r_dir, '--custom-package', app_package,
                '--extra-packages', ':'.join(extra), '-F', os.path.join(target, 'resources.ap_')]
    sys.exit(subprocess.call(command))


if __name__ == '__main__':
    main()
