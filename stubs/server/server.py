"""Stand-in for the courier app's backend (the real backend can't be had here).

Start it with:  python3 stubs/server/server.py --port 8080
(default port 8080, it binds 127.0.0.1 only; --port 0 picks a free port).

Every app endpoint is POST /api/<name> with a form body; the login token comes
in the request header "token". Replies are JSON {"code", "msg", "data"}.
There is no SMS gateway: SMS codes and picture codes are printed on this
console as "SMS <tel> <code>" and "PICTURE <vid> <code>". "READY <port>" is
printed once the server listens; other lines start with "LOG ".
State lives in memory, seeded from seed.json; a restart starts from the seed.
Python 3.11 standard library only.
"""
import argparse, hashlib, json, os, secrets, struct, sys, threading, time, zlib
from base64 import b64encode
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

CODE_TTL = 600          # seconds a picture code or an SMS code stays valid
MAX_FAILS = 3           # wrong passwords before a picture code is required
PAGE_SIZE = 10

_out = threading.Lock()


def emit(line):
    with _out:
        sys.stdout.write(line + "\n")
        sys.stdout.flush()


class ApiError(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code, self.msg = code, msg


# ---------------------------------------------------------------- images ----

# 5x7 digits, one hex byte per row, low 5 bits, bit 4 = leftmost pixel.
FONT = [bytes.fromhex(g) for g in (
    "0E11131519110E", "040C040404040E", "0E11010204081F", "1F02040201110E", "02060A121F0202",
    "1F101E0101110E", "0608101E11110E", "1F010204080808", "0E11110E11110E", "0E11110F01020C")]


class Canvas:
    def __init__(self, w, h, rgb):
        self.w, self.h = w, h
        self.px = bytearray(bytes(rgb) * (w * h))

    def rect(self, x, y, w, h, rgb):
        for yy in range(max(y, 0), min(y + h, self.h)):
            for xx in range(max(x, 0), min(x + w, self.w)):
                i = (yy * self.w + xx) * 3
                self.px[i:i + 3] = bytes(rgb)

    def digit(self, d, x, y, scale, rgb):
        for r, bits in enumerate(FONT[d]):
            for c in range(5):
                if bits & (0x10 >> c):
                    self.rect(x + c * scale, y + r * scale, scale, scale, rgb)

    def png(self):
        row = self.w * 3
        raw = b"".join(b"\0" + self.px[y * row:(y + 1) * row] for y in range(self.h))

        def chunk(kind, data):
            return (struct.pack(">I", len(data)) + kind + data
                    + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
        return (b"\x89PNG\r\n\x1a\n"
                + chunk(b"IHDR", struct.pack(">IIBBBBB", self.w, self.h, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def rnd(a, b):
    return a + secrets.randbelow(b - a + 1)


def captcha_png(code):
    """120x40 RGB PNG: dark digits on a light background with light noise."""
    c = Canvas(120, 40, (rnd(232, 250), rnd(232, 250), rnd(232, 250)))
    for _ in range(60):
        c.rect(rnd(0, 119), rnd(0, 39), 2, 2, (rnd(170, 215), rnd(170, 215), rnd(170, 215)))
    for i, ch in enumerate(code):
        c.digit(int(ch), 8 + i * 28 + rnd(-2, 2), rnd(3, 9), 4,
                (rnd(10, 90), rnd(10, 90), rnd(10, 90)))
    return c.png()


def photo_png(n, seed_text):
    """Placeholder scene photo: a sky/ground picture with the number n on it."""
    h = hashlib.md5(seed_text.encode()).digest()
    c = Canvas(160, 120, (120 + h[0] % 100, 170 + h[1] % 60, 230))
    c.rect(0, 70, 160, 50, (80 + h[2] % 60, 130 + h[3] % 60, 70))
    c.rect(20, 45, 50, 35, (200, 190, 170))
    for i, ch in enumerate(str(n)):
        c.digit(int(ch), 100 + i * 22, 20, 3, (30, 30, 40))
    return c.png()


# ----------------------------------------------------------------- state ----

class State:
    def __init__(self, seed):
        self.lock = threading.RLock()
        self.agreements = seed["agreements"]
        self.new_account = seed["new_account"]
        self.accounts = {}      # courier_id -> account dict
        self.tokens = {}        # token -> courier_id
        self.fails = {}         # tel -> consecutive wrong passwords
        self.pictures = {}      # vid -> (code, expiry)
        self.sms = {}           # tel -> (code, expiry)
        self.files = {}         # name -> bytes served under /files/
        for a in seed["accounts"]:
            self.add_account(dict(a))
            for d in a.get("declares", []):
                for name in d["scene_photos"]:
                    if name not in self.files:
                        self.files[name] = photo_png(len(self.files) + 1, name)

    def add_account(self, a):
        a["salt"] = secrets.token_hex(8)
        a["pw_hash"] = pw_hash(a["salt"], a.pop("password"))
        a.setdefault("levels", [])
        a.setdefault("declares", [])
        self.accounts[a["courier_id"]] = a
        return a

    def by_tel(self, tel):
        return [a for a in self.accounts.values() if a["tel"] == tel]

    def check_picture(self, vid, code, consume):
        item = self.pictures.get(vid or "")
        if not item or item[1] < time.time() or not code or item[0] != code:
            return False
        if consume:
            del self.pictures[vid]
        return True


def pw_hash(salt, password):
    return hashlib.sha256((salt + password).encode()).hexdigest()


STATE = None
BASE_URL = ""
ENDPOINTS = {}          # name -> (handler(params, account), needs_auth)


def api(name, auth=False):
    def reg(fn):
        ENDPOINTS[name] = (fn, auth)
        return fn
    return reg


def courier_json(a):
    spread = a["spread"]
    return {"courier_id": a["courier_id"], "name": a["name"], "tel": a["tel"],
            "login_name": a["login_name"], "picture_proof": int(a["picture_proof"]),
            "team": {k: a["team"].get(k, "") for k in ("team_id", "team_name", "contact_tel")},
            "spread": {"spread_id": spread.get("spread_id", "0"),
                       "spread_name": spread.get("spread_name", "")},
            "transfer": a["transfer"], "level_num": int(a["level_num"])}


def page_of(items, params):
    try:
        page = max(int(params.get("page") or 1), 1)
    except ValueError:
        raise ApiError(400, "page 参数错误")
    return items[(page - 1) * PAGE_SIZE:page * PAGE_SIZE]


def need_tel(params):
    tel = params.get("tel", "").strip()
    if not tel.isdigit():
        raise ApiError(400, "请输入正确的手机号")
    return tel


# ------------------------------------------------------------- endpoints ----

@api("getAgreements")
def get_agreements(p, acct):
    # type names the client app (1: the courier app), which all agreements here serve
    return [dict(a) for a in STATE.agreements]


@api("getImageVerify")
def get_image_verify(p, acct):
    vid, code = secrets.token_hex(16), "%04d" % secrets.randbelow(10000)
    now = time.time()
    for k in [k for k, v in STATE.pictures.items() if v[1] < now]:
        del STATE.pictures[k]
    STATE.pictures[vid] = (code, now + CODE_TTL)
    emit(f"PICTURE {vid} {code}")
    return {"vid": vid, "image": "data:image/png;base64," + b64encode(captcha_png(code)).decode()}


@api("checkMultiTeam")
def check_multi_team(p, acct):
    return [{"team_id": a["team"]["team_id"], "team_name": a["team"]["team_name"],
             "login_name": a["login_name"]} for a in STATE.by_tel(p.get("tel", "").strip())]


@api("login")
def login(p, acct):
    tel = p.get("tel", "").strip()
    if STATE.fails.get(tel, 0) >= MAX_FAILS and \
            not STATE.check_picture(p.get("vid"), p.get("image_code"), True):
        raise ApiError(207, "请输入正确的图片验证码")
    accounts = STATE.by_tel(tel)
    if not accounts:
        raise ApiError(400, "账号不存在")
    name = p.get("login_name", "").strip()
    if name:
        accounts = [a for a in accounts if a["login_name"] == name]
        if not accounts:
            raise ApiError(400, "登录名不存在")
    elif len(accounts) > 1:
        raise ApiError(400, "请输入登录名")
    a = accounts[0]
    if pw_hash(a["salt"], p.get("password", "")) != a["pw_hash"]:
        STATE.fails[tel] = STATE.fails.get(tel, 0) + 1
        if STATE.fails[tel] >= MAX_FAILS:
            raise ApiError(207, "密码错误，请输入图片验证码")
        raise ApiError(400, "密码错误")
    STATE.fails.pop(tel, None)
    token = secrets.token_hex(24)
    STATE.tokens[token] = a["courier_id"]
    emit(f"LOG login {tel} {a['login_name']} courier_id={a['courier_id']}")
    return {"token": token, "courier": courier_json(a)}


@api("sendMessage")
def send_message(p, acct):
    tel = need_tel(p)
    if not STATE.check_picture(p.get("vid"), p.get("image_code"), False):
        raise ApiError(400, "图片验证码错误")
    if p.get("msg_type") == "6" and STATE.by_tel(tel):
        raise ApiError(400, "该手机号已注册")
    code = "%06d" % secrets.randbelow(1000000)
    STATE.sms[tel] = (code, time.time() + CODE_TTL)
    emit(f"SMS {tel} {code}")
    return {}


@api("register")
def register(p, acct):
    tel = need_tel(p)
    if not STATE.check_picture(p.get("vid"), p.get("image_code"), True):
        raise ApiError(400, "图片验证码错误")
    sms = STATE.sms.get(tel)
    if not sms or sms[1] < time.time() or sms[0] != p.get("tel_code", "").strip():
        raise ApiError(400, "短信验证码错误")
    if STATE.by_tel(tel):
        raise ApiError(400, "该手机号已注册")
    if not p.get("password"):
        raise ApiError(400, "请输入密码")
    del STATE.sms[tel]
    cid = str(max(int(k) for k in STATE.accounts) + 1 if STATE.accounts else 1001)
    a = json.loads(json.dumps(STATE.new_account))
    a.update(courier_id=cid, tel=tel, login_name=tel, name="骑手" + tel[-4:],
             password=p["password"])
    STATE.add_account(a)
    emit(f"LOG register {tel} courier_id={cid}")
    return []


@api("getCourierTopic", auth=True)
def get_courier_topic(p, a):
    alias = ["courier_" + a["courier_id"]]
    team = "team_" + a["team"]["team_id"]
    return {"ali": {"alias": alias, "tag": [team, "city_" + a.get("city", "")]},
            "jpush": {"alias": list(alias), "tag": [team, int(a["level_num"])]}}


@api("getCycleStatData", auth=True)
def get_cycle_stat_data(p, a):
    return {"list": [dict(r) for r in page_of(a["levels"], p)]}


@api("getDeclareList", auth=True)
def get_declare_list(p, a):
    out = []
    for d in page_of(a["declares"], p):
        out.append({"apply_time": "".join(ch for ch in d["create_time"] if ch.isdigit()),
                    "create_time": d["create_time"], "detail_address": d["detail_address"],
                    "scene_photos": [f"{BASE_URL}/files/{n}" for n in d["scene_photos"]]})
    return out


# ------------------------------------------------------------------ http ----

def parse_body(ctype, body):
    """Form fields as {name: str}; multipart file parts as {name: (filename, bytes)}."""
    if ctype.lower().startswith("multipart/form-data"):
        msg = BytesParser(policy=HTTP).parsebytes(
            b"Content-Type: " + ctype.encode("latin-1") + b"\r\n\r\n" + body)
        out = {}
        for part in msg.iter_parts():
            name = part.get_param("name", header="content-disposition")
            data = part.get_payload(decode=True) or b""
            fname = part.get_filename()
            out[name] = (fname, data) if fname is not None else data.decode("utf-8", "replace")
        return out
    return {k: v[0] for k, v in parse_qs(body.decode("utf-8", "replace"),
                                         keep_blank_values=True).items()}


class Handler(BaseHTTPRequestHandler):
    server_version = "CourierStub/1.0"

    def log_message(self, fmt, *args):
        pass

    def send(self, status, body, ctype):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def reply(self, code, msg, data, status=200):
        body = json.dumps({"code": code, "msg": msg, "data": data}, ensure_ascii=False)
        self.send(status, body.encode(), "application/json; charset=utf-8")
        emit(f"LOG {self.command} {self.path} -> {code} {msg}")

    def do_GET(self):
        path = urlsplit(self.path).path
        if path.startswith("/files/") and path[7:] in STATE.files:
            # No JPEG encoder in the standard library: the .jpeg names carry
            # PNG bytes, labelled image/jpeg as the app expects.
            return self.send(200, STATE.files[path[7:]], "image/jpeg")
        self.reply(404, "not found", [], 404)

    def do_POST(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        name = url.path[5:] if url.path.startswith("/api/") else None
        if name not in ENDPOINTS:
            return self.reply(404, "not found", [], 404)
        fn, auth = ENDPOINTS[name]
        try:
            params = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            params.update(parse_body(self.headers.get("Content-Type", ""), body))
            with STATE.lock:
                acct = STATE.accounts.get(STATE.tokens.get(self.headers.get("token", "")))
                if auth and acct is None:
                    raise ApiError(401, "请重新登录")
                data = fn(params, acct)
            self.reply(200, "ok", data)
        except ApiError as e:
            self.reply(e.code, e.msg, [])
        except Exception as e:  # a bug in a handler must not kill the connection silently
            emit(f"LOG error in {name}: {e!r}")
            self.reply(500, "服务器错误", [], 500)


def main():
    global STATE, BASE_URL
    ap = argparse.ArgumentParser(description="Stand-in backend for the courier app")
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)),
                                                   "seed.json"))
    args = ap.parse_args()
    with open(args.seed, encoding="utf-8") as f:
        STATE = State(json.load(f))
    httpd = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    port = httpd.server_address[1]
    BASE_URL = f"http://127.0.0.1:{port}"
    emit(f"READY {port}")
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()


if __name__ == "__main__":
    main()
