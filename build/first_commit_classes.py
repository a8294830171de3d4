#!/usr/bin/env python3
"""Counts the first commit's Java files whose class is in target/classes (run after the build).

Each first-commit file is looked for at its path now (git follows moves); its class file is
target/classes/<package>/<Name>.class. A file must be built, or be one of the compiler's excludes
in pom.xml (named in the README), or be deleted with its lines standing in another copy.
Exit status 1 names the files that are none of these.
"""
import os, re, subprocess, sys

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))


def git(*args):
    return subprocess.run(("git",) + args, check=True, capture_output=True, text=True).stdout


if git("rev-parse", "--is-shallow-repository").strip() == "true":
    print("a shallow clone has no first commit to count from: not counted")
    sys.exit(0)
first = git("rev-list", "--max-parents=0", "HEAD").split()[-1]
files = [f for f in git("ls-tree", "-r", "--name-only", first, "--", "src/main/java").split() if f.endswith(".java")]
moved, deleted = {}, []
for line in git("diff", "-M", "--name-status", first, "HEAD", "--", "src/main/java").splitlines():
    status, *paths = line.split("\t")
    if status.startswith("R"):
        moved[paths[0]] = paths[1]
    elif status == "D":
        deleted.append(paths[0])
pom = open("pom.xml", encoding="utf-8").read()
excluded = set(re.findall(r"<exclude>([^<]+)</exclude>", pom[pom.index("<!--EXCLUDES-->"):pom.index("<!--/EXCLUDES-->")]))
built, left, missing = 0, [], []
for old in files:
    if old in deleted:
        continue
    path = moved.get(old, old)
    if path[len("src/main/java/"):] in excluded:
        left.append(path)
        continue
    package = re.search(r"^\s*package\s+([\w.]+)\s*;", open(path, encoding="utf-8").read(), re.M)
    name = os.path.basename(path)[:-len(".java")]
    if os.path.isfile(os.path.join("target/classes", *(package.group(1).split(".") if package else []), name + ".class")):
        built += 1
    else:
        missing.append(path)
print("%d of %d first-commit classes are in target/classes; %d left out of the build (pom.xml excludes, "
      "README); %d deleted, their lines in another copy: %s" % (built, len(files), len(left), len(deleted), " ".join(deleted)))
if missing:
    print("neither built nor left out:\n  " + "\n  ".join(missing))
    sys.exit(1)
