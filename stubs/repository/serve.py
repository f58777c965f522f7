#!/usr/bin/env python3
"""Stand-in for BoneUp's pack repository, the web server at R.string.app_repositoryUrl
(http://localhost:8765/). It zips each folder of packs/ into <folder>.lp beside index.xml, then serves
this folder over HTTP with Python's own http.server. Usage: serve.py [port]"""
import functools
import http.server
import os
import sys
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))


def build_packs():
    packs = os.path.join(HERE, 'packs')
    for name in sorted(os.listdir(packs)):
        with zipfile.ZipFile(os.path.join(HERE, name + '.lp'), 'w', zipfile.ZIP_DEFLATED) as pack:
            for entry in sorted(os.listdir(os.path.join(packs, name))):
                with open(os.path.join(packs, name, entry), 'rb') as f:
                    # a fixed timestamp keeps each pack's size the one index.xml gives
                    pack.writestr(zipfile.ZipInfo(entry, (2026, 11, 1, 10, 0, 0)), f.read(), zipfile.ZIP_DEFLATED)


if __name__ == '__main__':
    build_packs()
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=HERE)
    http.server.ThreadingHTTPServer(('localhost', port), handler).serve_forever()
