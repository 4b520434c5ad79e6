#!/usr/bin/env python3
"""Stand-in for the update server that VersionCheckerImpl and
FirmwareDownloaderImpl talk to (sbgc.service.upgrade).

Serves, from this script's own folder:
  GET /version.xml      -> version.xml (text/xml)
  GET any path ending in ".hex" -> firmware.hex
  anything else         -> 404

Python 3 standard library only.  Usage:
  python3 updates.py [--port 80] [--bind 127.0.0.1]
"""
import argparse
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
VERSION_FILE = os.path.join(HERE, "version.xml")
FIRMWARE_FILE = os.path.join(HERE, "firmware.hex")


class Handler(BaseHTTPRequestHandler):
    server_version = "UpdatesStub/1.0"

    def _pick(self):
        path = self.path.split("?", 1)[0]
        if path == "/version.xml":
            return VERSION_FILE, "text/xml"
        if path.endswith(".hex"):
            return FIRMWARE_FILE, "application/octet-stream"
        return None, None

    def _answer(self, with_body):
        filename, ctype = self._pick()
        if filename is None:
            body = b"Not found\n"
            self.send_response(404)
            self.send_header("Content-Type", "text/plain")
        else:
            try:
                with open(filename, "rb") as f:
                    body = f.read()
            except OSError as e:
                self.send_error(500, "cannot read %s: %s" % (os.path.basename(filename), e))
                return
            self.send_response(200)
            self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Connection", "close")
        self.end_headers()
        if with_body:
            self.wfile.write(body)

    def do_GET(self):
        self._answer(True)

    def do_HEAD(self):
        self._answer(False)

    def log_message(self, fmt, *args):
        # one line per request (send_response calls log_request)
        sys.stderr.write("%s - %s\n" % (self.address_string(), fmt % args))
        sys.stderr.flush()


def main():
    ap = argparse.ArgumentParser(description="Stand-in update server")
    ap.add_argument("--port", type=int, default=80, help="port to listen on (default 80)")
    ap.add_argument("--bind", default="127.0.0.1", help="address to bind (default 127.0.0.1)")
    args = ap.parse_args()
    httpd = HTTPServer((args.bind, args.port), Handler)
    sys.stderr.write("serving on %s:%d from %s\n" % (args.bind, args.port, HERE))
    sys.stderr.flush()
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()


if __name__ == "__main__":
    main()
