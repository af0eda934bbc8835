"""Stand-in for the module download server's content (SdkDownloadUrls.downloadUrls).

Makes, from the text files in this folder, the folder a plain HTTP server serves:
  <out>/repository.zip   one entry "repository": repository.json with each module's sizes
  <out>/<name#version#intVersion>.zip   the files of each module folder here
Serve it with: python3 -m http.server PORT --bind 127.0.0.1 --directory <out>
and point every SdkDownloadUrls.downloadUrls entry at http://127.0.0.1:PORT/.
"""
import json
import os
import sys
import zipfile

here = os.path.dirname(os.path.abspath(__file__))
out = sys.argv[1]
os.makedirs(out, exist_ok=True)

with open(os.path.join(here, "repository.json")) as f:
    repository = json.load(f)

for module in repository["modules"]:
    instance = module["INSTANCE"]
    mid = instance["id"]
    path = "%s#%s#%s" % (mid["name"], mid["version"], mid["intVersion"])
    src = os.path.join(here, path)
    archive = os.path.join(out, path + ".zip")
    unpacked = 0
    with zipfile.ZipFile(archive, "w", zipfile.ZIP_DEFLATED) as z:
        for folder, dirs, files in sorted(os.walk(src)):
            dirs.sort()
            for name in sorted(files):
                full = os.path.join(folder, name)
                z.write(full, os.path.relpath(full, src))
                unpacked += os.path.getsize(full)
    instance["packedSize"] = os.path.getsize(archive)
    instance["unpackedSize"] = unpacked

with zipfile.ZipFile(os.path.join(out, "repository.zip"), "w", zipfile.ZIP_DEFLATED) as z:
    z.writestr("repository", json.dumps(repository, indent=1))
