"""Stand-in for the courier app's backend (the real backend can't be had here).

Start it with:  python3 stubs/server/server.py --port 8080
(default port 8080, it binds 127.0.0.1 only; --port 0 picks a free port).

Every app endpoint is POST /api/<name> with a form body; the login token comes
in the request header "token". Replies are JSON {"code", "msg", "data"}.
There is no SMS gateway: SMS codes and picture codes are printed on this
console as "SMS <tel> <code>" and "PICTURE <vid> <code>"; an order's receipt
code (the customer's) as "RECEIPT <order_id> <code>", once at start for each
seeded order that needs one and again on sendReceiveCodeVoice (in place of the
voice call). "READY <port>" is printed once the server listens; other lines
start with "LOG ". POST /test/payOrder (form order_id) plays the customer
paying an offline order.
State lives in memory, seeded from seed.json; a restart starts from the seed.
Python 3.11 standard library only.
"""
import argparse, hashlib, json, math, os, secrets, struct, sys, threading, time, zlib
from base64 import b64encode
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

CODE_TTL = 600          # seconds a picture code or an SMS code stays valid
MAX_FAILS = 3           # wrong passwords before a picture code is required
PAGE_SIZE = 10
TRANSFER_TIME = 60      # seconds a transfer stays open for the other couriers
NEAR = 1000             # metres from the customer that count as arrived

_out = threading.Lock()


def emit(line):
    with _out:
        sys.stdout.write(line + "\n")
        sys.stdout.flush()


class ApiError(Exception):
    def __init__(self, code, msg, **extra):
        super().__init__(msg)
        self.code, self.msg, self.extra = code, msg, extra   # extra: top-level reply fields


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
        self.orders = {}        # order_id -> order dict; keys starting with "_" stay hidden
        self.goods = seed["goods"]
        self.start = time.time()
        for a in seed["accounts"]:
            self.add_account(dict(a))
            for d in a.get("declares", []):
                for name in d["scene_photos"]:
                    self.photo(name)
        for spec in seed["orders"]:
            self.add_order(seed["order_base"], spec)
        h = seed["history"]     # done (every 5th refunded) orders, newest first
        for i in range(h["count"]):
            ago, done = 18000 * (i + 1), i % 5 != 4
            self.add_order(seed["order_base"], {
                "order_id": str(h["first_id"] + i), "courier": h["courier"], "status": "6" if done else "7",
                "business_type": ("1", "2", "16")[i % 3], "ago": ago, "remain": 1800 - ago,
                "log": [1, 3, 4, 5] if done else [1], "consume": 1200 + 60 * i if done else 0,
                "over_time": 300 if done and i % 4 == 3 else 0})

    def photo(self, name):
        if name and name not in self.files:
            self.files[name] = photo_png(len(self.files) + 1, name)

    def add_order(self, base, spec):
        """An order from the seed; times in the spec are seconds relative to the server's start:
        ago (placed before start), count_down, accept_count_down, remain (deadline), pre
        (a pre-order's appointment), transfer {to, count_down}; log lists progress statuses."""
        s, t0 = dict(spec), self.start
        o = json.loads(json.dumps(base))
        created = t0 - s.pop("ago", 600)
        pre, tr, remain = s.pop("pre", 0), s.pop("transfer", None), s.pop("remain", 1800 + created - t0)
        o.update(_courier=s.pop("courier", None), _team=s.pop("team", "11"), _merchant=s.pop("merchant", ""),
                 _created=created, _open=t0 + s.pop("count_down", 0), _accept=t0 + s.pop("accept_count_down", 0),
                 _deadline=t0 + (pre or remain),
                 _transfer=tr and (tr["to"], t0 + tr["count_down"]),
                 _code="%04d" % secrets.randbelow(10000) if s.pop("receive_code", False) else "",
                 order_log=[{"progress_status": str(n), "time": fmt(created + 60 * i + 60)}
                            for i, n in enumerate(s.pop("log", []))])
        o.update(s)
        oid = o["order_id"]
        o["_photo"] = o["need_calc_status"] == "1"
        o.update(order_no=time.strftime("%Y%m%d", time.localtime(created)) + oid.zfill(8),
                 order_time=fmt(created), service_time=time.strftime("%H:%M", time.localtime(o["_deadline"])),
                 order_mark=o["order_mark"] or oid[-2:])
        o["trade_no"] = o["trade_no"] or "T" + o["order_no"]
        if pre:
            o.update(pre_times=int(o["_deadline"]),
                     pre_times_text=time.strftime("%m-%d %H:%M", time.localtime(o["_deadline"])))
        if not o["distance"]:
            m = metres(o["get_tag"], o["customer_tag"])
            o["distance"] = "-1" if m is None else "%.1f" % (m / 1000)
        for ab in o["abnormal_info"]:
            ab.setdefault("time", fmt(created + 120))
        for name in sum((o[k] for k in PHOTO_KEYS), [o["order_from_img"]]):
            self.photo(name)
        self.orders[oid] = o
        if o["_code"]:
            emit(f"RECEIPT {oid} {o['_code']}")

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
        size = max(int(params.get("size") or PAGE_SIZE), 1)
    except ValueError:
        raise ApiError(400, "page 参数错误")
    return items[(page - 1) * size:page * size]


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


# ---------------------------------------------------------------- orders ----

PHOTO_KEYS = ("photos", "append_order_photo", "leave_picture_proof", "picture_proof")


def fmt(t):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(t))


def metres(a, b):
    """Great-circle distance between two "longitude,latitude" strings; None if one isn't a position."""
    try:
        (x1, y1), (x2, y2) = (map(float, s.split(",")) for s in (a, b))
    except (ValueError, AttributeError):
        return None
    p1, p2 = math.radians(y1), math.radians(y2)
    h = (math.sin((p2 - p1) / 2) ** 2
         + math.cos(p1) * math.cos(p2) * math.sin(math.radians(x2 - x1) / 2) ** 2)
    return 2 * 6371000 * math.asin(math.sqrt(min(h, 1)))


def file_url(name):
    return f"{BASE_URL}/files/{name}" if name else ""


def order_json(o, a):
    """What the app sees: the visible fields, countdowns computed now, transfer relative to a."""
    t = time.time()

    def left(until):
        return str(max(0, math.ceil(until - t)))
    d = {k: list(v) if isinstance(v, list) else v for k, v in o.items() if not k.startswith("_")}
    for k in PHOTO_KEYS:
        d[k] = [file_url(n) for n in o[k]]
    tr = o["_transfer"]
    d.update(order_from_img=file_url(o["order_from_img"]), remain_time=int(o["_deadline"] - t),
             count_down=left(o["_open"]) if o["status"] == "2" else "0",
             accept_count_down=left(o["_accept"]) if o["status"] == "3" else "0",
             transfer={"is_transfer": "1" if tr else "0",
                       "is_own_order": "1" if o["_courier"] == a["courier_id"] else "0",
                       "count_down": left(tr[1]) if tr else "0"})
    return d


def transfer_to_me(o, a):
    """An order of another courier of a's team, in transfer to a or to the whole team."""
    tr = o["_transfer"]
    return bool(tr) and o["_courier"] != a["courier_id"] and o["_team"] == a["team"]["team_id"] \
        and tr[0] in (a["courier_id"], "all")


def order_list(p, a, kind):
    me, team, t = a["courier_id"], a["team"]["team_id"], time.time()
    bt, merchant = p.get("business_type", ""), p.get("merchant_id", "")

    def want(o):
        if bt not in ("", "0") and o["business_type"] != bt or merchant and o["_merchant"] != merchant:
            return False
        if kind == "0":
            return (o["status"] == "2" and o["_team"] == team
                    or o["status"] == "3" and o["_courier"] == me
                    or transfer_to_me(o, a) and o["_transfer"][1] > t)
        return o["_courier"] == me and o["status"] in {"1": ("4",), "2": ("5",), "3": ("6", "7")}[kind]
    if kind not in ("0", "1", "2", "3"):
        raise ApiError(400, "type 参数错误")
    found = sorted((o for o in STATE.orders.values() if want(o)),
                   key=lambda o: (o["_created"], int(o["order_id"])), reverse=True)
    return {"orders": [order_json(o, a) for o in page_of(found, p)]}


def own_order(p, a, statuses=None):
    """The logged-in courier's order named by order_id, in one of statuses if given."""
    o = STATE.orders.get(p.get("order_id", ""))
    if not o or o["_courier"] != a["courier_id"]:
        raise ApiError(400, "订单不存在")
    if statuses and o["status"] not in statuses:
        raise ApiError(400, "订单状态已变化，请刷新")
    return o


def add_log(o, n):
    o["order_log"].append({"progress_status": str(n), "time": fmt(time.time())})


def deliver(o, a, p, check_distance):
    """Status 5 -> 6 unless a rule stops it (then the order stays as it was)."""
    if o["_transfer"]:
        raise ApiError(206, "订单转单中，请先结束转单")
    if int(a["picture_proof"]) and not o["picture_proof"]:
        raise ApiError(400, "请先上传送达照片")
    if o["pay_type"] == 2 and o["pay_status"] == "1":
        raise ApiError(201, "请让顾客扫码完成线下支付")
    code = p.get("receive_code", "").strip()
    if o["_code"] and code != o["_code"]:
        raise ApiError(202, "收件码错误" if code else "请输入收件码")
    m = metres(p.get("tag", ""), o["customer_tag"])
    if check_distance and p.get("directconfirm") != "1" and m is not None and m > NEAR:
        raise ApiError(214, "您距离送达点%.1fkm，确定已送达？" % (m / 1000))
    t = time.time()
    o.update(status="6", consume=int(t - o["_created"]), over_time=max(0, int(t - o["_deadline"])))
    add_log(o, 5)
    return []


def img_fee(o, p):
    """(pay_fee, distance) strings of a photo order sent from its shop to tag."""
    m = metres(o["get_tag"], p.get("tag", "").strip())
    if m is None:
        raise ApiError(400, "请先定位")
    try:
        kg = float(p.get("weight") or 0)
    except ValueError:
        raise ApiError(400, "重量参数错误")
    km = round(m / 1000, 2)
    return "%.2f" % (5 + 1.5 * max(0, km - 3) + max(0, kg - 5)), "%.2f" % km


def photo_order(p, a, statuses=None):
    o = own_order(p, a, statuses)
    if not o["_photo"]:
        raise ApiError(400, "该订单不是拍照下单")
    return o


@api("getOrders", auth=True)
def get_orders(p, a):
    # is_rest "1": the courier is off duty (a "rest" flag on the account) and takes no new orders
    return dict(order_list(p, a, p.get("type") or "0"), is_rest="1" if a.get("rest") else "0")


@api("getHistoryOrders", auth=True)
def get_history_orders(p, a):
    return order_list({"page": p.get("page"), "size": p.get("size")}, a, "3")


@api("getOrderInfo", auth=True)
def get_order_info(p, a):
    o = STATE.orders.get(p.get("order_id", ""))
    if not o or not (o["_courier"] == a["courier_id"] or transfer_to_me(o, a)
                     or o["status"] == "2" and o["_team"] == a["team"]["team_id"]):
        raise ApiError(400, "订单不存在")
    return order_json(o, a)


@api("grabOrder", auth=True)
def grab_order(p, a):
    o = STATE.orders.get(p.get("order_id", ""))
    if not o or o["_team"] != a["team"]["team_id"]:
        raise ApiError(400, "订单不存在")
    if o["status"] != "2":
        raise ApiError(400, "订单已被抢")
    if o["_open"] > time.time():
        raise ApiError(400, "抢单倒计时未结束")
    o.update(status="4", _courier=a["courier_id"])
    add_log(o, 1)
    return []


@api("acceptOrder", auth=True)
def accept_order(p, a):
    o = own_order(p, a, ("3",))
    o["status"] = "4"
    add_log(o, 2)
    return []


@api("denyOrder", auth=True)
def deny_order(p, a):
    own_order(p, a, ("3",)).update(status="2", _courier=None, _open=0)
    return []


@api("arriveOrder", auth=True)
def arrive_order(p, a):
    o = own_order(p, a, ("4",))
    o["arrive_times"] += 1
    if o["arrive_times"] == 1:
        add_log(o, 3)
    return []


@api("leaveSendOrder", auth=True)
def leave_send_order(p, a):
    o = own_order(p, a, ("4",))
    if not o["arrive_times"] and o["business_type"] != "4":  # a help order has no shop to arrive at
        raise ApiError(400, "请先到店")
    if int(a["picture_proof"]) and not o["leave_picture_proof"]:
        raise ApiError(400, "请先上传取货照片")
    o["status"] = "5"
    add_log(o, 4)
    return []


@api("overOrder", auth=True)
def over_order(p, a):
    o = own_order(p, a, ("5",))
    if o["need_calc_status"] == "1":
        raise ApiError(400, "请先补全订单信息")
    return deliver(o, a, p, True)


@api("sendReceiveCodeVoice", auth=True)
def send_receive_code_voice(p, a):
    o = own_order(p, a)
    if not o["_code"]:
        raise ApiError(400, "该订单无需收件码")
    emit(f"RECEIPT {o['order_id']} {o['_code']}")
    return []


@api("getPayCodeImg", auth=True)
def get_pay_code_img(p, a):
    o = own_order(p, a)
    name = f"paycode_{o['order_id']}.png"
    STATE.files.setdefault(name, photo_png(int(o["order_id"]), name))
    return {"url": file_url(name)}


@api("/test/payOrder")
def test_pay_order(p, acct):
    # Not an app endpoint: the customer's side paying an offline order (pay_type 2), which
    # nothing in the courier app can do. Tests call it; it is the only way an order gets paid.
    o = STATE.orders.get(p.get("order_id", ""))
    if not o:
        raise ApiError(400, "订单不存在")
    o["pay_status"] = "2"
    return []


@api("uploadPicture", auth=True)
def upload_picture(p, a):
    o = own_order(p, a)
    f = p.get("file")
    if not isinstance(f, tuple) or not f[1]:
        raise ApiError(400, "请选择图片")
    name = f"upload_{sum(n.startswith('upload_') for n in STATE.files) + 1}.jpg"
    STATE.files[name] = f[1]
    o["leave_picture_proof" if p.get("from") == "1" else "picture_proof"].append(name)
    return {"url": file_url(name)}


@api("acceptTransferOrder", auth=True)
def accept_transfer_order(p, a):
    o = STATE.orders.get(p.get("order_id", ""))
    if not o or not transfer_to_me(o, a) or o["_transfer"][1] <= time.time():
        raise ApiError(400, "转单已结束")
    o.update(_courier=a["courier_id"], _transfer=None)
    return []


@api("finishTransferOrder", auth=True)
def finish_transfer_order(p, a):
    own_order(p, a)["_transfer"] = None
    return []


def start_transfer(p, a, to, allowed):
    if allowed == "-1":
        raise ApiError(400, "您没有转单权限")
    o = own_order(p, a, ("4", "5"))
    if o["_transfer"]:
        raise ApiError(400, "订单已在转单中")
    o["_transfer"] = (to, time.time() + TRANSFER_TIME)
    return []


def team_mates(a):
    team = a["team"]["team_id"]
    return [c for c in STATE.accounts.values()
            if team != "0" and c["team"]["team_id"] == team and c is not a]


@api("transferAll", auth=True)
def transfer_all(p, a):
    return start_transfer(p, a, "all", a["transfer"].get("transfer_group"))


@api("getTransferCouriers", auth=True)
def get_transfer_couriers(p, a):
    own_order(p, a)
    return [{k: c[k] for k in ("courier_id", "name", "tel")} for c in team_mates(a)]


@api("transferCourier", auth=True)
def transfer_courier(p, a):
    if p.get("courier_id") not in [c["courier_id"] for c in team_mates(a)]:
        raise ApiError(400, "骑手不存在")
    return start_transfer(p, a, p["courier_id"], a["transfer"].get("transfer_courier"))


def add_abnormal(p, a, reason, status_text):
    if not reason:
        raise ApiError(400, "请选择异常原因")
    own_order(p, a)["abnormal_info"].append(
        {"reason": reason, "time": fmt(time.time()), "status_text": status_text})
    return []


@api("makeAbnormal", auth=True)
def make_abnormal(p, a):
    reason, note = p.get("reason", "").strip(), p.get("note", "").strip()
    return add_abnormal(p, a, reason + ("：" + note if reason and note else ""), "待处理")


@api("updateAbnormalReson", auth=True)
def update_abnormal_reson(p, a):
    return add_abnormal(p, a, p.get("reason", "").strip(), "已记录")


@api("getGoodsList", auth=True)
def get_goods_list(p, a):
    return json.loads(json.dumps(STATE.goods))


@api("calcImgOrder", auth=True)
def calc_img_order(p, a):
    fee, km = img_fee(photo_order(p, a), p)
    if float(km) > 50:
        # the app reads pay_fee and distance from the whole body of this reply
        raise ApiError(202, "定位异常", pay_fee=fee, distance=km)
    return {"pay_fee": fee, "distance": km}


@api("overImgOrder", auth=True)
def over_img_order(p, a):
    o = photo_order(p, a, ("5",))
    fee, km = img_fee(o, p)
    item = next((g["item"] for g in STATE.goods["items"] if g["id"] == p.get("item_id")), "")
    o.update(customer_address=p.get("address", ""), customer_tag=p["tag"].strip(),
             customer_name=p.get("name", ""), customer_tel=p.get("tel", ""), item_id=p.get("item_id", ""),
             item_name=item, weight=p.get("weight", ""), pay_fee=fee, distance=km, need_calc_status="0")
    return deliver(o, a, p, False)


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

    def reply(self, code, msg, data, status=200, extra=None):
        body = json.dumps({"code": code, "msg": msg, "data": data, **(extra or {})}, ensure_ascii=False)
        self.send(status, body.encode(), "application/json; charset=utf-8")
        emit(f"LOG {self.command} {self.path} -> {code} {msg}")

    def do_GET(self):
        path = urlsplit(self.path).path
        if path.startswith("/files/") and path[7:] in STATE.files:
            # No JPEG encoder in the standard library: the .jpeg names carry
            # PNG bytes, labelled image/jpeg as the app expects.
            return self.send(200, STATE.files[path[7:]],
                             "image/png" if path.endswith(".png") else "image/jpeg")
        self.reply(404, "not found", [], 404)

    def do_POST(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        name = url.path[5:] if url.path.startswith("/api/") else url.path   # or /test/...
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
            self.reply(e.code, e.msg, [], extra=e.extra)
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
