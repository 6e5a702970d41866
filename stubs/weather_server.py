#!/usr/bin/env python3
"""Stand-in for the weather server, which can't be had here: serves the station list and the
stations' current weather from stations.json. Run: python3 stubs/weather_server.py [port]"""
import json, math, os, sys, time
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(__file__), "stations.json")))


def km(lat, lon, s):
    a, b = math.radians(lat), math.radians(s["lat"])
    h = math.sin((b - a) / 2) ** 2 + math.cos(a) * math.cos(b) * math.sin(math.radians(s["lon"] - lon) / 2) ** 2
    return 12742 * math.asin(math.sqrt(h))


def nearest(lat, lon):
    """The stations within 100 km, nearest first."""
    return sorted((s for s in DATA["stations"] if km(lat, lon, s) <= 100), key=lambda s: km(lat, lon, s))


def weather(q):
    if "station" in q:
        kind, _, id = q["station"].rpartition(":")
        found = [s for s in DATA["stations"] if s["id"] == id and s["type"] == (kind or "metar")]
    else:
        found = [s for l in DATA["locations"] if l["id"] == q.get("location") for s in nearest(l["lat"], l["lon"])]
    if not found:
        return {}
    s = found[0]
    w = {k: s[k] for k in ("temperature", "clouds", "precipitation") if k in s}
    w["updateTime"] = time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(time.time() - 60 * s["minutes"]))
    return {"weather": w}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        q = dict(parse_qsl(urlparse(self.path).query))
        if q.get("request") == "station_list":
            reply = {"station": [{k: s[k] for k in ("id", "name", "type")} for s in nearest(float(q["lat"]), float(q["lon"]))]}
        else:
            reply = weather(q)
        body = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler).serve_forever()
