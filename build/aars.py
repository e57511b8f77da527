"""aars.py AAR_FOLDER CLASSES_FOLDER R_SOURCE_FOLDER: unzips each AAR's jars into the classes and
writes its R class from R.txt, with ids apart from the app's own (0x7f02...)."""
import glob, io, os, re, sys, zipfile

aars, classes, sources = sys.argv[1:4]
ids, types = {}, {}


def new_id(kind, name):
    if (kind, name) not in ids:
        index = types.setdefault(kind, 0x40 + len(types))
        ids[(kind, name)] = 0x7f000000 | index << 16 | sum(1 for k in ids if k[0] == kind) + 1
    return ids[(kind, name)]


for aar in sorted(glob.glob(os.path.join(aars, '*.aar'))):
    with zipfile.ZipFile(aar) as z:
        for jar in [n for n in z.namelist() if n == 'classes.jar' or re.match(r'libs/.*\.jar$', n)]:
            with zipfile.ZipFile(io.BytesIO(z.read(jar))) as j:
                j.extractall(classes, [n for n in j.namelist() if not n.startswith('META-INF/')])
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        rows = z.read('R.txt').decode().splitlines() if 'R.txt' in z.namelist() else []
    attrs = {r.split()[3]: r.split()[2] for r in rows if r.startswith('int attr ')}
    kinds = {}
    for row in rows:
        java, kind, name, value = row.split(' ', 3)
        if java == 'int[]':
            items = [s.strip() for s in value.strip('{} ').split(',') if s.strip()]
            value = '{ ' + ', '.join(hex(new_id('attr', attrs[s])) if s in attrs else s for s in items) + ' }'
        elif kind != 'styleable':
            value = hex(new_id(kind, name))
        kinds.setdefault(kind, []).append(f'    public static {java} {name} = {value};')
    folder = os.path.join(sources, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w') as out:
        out.write(f'package {package};\n\npublic final class R {{\n')
        for kind, fields in kinds.items():
            out.write(f'  public static final class {kind} {{\n' + '\n'.join(fields) + '\n  }\n')
        out.write('}\n')
