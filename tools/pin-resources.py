#!/usr/bin/env python3
"""Keeps res/ on the numbers of the checked-in R.java (aapt 1 would number them afresh).

Writes target/generated-res/values/ids.xml (every id that a layout gives with @+id and R.java
holds) and target/generated-res/values/public.xml (a pin for every resource that res/ defines and
R.java holds), which tools/android-resources.sh hands to aapt as one more resource folder.
The build runs it from the project's root before aapt: python3 tools/pin-resources.py
"""
import os, re, xml.etree.ElementTree as ET

RES = "src/main/res"
R_JAVA = "src/main/java/za/co/minevel/cas/R.java"
OUT = "target/generated-res/values"


def r_java():
    ids, kind = {}, None
    for line in open(R_JAVA):
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.search(r"static int (\w+) = (\d+);", line)
        if m:
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def defined():
    found, layout_ids = set(), set()
    for folder in sorted(os.listdir(RES)):
        kind = folder.split("-")[0]
        for name in sorted(os.listdir(os.path.join(RES, folder))):
            path = os.path.join(RES, folder, name)
            if kind != "values":
                found.add((kind, name.split(".")[0]))
                if name.endswith(".xml"):
                    layout_ids.update(re.findall(r"@\+id/(\w+)", open(path).read()))
            else:
                for el in ET.parse(path).getroot():
                    kind_of = el.get("type") if el.tag == "item" else el.tag
                    kind_of = {"string-array": "array", "integer-array": "array"}.get(kind_of, kind_of)
                    found.add((kind_of, el.get("name").replace(".", "_")))
    return found, layout_ids


def main():
    ids = r_java()
    found, layout_ids = defined()
    id_names = sorted(n for n in layout_ids if ("id", n) in ids)
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, "ids.xml"), "w") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/pin-resources.py. -->\n<resources>\n')
        f.writelines(f'    <item type="id" name="{n}" />\n' for n in id_names)
        f.write("</resources>\n")
    found |= {("id", n) for n in id_names}
    names = {}
    for folder in os.listdir(RES):
        if folder.startswith("values"):
            for name in os.listdir(os.path.join(RES, folder)):
                for el in ET.parse(os.path.join(RES, folder, name)).getroot():
                    names[el.get("name").replace(".", "_")] = el.get("name")
    with open(os.path.join(OUT, "public.xml"), "w") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/pin-resources.py. -->\n<resources>\n')
        for kind, name in sorted(k for k in found if k in ids):
            f.write(f'    <public type="{kind}" name="{names.get(name, name)}" id="0x{ids[(kind, name)]:08x}" />\n')
        f.write("</resources>\n")


if __name__ == "__main__":
    main()
