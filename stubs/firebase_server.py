#!/usr/bin/env python3
"""Stand-in for the Firebase Auth (identitytoolkit) and Firestore REST servers, on this machine's
loopback, for the calls the app makes: accounts signUp / signInWithPassword / update / delete,
Firestore documents GET / list / PATCH / DELETE / create, :runQuery (fieldFilter EQUAL) and
:commit (update, updateMask, currentDocument, increment transform). Firestore calls need a Bearer
token that signIn or signUp issued, except reading config/pay and creating installs, which the app
does signed out. Data persists in a JSON file.

    python3 stubs/firebase_server.py [--port 9099] [--data stubs/data/db.json]
"""
import argparse, json, os, secrets, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs, unquote

LOCK = threading.Lock()
DB = {"users": {}, "tokens": {}, "docs": {}}
DATA = None


def save():
    os.makedirs(os.path.dirname(DATA) or ".", exist_ok=True)
    with open(DATA + ".tmp", "w") as f:
        json.dump(DB, f)
    os.replace(DATA + ".tmp", DATA)


def now_iso():
    return time.strftime("%Y-%m-%dT%H:%M:%S.000000Z", time.gmtime())


class Fail(Exception):
    def __init__(self, code, message, status):
        super().__init__(message)
        self.code, self.message, self.status = code, message, status


def issue(uid):
    tok = secrets.token_hex(24)
    DB["tokens"][tok] = uid
    return tok


def auth(action, body):
    email = str(body.get("email", "")).strip().lower()
    if action == "signUp":
        if not email or "@" not in email:
            raise Fail(400, "INVALID_EMAIL", "INVALID_ARGUMENT")
        if email in DB["users"]:
            raise Fail(400, "EMAIL_EXISTS", "INVALID_ARGUMENT")
        if len(str(body.get("password", ""))) < 6:
            raise Fail(400, "WEAK_PASSWORD : Password should be at least 6 characters", "INVALID_ARGUMENT")
        uid = secrets.token_hex(14)
        DB["users"][email] = {"localId": uid, "password": body["password"]}
        return {"kind": "identitytoolkit#SignupNewUserResponse", "email": email, "localId": uid,
                "idToken": issue(uid), "refreshToken": secrets.token_hex(16), "expiresIn": "3600"}
    if action == "signInWithPassword":
        u = DB["users"].get(email)
        if u is None or u["password"] != body.get("password"):
            raise Fail(400, "INVALID_LOGIN_CREDENTIALS", "INVALID_ARGUMENT")
        if u.get("disabled"):
            raise Fail(400, "USER_DISABLED", "INVALID_ARGUMENT")
        return {"kind": "identitytoolkit#VerifyPasswordResponse", "email": email, "localId": u["localId"],
                "idToken": issue(u["localId"]), "registered": True, "refreshToken": secrets.token_hex(16),
                "expiresIn": "3600"}
    uid = DB["tokens"].get(body.get("idToken"))
    email = next((e for e, u in DB["users"].items() if u["localId"] == uid), None)
    if email is None:
        raise Fail(400, "INVALID_ID_TOKEN", "INVALID_ARGUMENT")
    if action == "update":
        if "password" in body:
            if len(str(body["password"])) < 6:
                raise Fail(400, "WEAK_PASSWORD : Password should be at least 6 characters", "INVALID_ARGUMENT")
            DB["users"][email]["password"] = body["password"]
        return {"localId": uid, "email": email}
    if action == "delete":
        del DB["users"][email]
        DB["tokens"] = {t: u for t, u in DB["tokens"].items() if u != uid}
        return {"kind": "identitytoolkit#DeleteAccountResponse"}
    raise Fail(404, "Not Found", "NOT_FOUND")


def doc_out(prefix, path, d, mask=None):
    fields = d["fields"] if not mask else {k: v for k, v in d["fields"].items() if k in mask}
    return {"name": prefix + path, "fields": fields, "createTime": d["createTime"], "updateTime": d["updateTime"]}


def write(path, fields, mask=None):
    old = DB["docs"].get(path)
    t = now_iso()
    if mask is None or old is None:
        new = dict(fields) if mask is None else {k: v for k, v in fields.items() if k in mask}
    else:
        new = dict(old["fields"])
        for k in mask:
            if k in fields:
                new[k] = fields[k]
            else:
                new.pop(k, None)
    DB["docs"][path] = {"fields": new, "createTime": old["createTime"] if old else t, "updateTime": t}
    return DB["docs"][path]


def increment(cur, inc):
    if cur and "doubleValue" in cur or "doubleValue" in inc:
        base = float((cur or {}).get("doubleValue", (cur or {}).get("integerValue", 0)))
        return {"doubleValue": base + float(inc.get("doubleValue", inc.get("integerValue", 0)))}
    base = int((cur or {}).get("integerValue", 0))
    return {"integerValue": str(base + int(inc.get("integerValue", 0)))}


def firestore(method, prefix, rest, q, body, uid):
    if rest == ":runQuery":
        sq = body["structuredQuery"]
        coll = sq["from"][0]["collectionId"]
        ff = sq.get("where", {}).get("fieldFilter")
        out = []
        for path, d in sorted(DB["docs"].items()):
            parts = path.split("/")
            if len(parts) != 2 or parts[0] != coll:
                continue
            if ff:
                if ff["op"] != "EQUAL":
                    raise Fail(400, "Unsupported operator " + ff["op"], "INVALID_ARGUMENT")
                if d["fields"].get(ff["field"]["fieldPath"]) != ff["value"]:
                    continue
            out.append({"document": doc_out(prefix, path, d), "readTime": now_iso()})
        out = out[:int(sq.get("limit", len(out)) or len(out))]
        return out or [{"readTime": now_iso()}]
    if rest == ":commit":
        writes = body.get("writes", [])
        for w in writes:   # preconditions first: the batch is all or nothing
            name = w.get("update", {}).get("name") or w.get("transform", {}).get("document", "")
            path = name.split("/documents/", 1)[-1]
            exists = (w.get("currentDocument") or {}).get("exists")
            if exists is False and path in DB["docs"]:
                raise Fail(409, "Document already exists: " + name, "ALREADY_EXISTS")
            if exists is True and path not in DB["docs"]:
                raise Fail(404, "No document to update: " + name, "NOT_FOUND")
        for w in writes:
            if "update" in w:
                path = w["update"]["name"].split("/documents/", 1)[-1]
                mask = w.get("updateMask", {}).get("fieldPaths")
                write(path, w["update"].get("fields", {}), mask)
            else:
                path = w["transform"]["document"].split("/documents/", 1)[-1]
                d = DB["docs"].get(path) or write(path, {})
                for ft in w["transform"].get("fieldTransforms", []):
                    d["fields"][ft["fieldPath"]] = increment(d["fields"].get(ft["fieldPath"]), ft["increment"])
                d["updateTime"] = now_iso()
        return {"writeResults": [{"updateTime": now_iso()} for _ in writes], "commitTime": now_iso()}
    path = unquote(rest.lstrip("/"))
    parts = [p for p in path.split("/") if p]
    if uid is None and not (method == "GET" and path == "config/pay") \
            and not (method == "POST" and parts == ["installs"]):
        raise Fail(401, "Request is missing required authentication credential.", "UNAUTHENTICATED")
    if len(parts) % 2 == 1:   # a collection
        if method == "GET":
            docs = sorted((p, d) for p, d in DB["docs"].items()
                          if p.startswith(path + "/") and "/" not in p[len(path) + 1:])
            start = int(q.get("pageToken", ["0"])[0] or 0)
            size = int(q.get("pageSize", ["300"])[0])
            mask = q.get("mask.fieldPaths")
            page = [doc_out(prefix, p, d, mask) for p, d in docs[start:start + size]]
            res = {"documents": page} if page else {}
            if start + size < len(docs):
                res["nextPageToken"] = str(start + size)
            return res
        if method == "POST":
            doc_id = q.get("documentId", [secrets.token_hex(10)])[0]
            full = path + "/" + doc_id
            if full in DB["docs"]:
                raise Fail(409, "Document already exists: " + prefix + full, "ALREADY_EXISTS")
            return doc_out(prefix, full, write(full, body.get("fields", {})))
        raise Fail(400, "Invalid request", "INVALID_ARGUMENT")
    if method == "GET":
        if path not in DB["docs"]:
            raise Fail(404, "Document \"" + prefix + path + "\" not found.", "NOT_FOUND")
        return doc_out(prefix, path, DB["docs"][path], q.get("mask.fieldPaths"))
    if method == "PATCH":
        return doc_out(prefix, path, write(path, body.get("fields", {}), q.get("updateMask.fieldPaths")))
    if method == "DELETE":
        DB["docs"].pop(path, None)
        return {}
    raise Fail(400, "Invalid request", "INVALID_ARGUMENT")


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def handle_any(self, method):
        u = urlparse(self.path)
        q = parse_qs(u.query)
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            body = json.loads(raw) if raw.strip() else {}
            method = self.headers.get("X-HTTP-Method-Override", method).upper()
            with LOCK:
                if u.path.startswith("/v1/accounts:"):
                    out = auth(u.path.split(":", 1)[1], body)
                elif u.path.startswith("/v1/projects/") and "/documents" in u.path:
                    prefix = u.path[len("/v1/"):u.path.index("/documents")] + "/documents/"
                    rest = u.path[u.path.index("/documents") + len("/documents"):]
                    tok = self.headers.get("Authorization", "")
                    uid = None
                    if tok:
                        uid = DB["tokens"].get(tok[7:] if tok.startswith("Bearer ") else "")
                        if uid is None:
                            raise Fail(401, "Request had invalid authentication credentials.", "UNAUTHENTICATED")
                    if rest.startswith(":") and uid is None:
                        raise Fail(401, "Request is missing required authentication credential.", "UNAUTHENTICATED")
                    out = firestore(method, prefix, rest, q, body, uid)
                else:
                    raise Fail(404, "Not Found", "NOT_FOUND")
                if method != "GET":
                    save()
            code = 200
        except Fail as f:
            out, code = {"error": {"code": f.code, "message": f.message, "status": f.status}}, f.code
        except (ValueError, KeyError, TypeError) as e:
            out, code = {"error": {"code": 400, "message": "Invalid JSON payload: " + str(e), "status": "INVALID_ARGUMENT"}}, 400
        data = json.dumps(out).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self): self.handle_any("GET")
    def do_POST(self): self.handle_any("POST")
    def do_PATCH(self): self.handle_any("PATCH")
    def do_DELETE(self): self.handle_any("DELETE")


def main():
    global DATA, DB
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=9099)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "db.json"))
    a = ap.parse_args()
    DATA = a.data
    if os.path.exists(DATA):
        with open(DATA) as f:
            DB = json.load(f)
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("firebase stand-in on http://127.0.0.1:%d, data in %s" % (a.port, DATA), flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
