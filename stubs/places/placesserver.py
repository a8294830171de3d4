# Stands in for the public place search (an OpenStreetMap Overpass interpreter) that
# app.route.PlacesClient asks for the named places around a position; written for this project.
# One small HTTP server on 127.0.0.1 that keeps a list of places (OSM-style nodes: id, lat, lon,
# tags) and answers the one query form the client sends:
#   GET /api/interpreter?data=[out:json][timeout:20];node(around:R,LAT,LON)[name];out N;
# with the nodes within R metres of LAT/LON (great-circle distance), nearest first, at most N,
# as {"elements": [{"type": "node", "id", "lat", "lon", "tags"}]}. Any other query gets 400.
#
# Run:   python3 stubs/places/placesserver.py --port 8766 [--places FILE] [--quiet]
#   --places FILE   JSON list of nodes to serve (default: places.json beside this file)
#   --port N        TCP port (default 8766; 0 picks a free one)
# The app reaches it when the JVM property places.url is http://127.0.0.1:PORT/api/interpreter .
import argparse, json, math, os, re, signal, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

QUERY = re.compile(r"^\s*(?:\[[^\]]*\]\s*)*;?\s*node\(around:(\d+(?:\.\d*)?),(-?\d+(?:\.\d*)?),(-?\d+(?:\.\d*)?)\)"
                   r"((?:\[[^\]]+\])*)\s*;\s*out(?:\s+(\d+))?\s*;\s*$")
PLACES = []
OPTS = None


def distance(lat1, lon1, lat2, lon2):
    """Metres between two positions on a sphere of the earth's mean radius."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 2 * 6371008.8 * math.asin(math.sqrt(a))


def search(query):
    m = QUERY.match(query)
    if not m:
        return None
    radius, lat, lon = float(m.group(1)), float(m.group(2)), float(m.group(3))
    wanted = re.findall(r"\[([^\]=]+)\]", m.group(4))   # [key]: the node must have that tag
    found = []
    for node in PLACES:
        tags = node.get("tags", {})
        if all(key in tags for key in wanted):
            d = distance(lat, lon, node["lat"], node["lon"])
            if d <= radius:
                found.append((d, node))
    found.sort(key=lambda pair: pair[0])
    if m.group(5):
        found = found[:int(m.group(5))]
    return [dict(type="node", id=n["id"], lat=n["lat"], lon=n["lon"], tags=n.get("tags", {})) for _, n in found]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        elements = None
        if url.path.rstrip("/").endswith("/interpreter"):
            elements = search(parse_qs(url.query).get("data", [""])[0])
        if elements is None:
            return self.reply(400, {"remark": "unsupported query"})
        self.reply(200, {"version": 0.6, "elements": elements})

    def reply(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        if not OPTS.quiet:
            super().log_message(fmt, *args)


def main():
    global OPTS, PLACES
    p = argparse.ArgumentParser(description="Stand-in place search for the logbook app")
    p.add_argument("--port", type=int, default=8766)
    p.add_argument("--places", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "places.json"))
    p.add_argument("--quiet", action="store_true")
    OPTS = p.parse_args()
    with open(OPTS.places, encoding="utf-8") as f:
        PLACES = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", OPTS.port), Handler)
    server.daemon_threads = True
    for sig in (signal.SIGTERM, signal.SIGINT):
        signal.signal(sig, lambda *a: sys.exit(0))
    print("placesserver listening on http://127.0.0.1:%d/api/interpreter" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
