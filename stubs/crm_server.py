#!/usr/bin/env python3
"""Stand-in for the CRM's mobile API (<base>/public/api/mobile.php) and its web pages, for
running the app here. Python standard library only; state is kept in memory, users and their
leads' numbers come from crm_data.json beside this file.

Usage: python3 stubs/crm_server.py PORT   (listens on 127.0.0.1, prints a line per request)
"""
import json
import re
import secrets
import sys
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

USERS = json.loads(Path(__file__).with_name("crm_data.json").read_text())["users"]
API = "/public/api/mobile.php"
COOKIE = "crm_session"
tokens = {}    # bearer token -> user
sessions = {}  # web session id -> user
stored = set()  # (user id, number key, timestamp) of every inserted call


def number_key(phone):
    """The last 10 digits: how the CRM matches a number against its leads."""
    return re.sub(r"\D", "", phone)[-10:]


def whole(value):
    return type(value) is int


def call_status(user, call):
    if not isinstance(call, dict):
        return "invalid"
    phone, duration, kind, timestamp = (call.get(f) for f in ("phone", "duration", "type", "timestamp"))
    if not (isinstance(phone, str) and number_key(phone) and whole(duration) and duration >= 0
            and isinstance(kind, str) and kind and whole(timestamp) and timestamp > 0):
        return "invalid"
    key = number_key(phone)
    if key not in {number_key(n) for n in user["leads"]}:
        return "no_lead"
    entry = (user["id"], key, timestamp)
    if entry in stored:
        return "duplicate"
    stored.add(entry)
    return "inserted"


def page(title, body):
    return f"<!doctype html><html><head><title>{title}</title></head><body><h1>{title}</h1>{body}</body></html>"


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, content_type="application/json", headers=()):
        data = (json.dumps(body) if content_type == "application/json" else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def redirect(self, location, cookie):
        self.reply(302, "", "text/html", [("Location", location), ("Set-Cookie", cookie)])

    def session_id(self):
        morsel = SimpleCookie(self.headers.get("Cookie", "")).get(COOKIE)
        return morsel.value if morsel else ""

    def do_POST(self):
        if urlsplit(self.path).path != API:
            return self.reply(404, {"error": "not found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            return self.reply(400, {"error": "body is not JSON"})
        action = body.get("action")
        if action == "login":
            user = next((u for u in USERS if u["email"] == body.get("email") and u["password"] == body.get("password")), None)
            if user is None:
                return self.reply(401, {"error": "Invalid email or password"})
            token = secrets.token_hex(20)
            tokens[token] = user
            return self.reply(200, {"token": token, "name": user["name"], "user_id": user["id"]})

        auth = self.headers.get("Authorization", "")
        user = tokens.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
        if user is None:
            return self.reply(401, {"error": "Invalid or missing token"})
        if action == "whitelist":
            return self.reply(200, {"success": True, "numbers": user["leads"]})
        if action == "sync_calls":
            calls = body.get("calls")
            if not isinstance(calls, list):
                return self.reply(400, {"error": "calls must be a list"})
            return self.reply(200, {"results": [{"status": call_status(user, c)} for c in calls]})
        return self.reply(400, {"error": f"unknown action: {action}"})

    def do_GET(self):
        url = urlsplit(self.path)
        if not url.path.startswith("/public/"):
            return self.reply(404, page("Not found", ""), "text/html")
        if url.path == API:
            query = parse_qs(url.query)
            if query.get("action") != ["web_session"]:
                return self.reply(400, {"error": "unknown action"})
            user = tokens.get(query.get("token", [""])[0])
            if user is None:
                return self.reply(200, page("Session not started", "<p>The token was not accepted.</p>"), "text/html")
            session = secrets.token_hex(20)
            sessions[session] = user
            target = "/public/" + query.get("to", ["dashboard"])[0].lstrip("/")
            return self.redirect(target, f"{COOKIE}={session}; Path=/public; HttpOnly")
        if url.path == "/public/auth/logout":
            sessions.pop(self.session_id(), None)
            return self.redirect("/public/auth/login", f"{COOKIE}=; Path=/public; Max-Age=0")
        if url.path == "/public/auth/login":
            return self.reply(200, page("CRM login", "<p>Sign in to the CRM.</p>"), "text/html")
        user = sessions.get(self.session_id())
        if user is None:
            return self.redirect("/public/auth/login", f"{COOKIE}=; Path=/public; Max-Age=0")
        lead = number_key(user["leads"][0])
        links = (f'<p><a href="tel:+91{lead}">Call lead</a></p>'
                 f'<p><a href="mailto:{user["email"]}">E-mail</a></p>'
                 f'<p><a href="https://wa.me/91{lead}" target="_blank">WhatsApp</a></p>'
                 '<p><a href="/public/auth/logout">Sign out</a></p>')
        return self.reply(200, page(f"CRM {url.path[len('/public/'):]} for {user['name']}", links), "text/html")


if __name__ == "__main__":
    if len(sys.argv) != 2:
        sys.exit("usage: crm_server.py PORT")
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"stand-in CRM listening on http://127.0.0.1:{sys.argv[1]}", flush=True)
    server.serve_forever()
