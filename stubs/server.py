#!/usr/bin/env python3
"""Stands in for the server the plug-in talks to (DESIGN.md section 3). In memory, 127.0.0.1 only.

Run: python3 stubs/server.py --port 8765 --users alice:pw1,bob:pw2 --clients DIR \
         --plugin-version 1.2.0 --server-version 1.0.0
"""
import argparse, email.parser, hashlib, json, os, re, secrets, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ap = argparse.ArgumentParser()
ap.add_argument("--port", type=int, default=8765)
ap.add_argument("--users", default="")
ap.add_argument("--clients", default="")
ap.add_argument("--plugin-version")
ap.add_argument("--server-version")
A = ap.parse_args()
USERS = dict(u.split(":", 1) for u in A.users.split(",") if ":" in u)
NS = {i + 1: u for i, u in enumerate(USERS)}
sessions, runners, runs, files, figures = {}, {}, {}, {}, {}
MODES = ("read", "ask", "allowlist", "auto")
STALE = 15  # seconds a runner may go without polling before its entry is dropped
FILE_RE = re.compile(r"(\S+) (?:(\d+)(?:-\d+)?번째 줄|파일에 대해)")


def sha(b):
    return hashlib.sha256(b).hexdigest()


def clients():
    d = A.clients
    out = []
    for f in sorted(os.listdir(d)) if d and os.path.isdir(d) else []:
        p = os.path.join(d, f)
        if not os.path.isfile(p):
            continue
        with open(p, "rb") as fh:
            b = fh.read()
        c = {"file": f, "sha256": sha(b), "size": len(b)}
        m = re.fullmatch(r"edge-([a-z0-9]+)-([a-z0-9_]+)(\.exe)?", f)
        if m:
            c.update(os=m[1], arch=m[2], kind="runner")
        elif f == "edge-eclipse.zip":
            c["kind"] = "plugin"
        out.append((c, b))
    return out


class H(BaseHTTPRequestHandler):
    def send(self, code, obj=None, body=None, ctype="application/json", cookie=None):
        if body is None:
            body = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        if cookie:
            self.send_header("Set-Cookie", f"edge_session={cookie}; Path=/; HttpOnly")
        self.end_headers()
        self.wfile.write(body)

    def err(self, code, text):
        self.send(code, {"error": text})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def route(self, method):
        u = urlsplit(self.path)
        self.q, p = parse_qs(u.query), u.path
        n = int(self.headers.get("Content-Length") or 0)
        self.raw = self.rfile.read(n) if n else b""
        ck = re.search(r"(?:^|;\s*)edge_session=([^;\s]+)", self.headers.get("Cookie", ""))
        self.token = ck and ck[1]
        self.s = sessions.get(self.token)
        for m, pat, fn, auth in ROUTES:
            g = re.fullmatch(pat, p)
            if m == method and g:
                if auth and not self.s:
                    return self.err(401, "로그인이 필요합니다")
                if self.raw and "json" in self.headers.get("Content-Type", ""):
                    try:
                        self.body = json.loads(self.raw)
                        assert isinstance(self.body, dict)
                    except Exception:
                        return self.err(400, "요청 본문을 읽을 수 없습니다")
                else:
                    self.body = {}
                return fn(self, *g.groups())
        self.err(404, "찾을 수 없습니다")

    def login(self):
        lid, pw, dev = self.body.get("login_id"), self.body.get("password"), self.body.get("device")
        if not lid or not pw:
            return self.err(400, "아이디와 비밀번호를 입력하십시오")
        if USERS.get(lid) != pw:
            return self.err(401, "아이디 또는 비밀번호가 맞지 않습니다")
        label = None
        if isinstance(dev, dict) and all(isinstance(dev.get(k), str) for k in ("public_key", "nonce", "signature")):
            if dev["signature"] == sha((dev["public_key"] + dev["nonce"] + lid).encode()):
                label = dev.get("label") or ""
        t = secrets.token_urlsafe(24)
        sessions[t] = {"user": lid, "device": label}
        self.send(200, {"user": lid, "device": label}, cookie=t)

    def logout(self):
        sessions.pop(self.token, None)
        self.send(200, {})

    def me(self):
        self.send(200, self.s)

    def runner_session(self):
        t = secrets.token_urlsafe(24)
        sessions[t] = dict(self.s)
        self.send(200, {"cookie": "edge_session=" + t, "user": self.s["user"]})

    def client_list(self):
        self.send(200, {"clients": [c for c, _ in clients()]})

    def client_latest(self):
        f = (self.q.get("file") or [""])[0]
        rel = None
        for c, _ in clients():
            if c["file"] == f and A.plugin_version:
                rel = {"version": A.plugin_version, "file": f, "sha256": c["sha256"], "size": c["size"]}
        self.send(200, {"release": rel})

    def client_file(self, name):
        for c, b in clients():
            if c["file"] == name:
                return self.send(200, body=b, ctype="application/octet-stream")
        self.err(404, "파일이 없습니다")

    def mine(self):
        now = time.time()
        for k in [k for k, r in runners.items() if now - r["seen"] > STALE]:
            del runners[k]
        return {k: r for k, r in runners.items() if r["user"] == self.s["user"]}

    def runner_add(self):
        b = self.body
        if not b.get("folder") or b.get("mode") not in MODES:
            return self.err(400, "폴더와 실행 모드를 확인하십시오")
        rid = "r" + secrets.token_hex(6)
        runners[rid] = {"user": self.s["user"], "token": self.token, "seen": time.time(),
                        "mode": b["mode"], "folder": b["folder"], "host": b.get("host", ""),
                        "version": b.get("version")}
        self.send(200, {"id": rid, "server_version": A.server_version})

    def runner_list(self):
        out = []
        for k, r in self.mine().items():
            if r["token"] == self.token:
                r["seen"] = time.time()
            out.append({"id": k, "mode": r["mode"], "folder": r["folder"], "host": r["host"]})
        self.send(200, {"runners": out})

    def runner_mode(self, rid):
        r = self.mine().get(rid)
        if not r:
            return self.err(404, "러너를 찾을 수 없습니다")
        if self.body.get("mode") not in MODES:
            return self.err(400, "알 수 없는 실행 모드입니다")
        r["mode"] = self.body["mode"]
        self.send(200, {"id": rid, "mode": r["mode"]})

    def namespaces(self):
        self.send(200, {"namespaces": [{"id": i, "name": u} for i, u in NS.items() if u == self.s["user"]]})

    def run_add(self, ns):
        prompt = self.body.get("prompt")
        if NS.get(int(ns)) != self.s["user"]:
            return self.err(404, "공간을 찾을 수 없습니다")
        if not isinstance(prompt, str) or not prompt.strip():
            return self.err(400, "요청 내용을 입력하십시오")
        rid, fid = len(runs) + 1, len(files) + 1
        files[fid] = (int(ns), f"run-{rid}.txt", prompt.encode())
        runs[rid] = {"user": self.s["user"], "ns": int(ns), "prompt": prompt, "file": fid,
                     "runner": self.body.get("runner")}
        self.send(200, {"id": rid})

    def run_stream(self, rid):
        r = runs.get(int(rid))
        if not r or r["user"] != self.s["user"]:
            return self.err(404, "실행을 찾을 수 없습니다")
        ev = [("message", {"text": f'받은 요청: "{r["prompt"].strip().splitlines()[0]}"'})]
        for m in FILE_RE.finditer(r["prompt"]):
            ev.append(("file", {"path": m[1], "line": int(m[2] or 1)}))
        ev.append(("output", {"path": f"/api/namespaces/{r['ns']}/files/{r['file']}",
                              "name": files[r["file"]][1]}))
        ev.append(("done", {}))
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        for name, data in ev:
            self.wfile.write(f"event: {name}\ndata: {json.dumps(data, ensure_ascii=False)}\n\n".encode())
            self.wfile.flush()
        self.close_connection = True

    def ns_file(self, ns, fid):
        f = files.get(int(fid))
        if not f or f[0] != int(ns) or NS.get(f[0]) != self.s["user"]:
            return self.err(404, "파일이 없습니다")
        self.send(200, body=f[2], ctype="text/plain; charset=utf-8")

    def upload(self):
        head = f"Content-Type: {self.headers.get('Content-Type', '')}\r\n\r\n".encode()
        msg = email.parser.BytesParser().parsebytes(head + self.raw)
        for part in msg.get_payload() if msg.is_multipart() else []:
            if part.get_filename():
                fig = len(figures) + 1
                figures[fig] = (self.s["user"], part.get_content_type(), part.get_payload(decode=True))
                return self.send(200, {"id": fig, "figure": fig})
        self.err(400, "올릴 파일이 없습니다")

    def figure(self, fig):
        f = figures.get(int(fig))
        if not f or f[0] != self.s["user"]:
            return self.err(404, "그림을 찾을 수 없습니다")
        self.send(200, body=f[2], ctype=f[1])


ROUTES = [
    ("POST", r"/api/login", H.login, False),
    ("POST", r"/api/logout", H.logout, True),
    ("GET", r"/api/me", H.me, True),
    ("POST", r"/api/me/runner-session", H.runner_session, True),
    ("GET", r"/api/clients", H.client_list, False),
    ("GET", r"/api/clients/latest", H.client_latest, False),
    ("GET", r"/api/clients/([A-Za-z0-9_-][A-Za-z0-9._-]*)", H.client_file, False),
    ("POST", r"/api/runners", H.runner_add, True),
    ("GET", r"/api/runners", H.runner_list, True),
    ("PUT", r"/api/runners/([A-Za-z0-9_-]+)/mode", H.runner_mode, True),
    ("GET", r"/api/namespaces", H.namespaces, True),
    ("POST", r"/api/namespaces/(\d+)/runs", H.run_add, True),
    ("GET", r"/api/runs/(\d+)/stream", H.run_stream, True),
    ("GET", r"/api/namespaces/(\d+)/files/(\d+)", H.ns_file, True),
    ("POST", r"/api/resources/upload", H.upload, True),
    ("GET", r"/api/figures/(\d+)/image", H.figure, True),
]

if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", A.port), H).serve_forever()
