#!/usr/bin/env python3
"""Flatten an Android dependency graph the way Gradle would (highest version wins),
reading POMs through Maven, and print <dependency> entries for pom.xml.
Why: androidx/material POMs often declare AAR deps without <type>aar</type>, so
Maven's own transitive resolution asks for non-existent .jar files.
usage: tools/aar-closure.py G:A:V [G:A:V ...]   (env M2=local repo, default ~/.m2/repository;
       env SKIP="G:A ..." leaves out deps that are not served, e.g. BRVAH's databinding-runtime)"""
import functools, os, re, subprocess, sys, xml.etree.ElementTree as ET
M2 = os.environ.get("M2", os.path.expanduser("~/.m2/repository"))
NS = "{http://maven.apache.org/POM/4.0.0}"
SKIP = set(os.environ.get("SKIP", "").split())
EXCL = "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"

@functools.lru_cache(maxsize=None)
def pom(g, a, v):
    p = f"{M2}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"
    if not os.path.exists(p):
        subprocess.run(["mvn", "-B", "-q", f"-Dmaven.repo.local={M2}", "dependency:get",
                        f"-Dartifact={g}:{a}:{v}:pom", "-Dtransitive=false"], check=True,
                       stdout=subprocess.DEVNULL)
    root = ET.parse(p).getroot()
    t = lambda e, n, d=None: (e.findtext(NS + n) or d)
    props = {f"project.{k}": v for k, v in (("version", v), ("groupId", g))}
    props["pom.version"] = v
    pe = root.find(NS + "properties")
    if pe is not None:
        for c in pe: props[c.tag.replace(NS, "")] = (c.text or "").strip()
    sub = lambda s: re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s or "")
    deps = []
    for d in root.findall(f"{NS}dependencies/{NS}dependency"):
        if t(d, "scope", "compile") not in ("compile", "runtime") or t(d, "optional") == "true":
            continue
        if f"{sub(t(d, 'groupId'))}:{sub(t(d, 'artifactId'))}" in SKIP:
            continue
        dv = sub(t(d, "version")).strip()
        m = re.match(r"^[\[(]([^,\])]*)", dv)   # [1.2.3] or [1.0,2.0) -> lower bound
        if m: dv = m.group(1)
        deps.append((sub(t(d, "groupId")), sub(t(d, "artifactId")), dv))
    return t(root, "packaging", "jar"), deps

def vkey(v):
    return [(0, int(x)) if x.isdigit() else (-1, x) for x in re.split(r"[.\-]", v)]

def main(tops):
    sel = {}
    for c in tops:
        g, a, v = c.split(":")[:3]; sel[(g, a)] = v
    while True:
        seen, stack, changed = set(), [tuple(c.split(":")[:2]) for c in tops], False
        info = {}
        while stack:
            ga = stack.pop()
            if ga in seen: continue
            seen.add(ga)
            pk, deps = pom(ga[0], ga[1], sel[ga]); info[ga] = pk
            for g, a, v in deps:
                if (g, a) not in sel or vkey(v) > vkey(sel[(g, a)]):
                    sel[(g, a)] = v; changed = True
                stack.append((g, a))
        if not changed: break
    # dependents before their dependencies (aapt: leftmost -S wins, like AGP's library priority)
    order, done = [], set()
    def visit(ga):
        if ga in done: return
        done.add(ga)
        for g, a, _ in pom(ga[0], ga[1], sel[ga])[1]: visit((g, a))
        order.append(ga)
    for c in tops: visit(tuple(c.split(":")[:2]))
    for (g, a) in reversed(order):
        typ = "<type>aar</type>" if info[(g, a)] == "aar" else ""
        print(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId>"
              f"<version>{sel[(g, a)]}</version>{typ}{EXCL}</dependency>")

if __name__ == "__main__":
    main(sys.argv[1:])
