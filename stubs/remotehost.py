#!/usr/bin/env python3
"""Stand-in for the remote web host that the client talks to (login page, files, photo upload, module
updates) and for its socket server that sends commands to the client. It is not the real host: it
serves the files of one folder and computes every answer from its input.

    python3 stubs/remotehost.py FOLDER [--http-port 8080] [--socket-port 9900]

HTTP: GET /index.jsp a small login page; GET / a short answer; GET of another path that file of FOLDER;
POST /lndx/lndxuploadphoto.do keeps the photo under FOLDER/uploads; any path ending in /update is the
update service, for the module zips FOLDER/update/<module>.zip (their version from update.xml).
Socket: each line typed on standard input, "cmd data", goes to the connected clients as a request;
their replies and errors are printed.
"""
import argparse
import email.parser
import email.policy
import json
import os
import re
import socketserver
import sys
import threading
import urllib.parse
import uuid
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

END, LINE, HEARTBEAT, BATCHLEN = "$ED$", "$LN$", "T_HEATBEAT", 1024
LOGIN_PAGE = """<html><head><title>登录 - 远程服务器</title></head><body>
<h2>远程服务器登录页</h2><p>公司编码：{comp}</p>
<p>PrineroFrame:
<a href="javascript:PrineroFrame.afterlogin('alice','secret','3')">afterlogin(alice, 3)</a> |
<a href="javascript:PrineroFrame.afterlogin('bob','x','2')">afterlogin(bob, 2)</a> |
<a href="javascript:PrineroFrame.afterlogin('bob','x','1')">afterlogin(bob, 1)</a> |
<a href="javascript:PrineroFrame.getusers()">getusers()</a> |
<a href="javascript:PrineroFrame.download('http://{host}/{file}')">download({file})</a> |
<a href="javascript:PrineroFrame.aftermain()">aftermain()</a> |
<a href="javascript:PrineroFrame.exit()">exit()</a></p>
</body></html>"""


def module_versions(folder):
    """{module: (version, zip path)} for the module zips that the folder holds."""
    found = {}
    updir = os.path.join(folder, "update")
    for name in sorted(os.listdir(updir)) if os.path.isdir(updir) else []:
        if name.endswith(".zip"):
            path = os.path.join(updir, name)
            with zipfile.ZipFile(path) as z:
                version = re.search(rb'version="(\d+)"', z.read("update.xml")).group(1).decode()
            found[name[:-4]] = (int(version), path)
    return found


class Http(BaseHTTPRequestHandler):
    folder = "."

    def answer(self, body, ctype="text/plain; charset=utf-8", code=200, headers=()):
        body = body.encode("utf-8") if isinstance(body, str) else body
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = urllib.parse.parse_qs(url.query)
        path = urllib.parse.unquote(url.path)
        if path.endswith("/update"):
            return self.update(query)
        if path == "/index.jsp":
            files = sorted(f for f in os.listdir(self.folder) if os.path.isfile(os.path.join(self.folder, f)))
            page = LOGIN_PAGE.format(comp=query.get("compcode", [""])[0], host=self.headers["Host"],
                                     file=urllib.parse.quote(files[0]) if files else "none")
            return self.answer(page, "text/html; charset=utf-8")
        if path in ("", "/"):
            return self.answer("remote host stand-in")
        file = os.path.realpath(os.path.join(self.folder, path.lstrip("/")))
        if not file.startswith(os.path.realpath(self.folder) + os.sep) or not os.path.isfile(file):
            return self.answer("not found: " + path, code=404)
        with open(file, "rb") as f:
            data = f.read()
        name = urllib.parse.quote(os.path.basename(file))
        self.answer(data, "application/octet-stream", headers=[("Content-Disposition", "attachment; filename=" + name)])

    def update(self, query):
        action = query.get("action", [""])[0]
        held = module_versions(self.folder)
        if action == "loadversion":
            names = bytes.fromhex(query.get("pstr", [""])[0]).decode().split(",")
            return self.answer(",".join("%s=%d|%d" % (n, held[n][0], os.path.getsize(held[n][1]))
                                        for n in names if n in held))
        if action == "zipdownload2":
            key, start = query["key"][0], int(query.get("startpos", ["0"])[0])
            if key not in held:
                return self.answer("no module " + key, code=404)
            with open(held[key][1], "rb") as f:
                f.seek(start)
                return self.answer(f.read(), "application/zip")
        if action == "check":
            newer = []
            for item in query.get("updatekey", []):
                key, _, ver = item.partition(":")
                if key in held and held[key][0] > int(ver or 0):
                    newer.append('<update key="%s" version="%d"/>' % (key, held[key][0]))
            return self.answer("<result>%s</result>" % "".join(newer), "text/xml; charset=utf-8")
        self.answer("unknown action " + action, code=400)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if urllib.parse.urlsplit(self.path).path != "/lndx/lndxuploadphoto.do":
            return self.answer("not found", code=404)
        head = ("Content-Type: %s\r\n\r\n" % self.headers["Content-Type"]).encode()
        msg = email.parser.BytesParser(policy=email.policy.default).parsebytes(head + body)
        fields, photo = {}, None
        for part in msg.iter_parts():
            name = part.get_param("name", header="content-disposition")
            if name == "photo":
                photo = part.get_payload(decode=True)
            else:
                fields[name] = part.get_content().strip()
        file_id = fields.get("fileId", "")
        if photo is None or not re.fullmatch(r"[\w-]+", file_id):
            return self.answer(json.dumps({"success": False, "error": "photo and fileId are needed"}))
        os.makedirs(os.path.join(self.folder, "uploads"), exist_ok=True)
        kept = os.path.join("uploads", file_id + ".jpeg")
        with open(os.path.join(self.folder, kept), "wb") as f:
            f.write(photo)
        print("upload: kept %s (%d bytes) for %s" % (kept, len(photo), fields.get("compCode")), flush=True)
        self.answer(json.dumps({"success": True, "compCode": fields.get("compCode"), "fileId": file_id,
                                "file": kept, "size": len(photo)}))


clients = {}
sending = threading.Lock()


def send(wfile, obj):
    data = json.dumps(obj, ensure_ascii=False).replace("\n", LINE) + END
    with sending:
        for i in range(0, len(data), BATCHLEN):
            wfile.write((data[i:i + BATCHLEN] + "\n").encode("utf-8"))
        wfile.flush()


class Commands(socketserver.StreamRequestHandler):
    def handle(self):
        identity = self.rfile.readline().decode("utf-8").strip()
        clients[identity] = self
        print("client connected: " + identity, flush=True)
        text = ""
        for raw in self.rfile:
            line = raw.decode("utf-8").rstrip("\r\n")
            done = END in line
            text += line[:line.rfind(END)] if done else line
            if not done:
                continue
            msg, text = json.loads(text.replace(LINE, "\n")), ""
            if "req" in msg:
                send(self.wfile, {"resp": msg["req"], "data": "1" if msg.get("cmd") == HEARTBEAT else None,
                                  "error": None if msg.get("cmd") == HEARTBEAT else "unknown command"})
            elif msg.get("error"):
                print("%s error: %s" % (identity, msg["error"]), flush=True)
            else:
                print("%s reply: %s" % (identity, msg.get("data")), flush=True)
        clients.pop(identity, None)
        print("client gone: " + identity, flush=True)


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("folder")
    ap.add_argument("--http-port", type=int, default=8080)
    ap.add_argument("--socket-port", type=int, default=9900)
    args = ap.parse_args()
    Http.folder = args.folder
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    commands = socketserver.ThreadingTCPServer(("localhost", args.socket_port), Commands)
    threading.Thread(target=commands.serve_forever, daemon=True).start()
    http = ThreadingHTTPServer(("localhost", args.http_port), Http)
    threading.Thread(target=http.serve_forever, daemon=True).start()
    print("remote host stand-in: http on %d, commands on %d" % (args.http_port, args.socket_port), flush=True)
    for line in sys.stdin:
        cmd, _, data = line.strip().partition(" ")
        if cmd:
            for handler in list(clients.values()):
                send(handler.wfile, {"req": str(uuid.uuid4()), "cmd": cmd, "data": data})
    threading.Event().wait()


if __name__ == "__main__":
    main()
