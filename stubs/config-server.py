#!/usr/bin/env python3
# Stand-in for the app's remote config and web-banner server (R.string.lveriteChaldee): not the real service.
# Answers POST /<package>.json with stubs/server/<package>.json and GET /a/<package>.banner.html with
# stubs/server/<package>.banner.html, and GET /audio/<n>.mp3 with a placeholder recording (about a second of
# silence that it makes itself); anything else is 404. Python 3 standard library only.
# Usage: python3 stubs/config-server.py [port]   (listens on 127.0.0.1, port 8765 by default)
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FILES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "server")

# MPEG-1 Layer III frame header: 32 kbit/s, 48 kHz, mono, no CRC. A frame is 144 * 32000 / 48000 = 96 bytes;
# with side information and main data all zero it decodes to 1152 samples of silence.
SILENT_FRAME = bytes([0xFF, 0xFB, 0x14, 0xC0]) + bytes(92)
SILENCE = SILENT_FRAME * 42


class Handler(BaseHTTPRequestHandler):
    def send(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def answer(self, name, kind):
        path = os.path.join(FILES, name)
        if "/" in name or not os.path.isfile(path):
            self.send_error(404)
            return
        with open(path, "rb") as f:
            self.send(f.read(), kind)

    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length") or 0))
        name = self.path.lstrip("/")
        if name.endswith(".json"):
            self.answer(name, "application/json; charset=utf-8")
        else:
            self.send_error(404)

    def do_GET(self):
        if self.path.startswith("/a/") and self.path.endswith(".banner.html"):
            self.answer(self.path[len("/a/"):], "text/html; charset=utf-8")
        elif self.path.startswith("/audio/") and self.path.endswith(".mp3") and self.path[7:-4].isdigit():
            self.send(SILENCE, "audio/mpeg")
        else:
            self.send_error(404)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
