# Stands in for the app's sync server and blob store, written for this project: one small HTTP
# server on 127.0.0.1 that keeps what the app posts (per account) and hands it back in the shapes
# of the DTOs in com/dravavik/logbook/net/DTOs, plus a blob store for tracking files and images.
#
# Run:   python3 stubs/syncserver/syncserver.py --port 8765 [--data DIR] [options]
# Options:
#   --port N             TCP port (default 8765; 0 picks a free one)
#   --data DIR           keep the state in DIR (state.json, blobs/) and load it again at start
#   --user EMAIL:PW      create this account at start (may be repeated)
#   --no-signup          reject unknown e-mails with 401 (default: the first request with an
#                        unknown e-mail and a non-empty password creates the account, because the
#                        app has no sign-up call: SyncSetup only stores the e-mail and password)
#   --quiet              do not log requests
# The app reaches it when its sync URL (preference SYNC_URL) is http://127.0.0.1:PORT/api/ .
# Everything under the base (with or without the "api/" segment) is:
#   GET|POST|PUT  Car Driver Journey CostCategory Refuel Expense Category   (Basic auth)
#   GET Trip?start=d.M.yyyy/H:m&end=...   POST|PUT Trip   GET DataChanges
#   GET Obd/?tripId=N   GET Location/?tripId=N   GET images   POST Images
#   GET PromoActive   POST UnlockCodes                                       (no auth)
#     (a promo code unlocks paid features, a licence check: every code is refused)
#   HEAD|GET|PUT blob/{container}/{name}   PUT blob/{container}?restype=container   (no auth)
import argparse, base64, datetime, hashlib, json, os, secrets, signal, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

ENTITIES = {n.lower(): n for n in
            ("Car", "Driver", "Journey", "CostCategory", "Refuel", "Expense", "Category", "Trip", "Images")}
LOCK = threading.RLock()
STATE = {"next_id": 1, "accounts": {}}   # accounts[email] = {salt, hash, data{kind{id: dto}}, side, changes}
BLOBS = {}                               # BLOBS[container][name] = bytes
OPTS = None


class HttpError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


# ---- persistence -------------------------------------------------------------------------------
def save():
    if OPTS.data:
        tmp = os.path.join(OPTS.data, "state.json.tmp")
        with open(tmp, "w") as f:
            json.dump(STATE, f)
        os.replace(tmp, os.path.join(OPTS.data, "state.json"))


def blob_path(container, name=None):
    d = os.path.join(OPTS.data, "blobs", quote(container, safe=""))
    return d if name is None else os.path.join(d, quote(name, safe=""))


def load():
    if not OPTS.data:
        return
    os.makedirs(os.path.join(OPTS.data, "blobs"), exist_ok=True)
    path = os.path.join(OPTS.data, "state.json")
    if os.path.exists(path):
        with open(path) as f:
            STATE.update(json.load(f))
    for c in os.listdir(os.path.join(OPTS.data, "blobs")):
        BLOBS[unquote(c)] = {}
        for n in os.listdir(blob_path(unquote(c))):
            with open(os.path.join(blob_path(unquote(c)), n), "rb") as f:
                BLOBS[unquote(c)][unquote(n)] = f.read()


# ---- accounts ----------------------------------------------------------------------------------
def pw_hash(salt, password):
    return hashlib.sha256((salt + ":" + password).encode("utf-8")).hexdigest()


def add_account(email, password):
    salt = secrets.token_hex(8)
    STATE["accounts"][email] = {"salt": salt, "hash": pw_hash(salt, password), "data": {},
                                "side": {"WayPoints": {}, "ObdData": {}}, "changes": None}


def authenticate(header):
    if not header or not header.lower().startswith("basic "):
        raise HttpError(401, "Basic authentication required")
    try:
        email, password = base64.b64decode("".join(header[6:].split())).decode("utf-8").split(":", 1)
    except Exception:
        raise HttpError(401, "Malformed Basic credentials")
    email = email.strip().lower()
    with LOCK:
        acct = STATE["accounts"].get(email)
        if acct is None:
            if OPTS.no_signup or not email or not password:
                raise HttpError(401, "Unknown account")
            add_account(email, password)
            save()
            acct = STATE["accounts"][email]
        elif pw_hash(acct["salt"], password) != acct["hash"]:
            raise HttpError(401, "Wrong password")
    return email, acct


# ---- dates in the app's "d.M.yyyy/H:m[:s]" form ------------------------------------------------
def parse_time(text):
    try:
        day, clock = text.split("/")
        d, m, y = (int(x) for x in day.split("."))
        hms = [int(x) for x in clock.split(":")] + [0]
        return datetime.datetime(y, m, d, hms[0], hms[1], hms[2] if len(hms) > 3 else 0)
    except Exception:
        return None


def format_time(t, seconds=False):
    s = "%d.%d.%d/%d:%d" % (t.day, t.month, t.year, t.hour, t.minute)
    return s + (":%d" % t.second if seconds else "")


# ---- entity store ------------------------------------------------------------------------------
def as_int(v):
    return v if isinstance(v, int) and not isinstance(v, bool) else None


def collection(acct, kind):
    return acct["data"].setdefault(kind, {})


def write_entity(email, acct, kind, dto, create):
    if not isinstance(dto, dict):
        raise HttpError(400, "Expected a JSON object")
    dto = dict(dto)
    coll = collection(acct, kind)
    client_version = as_int(dto.get("Version"))
    if create:
        # The app keeps the version counter: it sends its row's version and stores the answer as
        # the last synced version, so the server echoes it (0 when none is sent).
        dto["Id"] = STATE["next_id"]
        STATE["next_id"] += 1
        dto["Version"] = client_version if client_version is not None else 0
    else:
        rid = as_int(dto.get("Id"))
        if rid is None:
            raise HttpError(400, "PUT needs the Id of a stored %s" % kind)
        old = coll.get(str(rid))
        if old is None:
            raise HttpError(404, "No %s with Id %d" % (kind, rid))
        # The client's newer version is kept; a stale one still moves the version past the stored.
        dto["Version"] = max(client_version or 0, (old.get("Version") or 0) + 1)
    if kind == "Trip":
        for side in ("WayPoints", "ObdData"):
            items = dto.pop(side, None)
            if items:
                acct["side"][side][str(dto["Id"])] = items
        dto.pop("NewerVersion", None)
        now = datetime.datetime.now()
        count = (acct["changes"] or {}).get("Id", 0) + 1
        acct["changes"] = {"Id": count, "LastChange": format_time(now, True), "ChangeString": "Trip"}
    elif kind == "Category":
        for k in ("Children", "TimeRecords", "ParentObject"):
            dto.pop(k, None)
        dto["UserId"] = email
    elif kind == "Images":
        dto["User_id"] = email
    coll[str(dto["Id"])] = dto
    save()
    return out_entity(kind, dto)


def out_entity(kind, dto):
    if kind == "Trip":
        return dict(dto, WayPoints=[], ObdData=[])
    if kind == "Category":
        return dict(dto, Children=[], TimeRecords=[])
    return dto


def category_tree(acct):
    cats = collection(acct, "Category")
    children = {}
    for c in cats.values():
        parent = as_int(c.get("Parent"))
        key = str(parent) if parent and str(parent) in cats and parent != c["Id"] else None
        children.setdefault(key, []).append(c)

    def build(key, seen):
        nodes = []
        for c in sorted(children.get(key, []), key=lambda c: c["Id"]):
            if c["Id"] not in seen:
                nodes.append(dict(c, Children=build(str(c["Id"]), seen | {c["Id"]}), TimeRecords=[]))
        return nodes
    return build(None, frozenset())


def trips_in_range(acct, start, end):
    trips = collection(acct, "Trip")

    def root_of(t, depth=0):
        ref = as_int(t.get("ReferenceId"))
        if not ref or ref == t["Id"] or str(ref) not in trips or depth > 50:
            return t["Id"]
        return root_of(trips[str(ref)], depth + 1)

    groups = {}
    for t in trips.values():
        groups.setdefault(root_of(t), []).append(t)

    def overlaps(t):
        s = parse_time(t.get("StartTime") or "")
        e = parse_time(t.get("EndTime") or "") or s
        return s is not None and s <= end and e >= start

    result = []
    for root_id, members in groups.items():
        if not any(overlaps(t) for t in members):
            continue
        # References are sent so that each version comes after the one it replaces.
        rest = sorted((t for t in members if t["Id"] != root_id), key=lambda t: t["Id"])
        ordered, done = [], {root_id}
        while rest:
            ready = [t for t in rest if as_int(t.get("PreviousVersionId")) in done
                     or str(t.get("PreviousVersionId")) not in trips] or rest[:1]
            for t in ready:
                ordered.append(out_entity("Trip", t))
                done.add(t["Id"])
                rest.remove(t)
        result.append({"Trip": out_entity("Trip", trips[str(root_id)]), "References": ordered})
    result.sort(key=lambda s: parse_time(s["Trip"].get("StartTime") or "") or datetime.datetime.min)
    return result


def track_data(acct, kind, trip_id):
    """Location / Obd of a trip: what came with the trip, else the uploaded .gps / .obd blob."""
    stored = acct["side"]["WayPoints" if kind == "location" else "ObdData"].get(str(trip_id))
    if stored:
        return stored
    if kind == "location":
        raw = BLOBS.get("gpstracking", {}).get("%d.gps" % trip_id, b"")
        points = []
        for line in raw.decode("utf-8", "replace").splitlines():
            try:
                la, lo, al, s, t = line.split(",")[:5]
                points.append({"La": float(la), "Lo": float(lo), "Al": float(al), "S": float(s), "T": int(t)})
            except ValueError:
                pass
        return points
    raw = BLOBS.get("obdtracking", {}).get("%d.obd" % trip_id, b"").decode("utf-8", "replace").strip()
    if not raw:
        return []
    try:
        logs = json.loads(raw if raw.startswith("[") else "[" + raw.rstrip(",") + "]")
    except ValueError:
        return []
    result = []
    for log in logs:
        millis = log.get("_time")
        when = datetime.datetime(1970, 1, 1) + datetime.timedelta(milliseconds=int(millis)) \
            if str(millis or "").lstrip("-").isdigit() else None
        result.append({"Rpm": log.get("_rpm"), "Speed": log.get("_speed"), "Distance": log.get("_distance"),
                       "Note": log.get("_note"), "Time": format_time(when) if when else None})
    return result


# ---- HTTP --------------------------------------------------------------------------------------
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "syncserver/1"

    def log_message(self, fmt, *args):
        if not OPTS.quiet:
            sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def reply(self, status, obj=None, raw=None, ctype="application/json; charset=utf-8", headers=()):
        body = raw if raw is not None else (b"" if obj is None else json.dumps(obj).encode("utf-8"))
        self.send_response(status)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def json_body(self):
        try:
            return json.loads(self.body.decode("utf-8"))
        except ValueError:
            raise HttpError(400, "The body is not JSON")

    def handle_any(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(length) if length > 0 else b""
        try:
            url = urlsplit(self.path)
            segs = [unquote(s) for s in url.path.split("/") if s]
            if segs and segs[0].lower() == "api":
                segs = segs[1:]
            self.query = parse_qs(url.query, keep_blank_values=True)
            if not segs:
                raise HttpError(404, "Nothing here")
            if segs[0].lower() == "blob":
                return self.blob(segs[1:])
            with LOCK:
                return self.api(segs[0].lower(), segs[1:])
        except HttpError as e:
            hdrs = [("WWW-Authenticate", 'Basic realm="sync"')] if e.status == 401 else []
            self.reply(e.status, raw=str(e).encode("utf-8"), ctype="text/plain; charset=utf-8", headers=hdrs)
        except Exception as e:  # a bug here should not look like a hung server
            self.reply(500, raw=("%s: %s" % (type(e).__name__, e)).encode(), ctype="text/plain; charset=utf-8")

    do_GET = do_POST = do_PUT = do_HEAD = do_DELETE = handle_any

    def api(self, name, rest):
        method = self.command
        if name == "promoactive" and method == "GET":
            return self.reply(200, {"Active": False})
        if name == "unlockcodes" and method == "POST":
            raise HttpError(404, "Unknown unlock code")
        email, acct = authenticate(self.headers.get("Authorization"))
        if name == "datachanges" and method == "GET":
            ch = acct["changes"] or {"Id": -1, "LastChange": format_time(datetime.datetime.now(), True),
                                     "ChangeString": ""}
            return self.reply(200, dict(ch, UserId=email))
        if name in ("obd", "location") and method == "GET":
            trip_id = (self.query.get("tripId") or [""])[0]
            if not trip_id.isdigit():
                raise HttpError(400, "tripId must be a number")
            if trip_id not in collection(acct, "Trip"):
                raise HttpError(404, "No trip with Id " + trip_id)
            return self.reply(200, track_data(acct, name, int(trip_id)))
        kind = ENTITIES.get(name)
        if kind is None or rest:
            raise HttpError(404, "Unknown endpoint " + self.path)
        if method == "GET" and kind == "Trip":
            start = parse_time((self.query.get("start") or [""])[0])
            end = parse_time((self.query.get("end") or [""])[0])
            if start is None or end is None:
                raise HttpError(400, "start and end must be given as d.M.yyyy/H:m")
            return self.reply(200, trips_in_range(acct, start, end))
        if method == "GET" and kind == "Category":
            return self.reply(200, category_tree(acct))
        if method == "GET":
            return self.reply(200, [out_entity(kind, d) for d in
                                    sorted(collection(acct, kind).values(), key=lambda d: d["Id"])])
        if method in ("POST", "PUT"):
            return self.reply(200, write_entity(email, acct, kind, self.json_body(), method == "POST"))
        raise HttpError(405, "%s is not allowed on %s" % (method, kind))

    def blob(self, segs):
        # Requests come unsigned (the app's account keys are placeholders); a SharedKey
        # Authorization header is accepted without checking.
        if not segs:
            raise HttpError(400, "No container given")
        container, name = segs[0], "/".join(segs[1:])
        if container in (".", "..") or name in (".", ".."):
            raise HttpError(400, "InvalidResourceName")
        with LOCK:
            if not name:
                if self.command == "PUT" and (self.query.get("restype") or [""])[0] == "container":
                    if container in BLOBS:
                        raise HttpError(409, "ContainerAlreadyExists")
                    BLOBS[container] = {}
                    if OPTS.data:
                        os.makedirs(blob_path(container), exist_ok=True)
                    return self.reply(201, raw=b"")
                raise HttpError(400, "Unsupported container request")
            if self.command in ("HEAD", "GET"):
                data = BLOBS.get(container, {}).get(name)
                if data is None:
                    raise HttpError(404, "BlobNotFound")
                return self.reply(200, raw=data, ctype="application/octet-stream",
                                  headers=[("x-ms-blob-type", "BlockBlob")])
            if self.command == "PUT":
                if (self.headers.get("x-ms-blob-type") or "") != "BlockBlob":
                    raise HttpError(400, "x-ms-blob-type: BlockBlob is required")
                # The app uploads images without creating their container, so a PUT creates it.
                BLOBS.setdefault(container, {})[name] = self.body
                if OPTS.data:
                    os.makedirs(blob_path(container), exist_ok=True)
                    with open(blob_path(container, name), "wb") as f:
                        f.write(self.body)
                return self.reply(201, raw=b"")
        raise HttpError(405, "%s is not allowed on a blob" % self.command)


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], ConnectionError):  # clients dropping kept-alive sockets
            super().handle_error(request, client_address)


def main():
    global OPTS
    p = argparse.ArgumentParser(description="Stand-in sync server and blob store for the logbook app")
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--data")
    p.add_argument("--user", action="append", default=[])
    p.add_argument("--no-signup", action="store_true")
    p.add_argument("--quiet", action="store_true")
    OPTS = p.parse_args()
    load()
    for spec in OPTS.user:
        email, _, password = spec.partition(":")
        if email.strip().lower() not in STATE["accounts"]:
            add_account(email.strip().lower(), password)
    save()
    server = Server(("127.0.0.1", OPTS.port), Handler)
    for sig in (signal.SIGTERM, signal.SIGINT):   # SIGINT too: "&" in a script ignores it otherwise
        signal.signal(sig, lambda *a: sys.exit(0))
    print("syncserver listening on http://127.0.0.1:%d/api/" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
