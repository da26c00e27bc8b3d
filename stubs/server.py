# Stand-in HTTPS server for the outside hosts the app names: cloud SQL API, consultas.php, licence server (always refuses), update manifest, company page and banner.
import base64
import datetime
import decimal
import json
import os
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

import pymysql

HERE = os.path.dirname(os.path.abspath(__file__))
CHECKIN = {"checkin.example", "www.checkin.example"}
CONSULTAS = CHECKIN | {"cycling.example", "www.cycling.example"}
# consultas.php answers from the cloud side's own database.
CLOUD_DB = dict(host="localhost", user="solralor", password="solralor", database="nube")
PAGES = {
    "/pagina.html": "Página de la empresa",
    "/banner.html": "Promociones de la semana",
    "/pago.html": "Pago de licencia",
}


def b64(text):
    return base64.b64decode(text or "").decode("utf-8")


def bind(conn, sql, params):
    """Puts each parameter, as a literal, where the app's clients bind one: %s, ? or @pN outside quotes and comments."""
    out, used, i, pos, quote, mode = [], set(), 0, 0, None, 0
    while pos < len(sql):
        c, n = sql[pos], sql[pos + 1:pos + 2]
        if mode == 1:
            out.append(c)
            mode = 0 if c == "\n" else 1
        elif mode == 2:
            out.append(c)
            if c == "*" and n == "/":
                out.append(n)
                pos, mode = pos + 1, 0
        elif quote:
            out.append(c)
            if c == "\\" and n or c == quote and n == quote:
                out.append(n)
                pos += 1
            elif c == quote:
                quote = None
        elif c in "'\"`":
            quote = c
            out.append(c)
        elif c == "#" or c == "-" and n == "-" and sql[pos + 2:pos + 3].isspace():
            mode = 1
            out.append(c)
        elif c == "/" and n == "*":
            out.append("/*")
            pos, mode = pos + 1, 2
        elif c == "%" and n == "s" and not sql[pos - 1:pos].isalnum() and not sql[pos + 2:pos + 3].isalnum():
            out.append(conn.literal(params[i]))
            used.add(i)
            i, pos = i + 1, pos + 1
        elif c == "?" or c == "@" and n == "p" and sql[pos + 2:pos + 3].isdigit():
            if c == "@":
                end = pos + 2
                while sql[end:end + 1].isdigit():
                    end += 1
                k, pos = int(sql[pos + 2:end]), end - 1
            else:
                k, i = i, i + 1
            out.append(conn.literal(params[k]))
            used.add(k)
        else:
            out.append(c)
        pos += 1
    if len(used) != len(params):
        raise ValueError("La cantidad de parámetros SQL no coincide con la consulta.")
    return "".join(out)


def cell(value):
    if isinstance(value, (bytes, bytearray)):
        return base64.b64encode(value).decode("ascii")
    if isinstance(value, (decimal.Decimal, datetime.date, datetime.time, datetime.timedelta)):
        return str(value)
    return value


def run_sql(sql, params, **db):
    conn = pymysql.connect(charset="utf8mb4", autocommit=True, connect_timeout=10, **db)
    try:
        with conn.cursor() as cur:
            cur.execute(bind(conn, sql, params))
            names = [d[0] for d in cur.description or []]
            return [dict(zip(names, map(cell, row))) for row in cur.fetchall()] if names else []
    finally:
        conn.close()


def cloud_sql(body):
    if b64(body.get("tipo_b64")) != "CONSULTAR":
        raise ValueError("Tipo de operación no soportado.")
    return run_sql(b64(body.get("sql_b64")), json.loads(b64(body.get("params_b64")) or "[]"),
                   host=b64(body.get("servidor_b64")), user=b64(body.get("usuario_b64")),
                   password=b64(body.get("clave_b64")), database=b64(body.get("base_b64")))


def consultas(body):
    return run_sql(b64(body.get("sql_b64")), body.get("parametros") or [], **CLOUD_DB)


class Handler(BaseHTTPRequestHandler):
    timeout = 60

    def reply(self, status, data, kind="application/json; charset=utf-8"):
        raw = (json.dumps(data, ensure_ascii=False) if not isinstance(data, str) else data).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def host(self):
        return (self.headers.get("Host") or "").split(":")[0].lower()

    def do_GET(self):
        url = urlsplit(self.path)
        if self.host() == "licencias.example" and url.path == "/api/tv_validar_licencia.php":
            device = parse_qs(url.query).get("id_dispositivo", [""])[0]
            self.reply(200, {"ok": True, "activa": False, "es_demo": False, "id_dispositivo": device,
                             "mensaje": "Este dispositivo no tiene una licencia activa.", "vence": "",
                             "link_pago": "https://checkin.example/pago.html"})
        elif self.host() == "updates.example" and url.path == "/descargas/solralor_precios.json":
            with open(os.path.join(HERE, "solralor_precios.json"), encoding="utf-8") as manifest:
                self.reply(200, manifest.read())
        elif self.host() in CHECKIN and url.path in PAGES:
            title = PAGES[url.path]
            self.reply(200, f"<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>{title}</title></head>"
                            f"<body><h1>{title}</h1></body></html>", "text/html; charset=utf-8")
        else:
            self.reply(404, {"status": "error", "mensaje": "No encontrado."})

    def do_POST(self):
        path = urlsplit(self.path).path
        if self.host() in CHECKIN and path == "/api/sql_cloud.php":
            action = cloud_sql
        elif self.host() in CONSULTAS and path == "/consultas.php":
            action = consultas
        else:
            return self.reply(404, {"status": "error", "mensaje": "No encontrado."})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
            self.reply(200, {"status": "success", "data": action(body)})
        except Exception as error:
            self.reply(200, {"status": "error", "mensaje": str(error)})


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def get_request(self):
        sock, address = self.socket.accept()
        return TLS.wrap_socket(sock, server_side=True, do_handshake_on_connect=False), address


if __name__ == "__main__":
    TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    TLS.load_cert_chain(sys.argv[1], sys.argv[2])
    Server(("127.0.0.1", 443), Handler).serve_forever()
