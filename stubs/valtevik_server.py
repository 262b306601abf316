#!/usr/bin/env python3
"""Stand-in for the Valtevik server (the user's self-hosted clip service), which can't be had here.
Serves on 127.0.0.1 only what ValtevikApi calls: log-in, saving a clip, a clip's screenshot.
Tokens, clips and screenshots live in memory: a restart makes the app's stored token stale.
Usage: python3 stubs/valtevik_server.py PORT EMAIL:PASSWORD [EMAIL:PASSWORD ...]"""
import json, re, secrets, sys
from email import message_from_bytes, policy
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

accounts = dict(a.split(":", 1) for a in sys.argv[2:])
tokens, clips = set(), {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        data = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path == "/api/auth/login":
            req = json.loads(data or b"{}")
            if req.get("email") not in accounts or accounts[req["email"]] != req.get("password"):
                return self.answer(401, {"detail": "Email o contraseña incorrectos"})
            token = secrets.token_urlsafe(24)
            tokens.add(token)
            return self.answer(200, {"access_token": token})
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer ") or auth[7:] not in tokens:
            return self.answer(401, {"detail": "Sesión caducada: vuelve a iniciar sesión"})
        if self.path == "/api/clips":
            req = json.loads(data)
            clip = {k: req.get(k) for k in ("url", "title", "notes", "image_url")}
            clip["id"] = str(len(clips) + 1)
            clips[clip["id"]] = clip
            print("clip", json.dumps(clip, ensure_ascii=False), flush=True)
            return self.answer(201, {"id": clip["id"]})
        m = re.fullmatch(r"/api/clips/([^/]+)/screenshot", self.path)
        if not m or m[1] not in clips:
            return self.answer(404, {"detail": "Clip no encontrado"})
        head = f"Content-Type: {self.headers.get('Content-Type')}\r\n\r\n".encode()
        form = message_from_bytes(head + data, policy=policy.HTTP)
        part = next((p for p in form.iter_parts() if p.get_param("name", header="content-disposition") == "file"), None)
        if part is None:
            return self.answer(400, {"detail": "Falta el archivo"})
        clips[m[1]]["screenshot"] = shot = part.get_content()
        print("screenshot", m[1], len(shot), "bytes", part.get_content_type(), flush=True)
        self.answer(201, {"id": m[1]})


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
