#!/usr/bin/env python3
# Stand-in for the app's backend (not the real one, which is not in the repository): a small
# HTTPS server speaking the protocol the app's code uses (read off
# ru/elnoro/http_request/HttpRequest.kt and its callers). State lives in memory and starts from a
# JSON seed file: argv[1], else $BACKEND_SEED, else seed.json beside this file. Serves 127.0.0.1:443 for every
# host name with the certificate made by scripts/backend.sh (.backend/cert.pem, .backend/key.pem).
import hashlib, html, io, json, os, secrets, ssl, struct, sys, threading, time, zipfile, zlib
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote

HERE = os.path.dirname(os.path.abspath(__file__))
BACKEND_DIR = os.path.join(HERE, "..", "..", ".backend")
SEED = sys.argv[1] if len(sys.argv) > 1 else os.environ.get("BACKEND_SEED", os.path.join(HERE, "seed.json"))

lock = threading.Lock()
with open(SEED, encoding="utf-8") as f:
    seed = json.load(f)
users = {u["login"]: u for u in seed["users"]}
todos = {t["id"]: (u["login"], t) for u in seed["users"] for t in u["todos"]}
sessions = {}      # PHPSESSID -> login
uploads = {}       # (login, file_hash) -> {"name", "data"}
media = {}         # incoming_name -> bytes
locations = {}     # (todo_content_id, file_name) -> {"latitude", "longitude"}
tokens = {}        # (login, "fcm"/"hms") -> token
next_content_id = [max([c["id"] for _, t in todos.values() for c in t["todo_contents"]] + [0]) + 1]


def png(rgb=(0, 128, 255), size=2):
    # A tiny valid PNG, the placeholder content of seeded uploaded files.
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\x00" + bytes(rgb) * size for _ in range(size))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def incoming_name(content_id, todo_id, file_name):
    # The app takes the folder right above the file as its local subfolder: the todo id.
    return "%d/%d/%s" % (content_id, todo_id, file_name)


for todo_id, (_, todo) in todos.items():
    for c in todo["todo_contents"]:
        for cf in c["content_files"]:
            if cf.get("is_uploaded") and "incoming_name" not in cf:
                cf["incoming_name"] = incoming_name(c["id"], todo_id, cf["name"])
                media[cf["incoming_name"]] = png()
                cf["size"] = len(media[cf["incoming_name"]])

apk = io.BytesIO()
with zipfile.ZipFile(apk, "w") as z:
    z.writestr("placeholder.txt", "Placeholder APK of the stand-in backend, version %s\n" % seed["app_version"])
apk = apk.getvalue()


def now():
    return time.strftime("%d.%m.%Y %H:%M")


def nest(pairs):
    # PHP-style names: a[b][c]=x -> {"a": {"b": {"c": "x"}}}; "[]" appends to a list.
    out = {}
    for name, value in pairs:
        keys = [name.split("[", 1)[0]] + [k.rstrip("]") for k in name.split("[")[1:]]
        node = out
        for i, key in enumerate(keys):
            last = i == len(keys) - 1
            if isinstance(node, list):
                if last:
                    node.append(value)
                    break
                node.append({})
                node = node[-1]
                continue
            if last:
                node[key] = value
            else:
                node = node.setdefault(key, [] if keys[i + 1] == "" else {})
    return out


def multipart(body, content_type):
    # Fields and files of a multipart/form-data body as (name, value) pairs; a file gives
    # (name, (filename, bytes)).
    boundary = content_type.split("boundary=", 1)[1].strip().strip('"').encode()
    pairs = []
    for part in body.split(b"--" + boundary)[1:]:
        if part.startswith(b"--"):
            break
        head, _, value = part[2:].partition(b"\r\n\r\n")
        value = value[:-2] if value.endswith(b"\r\n") else value
        disposition = [l for l in head.decode("utf-8", "replace").split("\r\n") if l.lower().startswith("content-disposition")][0]
        params = dict(p.strip().split("=", 1) for p in disposition.split(";")[1:] if "=" in p)
        name = params["name"].strip('"')
        if "filename" in params:
            pairs.append((name, (params["filename"].strip('"'), value)))
        else:
            pairs.append((name, value.decode("utf-8")))
    return pairs


def todo_json(todo):
    return {k: v for k, v in todo.items() if k not in ("todo_buttons", "picture_buttons", "todo_contents")}


def contents_json(todo):
    out = []
    for c in todo["todo_contents"]:
        c = dict(c, content_files=[dict(cf) for cf in c["content_files"]])
        for cf in c["content_files"]:
            if (c["id"], cf["name"]) in locations:
                cf["file_location"] = locations[(c["id"], cf["name"])]
        out.append(c)
    return out


def user_todo(login, todo_id):
    owner, todo = todos.get(int(todo_id), (None, None))
    if owner != login:
        raise Fail(-1, "Unknown todo")
    return todo


def user_content(login, content_id):
    for owner, todo in todos.values():
        for c in todo["todo_contents"]:
            if c["id"] == int(content_id) and owner == login:
                return todo, c
    raise Fail(-1, "Unknown todo content")


class Fail(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def add_content(todo, message, background_color, files):
    item = {"id": next_content_id[0], "is_from_admin": False, "title": "", "message": message,
            "posted_at": now(), "background_color": background_color, "content_files": files}
    next_content_id[0] += 1
    todo["todo_contents"].append(item)
    return item


def upload_entry(login, file_hash, name):
    return uploads.setdefault((login, file_hash), {"name": name, "data": bytearray(), "names": {name}})


def handle(kind, p, login):
    # p: the kind's fields; login: the session's user or None. Returns the answer's extra fields.
    if kind == "log_in":
        user = users.get(p["user_login"])
        if user is None:
            raise Fail(-20, "Unknown login")
        if user["password"] != p["user_password"]:
            raise Fail(-21, "Wrong password")
        return {"fio": user["fio"]}
    if kind == "validate_session":
        valid = login is not None and login == p["user_login"]
        return {"session_valid": valid, "fio": users[login]["fio"] if valid else ""}
    if kind == "get_app_version":
        return {"app_version": seed["app_version"], "apk_name": seed["apk_name"]}
    if kind == "log_out":
        return {}
    if login is None:
        raise Fail(-40, "Not authorised")
    if kind in ("set_fcm_token", "set_hms_token"):
        tokens[(login, kind[4:7])] = p[kind[4:]]
        return {}
    if kind == "get_user_todos":
        return {"user_todos": [todo_json(t) for owner, t in todos.values() if owner == login]}
    if kind == "get_todo_contents":
        todo = user_todo(login, p["todo_id"])
        todo["new_messages_count"] = 0
        return {"todo_contents": contents_json(todo),
                "todo_buttons": {str(b["id"]): b["caption"] for b in todo["todo_buttons"]},
                "picture_buttons": todo["picture_buttons"]}
    if kind == "set_todo_status":
        todo = user_todo(login, p["todo_id"])
        button = [b for b in todo["todo_buttons"] if b["id"] == int(p["button_id"])]
        if not button:
            return {"update_state": {"successful": False, "state_message": {"text": "Unknown button", "posted_at": now()}}}
        button = button[0]
        todo["status"] = button["status"]
        item = add_content(todo, button["message"], button.get("background_color", ""), [])
        return {"update_state": {"successful": True, "state_message": {"text": item["message"], "posted_at": item["posted_at"],
                                                                        "background_color": item["background_color"]}}}
    if kind == "add_todo_content":
        todo = user_todo(login, p["todo_id"])
        tc = p.get("todo_content") or {}
        files = tc.get("attached_files") or {}
        files = files.values() if isinstance(files, dict) else files
        item = add_content(todo, html.escape(tc["message"]).replace("\n", "<br>") if "message" in tc else None, "",
                           [{"name": f["file_name"], "is_uploaded": False, "button_id": int(f["button_id"])} for f in files])
        return {"new_todo_content": {"id": item["id"], "posted_at": item["posted_at"]}}
    if kind == "get_uploads_max_size":
        return {"uploads_max_size": seed["uploads_max_size"]}
    if kind == "get_user_file_state":
        uploaded = any(cf["name"] == p["file_name"] and cf.get("is_uploaded") and cf.get("size") == int(p["file_size"])
                       for owner, t in todos.values() if owner == login for c in t["todo_contents"] for cf in c["content_files"])
        return {"is_uploaded": uploaded, "file_name": p["file_name"]}
    if kind == "verify_upload":
        upload = upload_entry(login, p["file_hash"], p["file_name"])
        # The same content may come again under another name: add_user_file_2 then names it so.
        upload["names"].add(p["file_name"])
        return {"upload_info": {"bytes_uploaded": len(upload["data"]), "file_name": upload["name"]}}
    if kind == "upload":
        file_name, chunk = p["file_chunk"]
        upload = upload_entry(login, p["file_hash"], file_name)
        if hashlib.md5(upload["data"]).hexdigest() != p["file_hash"]:
            if hashlib.md5(chunk).hexdigest() != p["chunk_hash"]:
                raise Fail(-1, "Chunk hash mismatch")
            upload["data"] += chunk
        done = hashlib.md5(upload["data"]).hexdigest() == p["file_hash"]
        return {"upload_info": {"status": "completed" if done else "uploading", "bytes_uploaded": len(upload["data"]), "file_name": upload["name"]}}
    if kind == "add_user_file_2":
        found = [u for (owner, h), u in uploads.items() if owner == login and p["file_name"] in u["names"]
                 and len(u["data"]) == int(p["file_size"]) and hashlib.md5(u["data"]).hexdigest() == h]
        if not found:
            raise Fail(-1, "File not uploaded")
        todo, content = user_content(login, p["todo_content_id"])
        if todo["id"] != int(p["todo_id"]):
            raise Fail(-1, "Unknown todo content")
        cf = [f for f in content["content_files"] if f["name"] == p["file_name"]]
        if not cf:
            cf = [{"name": p["file_name"]}]
            content["content_files"].append(cf[0])
        name = incoming_name(content["id"], todo["id"], p["file_name"])
        media[name] = bytes(found[-1]["data"])
        cf[0].update(is_uploaded=True, incoming_name=name, size=len(media[name]))
        return {}
    if kind == "set_file_location":
        user_content(login, p["todo_content_id"])
        loc = p["file_location"]
        locations[(int(p["todo_content_id"]), p["file_name"])] = {"latitude": float(loc["latitude"]), "longitude": float(loc["longitude"])}
        return {}
    raise Fail(-1, "Unknown request")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body, content_type, cookie=None):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        if cookie:
            self.send_header("Set-Cookie", "PHPSESSID=%s; Path=/" % cookie)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = unquote(self.path.split("?", 1)[0])
        if path == "/android/repository/" + seed["apk_name"]:
            return self.send(200, apk, "application/vnd.android.package-archive")
        with lock:
            data = media.get(path.lstrip("/"))
        if data is None:
            return self.send(404, b"Not found", "text/plain")
        self.send(200, data, "application/octet-stream")

    def do_POST(self):
        if self.path.split("?", 1)[0] != "/android/index.php":
            return self.send(404, b"Not found", "text/plain")
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        content_type = self.headers.get("Content-Type", "")
        cookie = SimpleCookie(self.headers.get("Cookie", ""))
        sid = cookie["PHPSESSID"].value if "PHPSESSID" in cookie else None
        new_sid, kind, p = None, "", {}
        with lock:
            login = sessions.get(sid)
            try:
                if content_type.startswith("multipart/form-data"):
                    form = nest(multipart(body, content_type))
                    kind, p = "upload", dict(form["upload"], file_chunk=form["file_chunk"])
                else:
                    form = nest(parse_qsl(body.decode("utf-8"), keep_blank_values=True))
                    kind = next(iter(form), "")
                    p = form[kind] if isinstance(form.get(kind), dict) else {}
                if kind == "log_in":
                    new_sid = secrets.token_hex(16)
                answer = {"status": 0, "message": ""}
                answer.update(handle(kind, p, login))
                if kind == "log_in":
                    sessions[new_sid] = p["user_login"]
                if kind == "log_out":
                    sessions.pop(sid, None)
            except Fail as e:
                answer = {"status": e.status, "message": str(e)}
            except Exception as e:
                answer = {"status": -1, "message": "Bad request: %r" % e}
            if kind == "log_in" and "fio" not in answer:
                answer["fio"] = ""
        print("%s %s user=%s status=%s" % (time.strftime("%H:%M:%S"), kind, login or p.get("user_login"), answer["status"]), flush=True)
        self.send(200, json.dumps(answer).encode(), "application/json; charset=utf-8", new_sid)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer.handle_error = lambda self, request, address: print("connection error: %r" % sys.exc_info()[1], flush=True)
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(BACKEND_DIR, "cert.pem"), os.path.join(BACKEND_DIR, "key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print("stand-in backend on https://127.0.0.1:443, seed %s" % SEED, flush=True)
    server.serve_forever()
