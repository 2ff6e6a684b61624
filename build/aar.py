#!/usr/bin/env python3
"""Maven puts no AAR on a class path, so this does it (run at generate-sources from the project root).

Reads target/aars.txt (dependency:list of every AAR, in dependency order), unpacks each classes.jar and libs/*.jar
into target/classes (test-scoped AARs: target/test-classes), links the app's res and then every AAR's res with ONE
`aapt package` against the API-29 framework-res.apk, compiles the R classes (the app's, and via --extra-packages
those of the library packages whose bytecode uses them) and writes Robolectric's test_config.properties.
Does nothing when no input changed."""
import fcntl, hashlib, io, re, shutil, subprocess, sys, zipfile
from pathlib import Path

T = Path('target').resolve()
W, CLASSES, TEST_CLASSES = T / 'aar', T / 'classes', T / 'test-classes'
MANIFEST, RES, ASSETS = (Path('src/main', p).resolve() for p in ('AndroidManifest.xml', 'res', 'assets'))
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APK = W / 'resources.ap_'

aars = []  # (scope, path) from lines like "   g:a:aar:v:scope:/path -- module ..."
for line in (T / 'aars.txt').read_text().splitlines():
    f = line.split(' -- ')[0].strip().split(':')
    if len(f) > 5 and f[2] == 'aar':
        aars.append((f[4], ':'.join(f[5:])))

def files(d):
    return [(str(p), p.stat().st_mtime_ns, p.stat().st_size) for p in sorted(d.rglob('*')) if p.is_file()]

lock = open(T / 'aar.lock', 'w')  # one run at a time per work tree; a second one then finds the stamp
fcntl.flock(lock, fcntl.LOCK_EX)
key = hashlib.sha1(repr((aars, files(RES), files(ASSETS), MANIFEST.read_text(), Path(__file__).read_text())).encode())
stamp = W / 'stamp'
if stamp.is_file() and stamp.read_text() == key.hexdigest() and (CLASSES / 'com/bd/tool/R.class').is_file():
    sys.exit(0)
shutil.rmtree(W, ignore_errors=True)
W.mkdir(parents=True)

def patch(xml):
    """Rewrites the aapt2-era syntax that aapt v1 refuses."""
    xml = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', xml)
    xml = re.sub(r'<attr\b[^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', '', m[0]), xml)
    xml = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', xml)
    return xml.replace('"@id/', '"@+id/')

res_dirs, packages, r_users = [], set(), set()
for i, (scope, path) in enumerate(aars):
    with zipfile.ZipFile(path) as aar:
        packages.add(re.search(r'package="([^"]+)"', aar.read('AndroidManifest.xml').decode())[1])
        for name in aar.namelist():
            if name == 'classes.jar' or re.fullmatch(r'libs/[^/]+\.jar', name):
                with zipfile.ZipFile(io.BytesIO(aar.read(name))) as jar:
                    classes = [n for n in jar.namelist() if n.endswith('.class') and not n.endswith('module-info.class')]
                    for n in classes:  # remember which packages' R classes the bytecode uses
                        r_users.update(re.findall(rb'([\w/]+)/R\$', jar.read(n)))
                    # META-INF/*.kotlin_module stay: Kotlin finds top-level functions through them
                    jar.extractall(TEST_CLASSES if scope == 'test' else CLASSES,
                                   [n for n in jar.namelist() if n in classes or not n.endswith('.class')])
            elif name.startswith('res/') and not name.endswith('/'):
                api = re.search(r'-v(\d+)/', name)
                if api and int(api[1]) >= 30:
                    continue
                out = W / 'res' / str(i) / name[4:]
                out.parent.mkdir(parents=True, exist_ok=True)
                data = aar.read(name)
                out.write_bytes(patch(data.decode()).encode() if name.endswith('.xml') else data)
        if (W / 'res' / str(i)).is_dir():
            res_dirs.append(W / 'res' / str(i))
packages = [p for p in packages if any(u.endswith(p.replace('.', '/').encode()) for u in r_users)]

gen = W / 'gen'
gen.mkdir()
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', str(MANIFEST), '-I', FRAMEWORK,
       '-J', str(gen), '-F', str(APK)]
for d in [RES] * RES.is_dir() + res_dirs:  # the first -S wins: the app's res go first
    cmd += ['-S', str(d)]
if ASSETS.is_dir():
    cmd += ['-A', str(ASSETS)]
if packages:
    cmd += ['--extra-packages', ':'.join(sorted(packages))]
subprocess.run(cmd, check=True)

(W / 'sources').write_text('\n'.join(str(p) for p in gen.rglob('R.java')))
subprocess.run(['javac', '-nowarn', '--release', '17', '-encoding', 'UTF-8', '-d', str(CLASSES), '@' + str(W / 'sources')],
               check=True)
config = TEST_CLASSES / 'com/android/tools'
config.mkdir(parents=True, exist_ok=True)
(config / 'test_config.properties').write_text(
    f'android_merged_manifest={MANIFEST}\nandroid_resource_apk={APK}\nandroid_custom_package=com.bd.tool\n')
stamp.write_text(key.hexdigest())
