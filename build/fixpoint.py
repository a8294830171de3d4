#!/usr/bin/env python3
"""Finds the first-commit files that do not compile yet and writes them as the compiler's excludes
in pom.xml (between <!--EXCLUDES--> markers). Run after `mvn -q generate-sources`:
python3 build/fixpoint.py  (javac over all sources, dropping failing files until the rest compiles)."""
import os, re, subprocess, sys

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
subprocess.run('mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=compile',
               shell=True, check=True, stdout=subprocess.DEVNULL)
cp = ':'.join(p for p in open('target/cp.txt').read().strip().split(':') if not p.endswith('.aar')) + ':target/classes'
find = lambda d: subprocess.run(['find', d, '-name', '*.java'], capture_output=True, text=True).stdout.split()
gen = find('target/generated-sources/r')
excluded = set()
while True:
    files = sorted(find('src/main/java') + (find('stubs/java') if os.path.isdir('stubs/java') else []))
    current = [f for f in files if f not in excluded]
    open('target/sources.txt', 'w').write('\n'.join(current + gen))
    os.makedirs('target/fixpoint', exist_ok=True)
    r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-proc:none', '--release', '17', '-cp', cp,
                        '-d', 'target/fixpoint', '@target/sources.txt'], capture_output=True, text=True)
    bad = set(re.findall(r'^((?:src/main/java|stubs/java)/[^:]+\.java):\d+: error', r.stderr, re.M))
    print(len(current), 'files,', len(bad), 'failing', file=sys.stderr)
    if not bad and r.returncode != 0:
        sys.exit('javac failed: ' + r.stderr[-2000:])
    if not bad:
        break
    excluded |= bad
rel = sorted(re.sub(r'^(src/main/java|stubs/java)/', '', f) for f in excluded)
pom = open('pom.xml').read()
body = ''.join('                        <exclude>%s</exclude>\n' % f for f in rel)
pom = re.sub(r'(<!--EXCLUDES-->\n).*?[ \t]*(<!--/EXCLUDES-->)', lambda m: m.group(1) + body + '                        ' + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print(len(files) - len(excluded), 'compile,', len(excluded), 'left out')
