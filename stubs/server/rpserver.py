#!/usr/bin/env python3
"""rpserver.py - Stand-in für den Datenserver der Firma (R.string.basedataurl), nur geschrieben,
um die App hier laufen zu lassen. Python 3, nur Standardbibliothek.

Beantwortet GET /rpdata?id=..&maxrec=..&kdnr=..&pwd=..&scode=..&telid=.. (+ Extras) so, wie
shared/PROTOCOL.md es beschreibt; jede Antwort wird aus daten.json (liegt daneben) berechnet.
Warenkorb und neue Aufträge werden nur im Speicher gehalten, solange der Server läuft.
Dazu /appinfo.txt (Zeile 1 neuester versionCode, Zeile 2 Info-URL) und kleine HTML-Seiten
für /, /doku.html und /download.html. Alle Antworten in ISO-8859-1.

Start:  python3 rpserver.py [PORT]    (oder Umgebungsvariable RPSERVER_PORT; Standard 18765)
Der Server hört nur auf 127.0.0.1.
"""
import datetime
import json
import os
import sys
from html import escape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HIER = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HIER, "daten.json"), encoding="utf-8") as f:
    D = json.load(f)

ARTIKEL = {a["nr"]: a for a in D["artikel"]}
WGRUPPEN = list(dict.fromkeys(a["wg"] for a in D["artikel"]))  # Reihenfolge der Warengruppen
WOCHENTAGE = ["Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag"]
FEHLER_ANMELDUNG = "Anmeldung fehlgeschlagen: Kundennummer, Passwort oder Code ist falsch."


def position(p):
    """Position aus daten.json: [Artikelnr, Gebinde, Preis] oder ein Text (Textzeile)."""
    if isinstance(p, str):
        return {"text": p}
    a = ARTIKEL[p[0]]
    return {"nr": p[0], "m": p[1], "i": a["inh"], "va": a["va"], "vk": p[2]}


for liste in ("rechnungen", "lieferscheine", "auftraege"):
    for beleg in D[liste]:
        beleg["pos"] = [position(p) for p in beleg["pos"]]

# Warenkorb je Kunde: {kdnr: {artnr: [menge, bemerkung, in_stueck]}}, vorbelegt aus daten.json
WARENKORB = {k["kdnr"]: {p[0]: [p[1], p[2], p[3]] for p in k.get("warenkorb", [])}
             for k in D["kunden"]}


# ---------- Formate ----------

def zahl(x):
    """Menge ohne überflüssige Nullen: 5, 2.35, -4."""
    return ("%.3f" % x).rstrip("0").rstrip(".")


def betrag(x):
    return "%.2f" % (round(x, 2) + 0.0)


def tag(tage):
    return datetime.date.today() - datetime.timedelta(days=tage)


def dbdatum(d, zeit="00:00"):
    return d.strftime("%Y-%m-%d ") + zeit + ":00"


def ddatum(beleg):
    """Belegdatum: relativ (tage) aus daten.json oder fest (datum) bei neuen Aufträgen."""
    return beleg["datum"] if "datum" in beleg else tag(beleg["tage"])


def ldatum(beleg):
    if "ldatum" in beleg:
        return beleg["ldatum"]
    return tag(beleg["ltage"]) if "ltage" in beleg else None


def ymd(beleg):
    return ddatum(beleg).strftime("%Y%m%d")


# ---------- Berechnungen ----------

def zeilenwert(p):
    return round(p["m"] * p["i"] * p["vk"], 2)


def netto(beleg):
    return sum(zeilenwert(p) for p in beleg["pos"] if "nr" in p)


def brutto(beleg):
    return sum(zeilenwert(p) * (1 + ARTIKEL[p["nr"]]["mwst"] / 100.0)
               for p in beleg["pos"] if "nr" in p)


def preis(a, art):
    """Preis für Zufuhr (Z) oder Abholung (A) und Aktionskennzeichen."""
    i = 1 if art == "A" else 0
    if "aktion" in a:
        return a["aktion"][i], "A"
    return a["vk"][i], " "


def bestellmenge(pos):
    """BM: "[st]menge|bemerkung" oder None, wenn der Artikel nicht im Warenkorb liegt."""
    if pos is None:
        return None
    return ("st" if pos[2] else "") + zahl(pos[0]) + "|" + pos[1]


class Anmeldung:
    """Der angemeldete Kunde; mit G vor der Kundennummer alle Kunden seiner Gruppe."""

    def __init__(self, kunde, gruppe):
        self.kunde = kunde
        if gruppe and kunde["gruppe"]:
            self.kunden = [k for k in D["kunden"] if k["gruppe"] == kunde["gruppe"]]
            self.name = D["gruppen"][kunde["gruppe"]]
        else:
            self.kunden = [kunde]
            self.name = kunde["name"]
        self.kdnrs = [k["kdnr"] for k in self.kunden]
        self.gekauft = {p["nr"] for b in self.belege("rechnungen") for p in b["pos"] if "nr" in p}

    def belege(self, liste):
        return [b for b in D[liste] if b["kdnr"] in self.kdnrs]

    def beleg(self, liste, q, feld):
        """Den Beleg, den rekdnr und anr nennen (nur eigene Kunden)."""
        for b in self.belege(liste):
            if b["kdnr"] == q.get("rekdnr", "").strip() and b[feld] == q.get("anr", "").strip():
                if liste != "rechnungen" or q.get("tabid", b["h"]) in ("", b["h"]):
                    return b
        return None


def anmelden(q):
    kdnr = q.get("kdnr", "")
    gruppe = kdnr.startswith("G")
    if gruppe:
        kdnr = kdnr[1:]
    for k in D["kunden"]:
        if k["kdnr"] == kdnr and k["pwd"] == q.get("pwd") and k["scode"] == q.get("scode"):
            return Anmeldung(k, gruppe)
    return None


# ---------- Zeilen ----------

def artikel_zeilen(ang, q, artikel, mit_vka=False):
    """Artikelzeilen wie für 1, 2 und 10; W = Warengruppe über dem ersten Artikel jeder Gruppe."""
    art = q.get("price", "Z")
    korb = WARENKORB[ang.kunde["kdnr"]]
    zeilen, vorher = [], None
    for a in sorted(artikel, key=lambda a: WGRUPPEN.index(a["wg"])):
        p, kzakt = preis(a, art)
        pi = a.get("rot", "") + ("F" if a.get("vielfache") else "") \
            + ("J" if a.get("info") else "") + a.get("vorlauf", "")
        z = {"W": a["wg"] if a["wg"] != vorher else "", "NR": a["nr"], "BEZ": a["bez"],
             "INH": zahl(a["inh"]), "VA": a["va"], "VK": betrag(p) + kzakt + a.get("pfand", " "),
             "IHS": "J" if a.get("zutaten") else "N", "PI": pi,
             "ORD": "J" if a["nr"] in ang.gekauft else "N", "AB": str(a.get("bilder", 0)),
             "BM": bestellmenge(korb.get(a["nr"]))}
        if mit_vka:
            z["VKA"] = betrag(a["vka"][1 if art == "A" else 0]) if "vka" in a else None
        zeilen.append(z)
        vorher = a["wg"]
    return zeilen


def posten_zeilen(beleg):
    """Zeilen eines Belegs für 51, 61, 71, 81; ohne NR eine Textzeile."""
    if beleg is None:
        return []
    zeilen = []
    for p in beleg["pos"]:
        if "nr" not in p:
            zeilen.append({"M": None, "NR": "", "BEZ": p["text"], "I": None, "VA": None,
                           "VK": None, "A": None, "P": None, "Z": None})
            continue
        a = ARTIKEL[p["nr"]]
        zeilen.append({"M": zahl(p["m"]), "NR": p["nr"], "BEZ": a["bez"], "I": zahl(p["i"]),
                       "VA": p["va"], "VK": betrag(p["vk"]),
                       "A": "A" if p["vk"] in a.get("aktion", []) else "",
                       "P": a.get("pfand", ""), "Z": betrag(zeilenwert(p))})
    return zeilen


def je_kunde(ang, belege, zeile):
    """Zeilen je Kunde, neueste zuerst; KDNR mit "-" vor allen außer der ersten eines Kunden."""
    zeilen = []
    for kdnr in ang.kdnrs:
        eigene = [b for b in belege if b["kdnr"] == kdnr]
        eigene.sort(key=lambda b: (ddatum(b), b.get("zeit", "")), reverse=True)
        for j, b in enumerate(eigene):
            z = {"KDNR": ("-" if j else "") + kdnr}
            z.update(zeile(b))
            zeilen.append(z)
    return zeilen


def im_zeitraum(belege, q):
    return [b for b in belege if q.get("sdate", "") <= ymd(b) <= q.get("edate", "")]


# ---------- Abfragen ----------

def angebote(ang, q):  # 1
    return artikel_zeilen(ang, q, [a for a in D["artikel"] if "aktion" in a])


def suche(ang, q):  # 2
    cond, typ, restrict = q.get("cond", "").strip(), q.get("condtype", "T"), q.get("restrict", "")

    def passt(a):
        if "A" in restrict and "aktion" not in a:
            return False
        if "K" in restrict and a["nr"] not in ang.gekauft:
            return False
        if not cond:
            return True
        if typ == "A":
            return a["nr"].lstrip("0") == cond.lstrip("0")
        if typ == "E":
            return a.get("ean") == cond
        name = a["bez"].lower()
        for wort in cond.lower().split():  # "-wort": darf nicht vorkommen, "_": Leerzeichen
            wort = wort.replace("_", " ")
            if wort.startswith("-"):
                if wort[1:] and wort[1:] in name:
                    return False
            elif wort.lstrip("+") not in name:
                return False
        return True

    return artikel_zeilen(ang, q, [a for a in D["artikel"] if passt(a)], mit_vka=True)


def umsatz(ang, q):  # 3
    jahre = {}
    for b in ang.belege("rechnungen"):
        d = ddatum(b)
        jahre.setdefault(d.year, [0.0] * 12)[d.month - 1] += netto(b)
    zeilen = []
    for jahr in sorted(jahre, reverse=True):
        z, summe = {"JAHR": str(jahr)}, 0.0
        for m, u in enumerate(jahre[jahr], 1):
            summe += u
            z["U%02d" % m], z["A%02d" % m] = betrag(u), betrag(summe)
        z["UGES"] = z["AGES"] = betrag(summe)
        zeilen.append(z)
    return zeilen


def artikelstatistik(ang, q):  # 4
    summen = {}
    for b in im_zeitraum(ang.belege("rechnungen"), q):
        for p in b["pos"]:
            if "nr" in p:
                s = summen.setdefault(p["nr"], [0.0, 0.0])
                s[0] += p["m"] * p["i"]
                s[1] += zeilenwert(p)
    gruppiert = q.get("group") == "W"
    zeilen, vorher = [], None
    for nr in sorted(summen, key=lambda n: (WGRUPPEN.index(ARTIKEL[n]["wg"]) if gruppiert else 0, n)):
        a = ARTIKEL[nr]
        zeilen.append({"W": a["wg"] if gruppiert and a["wg"] != vorher else "", "NR": nr,
                       "BEZ": a["bez"], "M": zahl(summen[nr][0]), "VA": a["va"],
                       "U": betrag(summen[nr][1])})
        vorher = a["wg"]
    return zeilen


def rechnungen(ang, q):  # 5
    return je_kunde(ang, im_zeitraum(ang.belege("rechnungen"), q), lambda b: {
        "H": b["h"], "NR": b["nr"], "ANR": b["anr"], "D": dbdatum(ddatum(b), b["zeit"]),
        "AZ": b["az"], "Z": b["za"], "N": betrag(netto(b)), "B": betrag(brutto(b))})


def offene_posten(ang, q):  # 6
    belege = []
    for op in D["offene_posten"]:
        for b in ang.belege("rechnungen"):
            if b["nr"] == op["nr"]:
                belege.append(dict(b, op=op))
    return je_kunde(ang, belege, lambda b: {
        "NR": b["nr"], "D": dbdatum(ddatum(b), b["zeit"]), "B": betrag(brutto(b)),
        "BDAT": dbdatum(tag(b["op"]["btage"]) if "btage" in b["op"] else ddatum(b)),
        "MS": b["op"]["ms"], "BT": b["op"]["bt"]})


def lieferscheine(ang, q):  # 7
    return je_kunde(ang, ang.belege("lieferscheine"), lambda b: {
        "ANR": b["anr"], "D": dbdatum(ddatum(b)),
        "LD": dbdatum(ldatum(b)) if ldatum(b) else None, "AZ": b["az"], "V": b["v"],
        "N": betrag(netto(b)), "T": b["t"]})


def auftraege(ang, q):  # 8
    return je_kunde(ang, ang.belege("auftraege"), lambda b: {
        "ANR": b["anr"], "D": dbdatum(ddatum(b), b.get("zeit", "00:00")),
        "LD": dbdatum(ldatum(b)) if ldatum(b) else None, "AZ": b["az"], "S": b["s"],
        "N": betrag(netto(b)), "K": b["k"], "T": b["t"]})


def warenkorb_setzen(ang, q):  # 9
    korb = WARENKORB[ang.kunde["kdnr"]]
    nr = q.get("itemno", "").strip()
    try:
        menge = float(q.get("quantity", "").replace(",", "."))
    except ValueError:
        menge = -1
    if nr == "0" and menge == 0:
        korb.clear()
        return [{"ANTWORT": "Der Warenkorb wurde geleert."}]
    a = ARTIKEL.get(nr)
    if a is None:
        return [{"ANTWORT": "FEHLER: Artikel %s ist unbekannt." % nr}]
    if menge < 0:
        return [{"ANTWORT": "FEHLER: Die Menge '%s' ist ungültig." % q.get("quantity", "")}]
    if menge == 0:
        if korb.pop(nr, None) is None:
            return [{"ANTWORT": "Artikel %s %s ist nicht im Warenkorb." % (nr, a["bez"])}]
        return [{"ANTWORT": "Artikel %s %s wurde aus dem Warenkorb entfernt." % (nr, a["bez"])}]
    stueck = q.get("va") == "st"
    was = "Menge im Warenkorb auf %s %s geändert" if nr in korb else "%s %s in den Warenkorb gelegt"
    korb[nr] = [menge, q.get("remark", "").strip(), stueck]
    return [{"ANTWORT": "Artikel %s %s: " % (nr, a["bez"])
             + was % (zahl(menge), "ST" if stueck else a["va"]) + "."}]


def warenkorb(ang, q):  # 10
    korb = WARENKORB[ang.kunde["kdnr"]]
    zeilen = artikel_zeilen(ang, q, [ARTIKEL[nr] for nr in korb])
    return ang.name + "$$$" + ang.kunde["liefertage"], zeilen


def bestellen(ang, q):  # 11
    korb = WARENKORB[ang.kunde["kdnr"]]
    if not korb:
        return [{"ANTWORT": "FEHLER: Der Warenkorb ist leer."}]
    try:
        termin = datetime.datetime.strptime(q.get("sdate", ""), "%Y%m%d").date()
    except ValueError:
        return [{"ANTWORT": "FEHLER: Das Datum '%s' ist ungültig." % q.get("sdate", "")}]
    if termin < datetime.date.today():
        return [{"ANTWORT": "FEHLER: Der %s liegt in der Vergangenheit." % termin.strftime("%d.%m.%Y")}]
    art = "A" if q.get("price") == "A" else "Z"
    pos = []
    for nr, (menge, bemerkung, stueck) in korb.items():
        a = ARTIKEL[nr]
        pos.append({"nr": nr, "m": menge, "i": 1, "va": "ST" if stueck else a["va"],
                    "vk": preis(a, art)[0]})
        if bemerkung:
            pos.append({"text": bemerkung})
    jetzt = datetime.datetime.now()
    auftrag = {"kdnr": ang.kunde["kdnr"], "anr": str(max(int(b["anr"]) for b in D["auftraege"]) + 1),
               "datum": jetzt.date(), "zeit": jetzt.strftime("%H:%M"), "ldatum": termin, "az": art,
               "s": None, "k": None, "t": q.get("remark", "").strip() or None, "pos": pos}
    D["auftraege"].append(auftrag)
    korb.clear()
    return [{"ANTWORT": "Vielen Dank! Ihr Auftrag %s über %s EUR netto für den %s ist eingegangen."
             % (auftrag["anr"], betrag(netto(auftrag)), termin.strftime("%d.%m.%Y"))}]


def fahrzeug(ang, q):  # 12
    for k in [ang.kunde] + ang.kunden:
        if k.get("fahrzeug"):
            return [{"ANTWORT": "B:%s L:%s" % (k["fahrzeug"]["lat"], k["fahrzeug"]["lng"])}]
    return [{"ANTWORT": "Zur Zeit ist kein Fahrzeug zu Ihnen unterwegs."}]


def liefertermine(ang, q):  # 13
    abholen = q.get("price") == "A"
    zeilen = []
    for n in range(1, 15):
        d = datetime.date.today() + datetime.timedelta(days=n)
        wt = d.isoweekday()
        if (wt <= 6) if abholen else (str(wt) in ang.kunde["liefertage"]):
            zeit = D["abholzeit"] if abholen else ang.kunde["lieferzeit"]
            zeilen.append({"ZT": "%s, %s" % (WOCHENTAGE[wt - 1], zeit), "D": dbdatum(d)})
    return zeilen


def produktinfo(ang, q):  # 100
    a = ARTIKEL.get(q.get("itemno", "").strip())
    return [{"INFO1": a.get("info")}] if a else []


def inhaltsstoffe(ang, q):  # 101
    a = ARTIKEL.get(q.get("itemno", "").strip())
    return [{"T": t} for t in a.get("zutaten", [])] if a else []


ABFRAGEN = {
    "1": angebote, "2": suche, "3": umsatz, "4": artikelstatistik, "5": rechnungen,
    "51": lambda ang, q: posten_zeilen(ang.beleg("rechnungen", q, "anr")),
    "6": offene_posten,
    "61": lambda ang, q: posten_zeilen(ang.beleg("rechnungen", q, "nr")),
    "7": lieferscheine,
    "71": lambda ang, q: posten_zeilen(ang.beleg("lieferscheine", q, "anr")),
    "8": auftraege,
    "81": lambda ang, q: posten_zeilen(ang.beleg("auftraege", q, "anr")),
    "9": warenkorb_setzen, "10": warenkorb, "11": bestellen, "12": fahrzeug,
    "13": liefertermine, "100": produktinfo, "101": inhaltsstoffe,
}


def rpdata(q):
    """Die JSON-Antwort auf /rpdata."""
    ang = anmelden(q)
    if ang is None:
        return {"rpresult": [{"status": "FEHLER", "text": FEHLER_ANMELDUNG}], "rpdata": []}
    abfrage = q.get("id", "")
    if abfrage == "999":
        status = "-" if ang.kunde["gesperrt"] else "OK"
        return {"rpresult": [{"status": status, "text": ang.name}], "rpdata": []}
    if abfrage not in ABFRAGEN:
        return {"rpresult": [{"status": "FEHLER", "text": "Unbekannte Abfrage id=%s." % abfrage}],
                "rpdata": []}
    ergebnis = ABFRAGEN[abfrage](ang, q)
    text, zeilen = ergebnis if isinstance(ergebnis, tuple) else (ang.name, ergebnis)
    maxrec = q.get("maxrec", "")
    if maxrec.isdigit() and int(maxrec) > 0:
        zeilen = zeilen[:int(maxrec)]
    return {"rpresult": [{"status": "OK", "text": text}], "rpdata": zeilen}


def seite(titel, text):
    return ("<!DOCTYPE html><html><head><meta charset=\"ISO-8859-1\"><title>%s</title></head>"
            "<body><h1>%s</h1><p>%s</p></body></html>\n" % (escape(titel), escape(titel), escape(text)))


def bilderseite(q):  # 102
    ang, a = anmelden(q), ARTIKEL.get(q.get("itemno", "").strip())
    if ang is None:
        return seite("Artikelbilder", FEHLER_ANMELDUNG)
    if a is None:
        return seite("Artikelbilder", "Artikel %s ist unbekannt." % q.get("itemno", ""))
    n = a.get("bilder", 0)
    return seite("Artikel %s %s" % (a["nr"], a["bez"]), "%d %s" % (n, "Bild" if n == 1 else "Bilder"))


SEITEN = {
    "/": ("DORVOLIX", "Ersatz-Datenserver für die DORVOLIX-App (nur zum Ausprobieren)."),
    "/doku.html": ("Dokumentation", "Die Dokumentation der App ist hier nicht verfügbar."),
    "/download.html": ("Download", "Der Download der App ist hier nicht verfügbar."),
}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        teile = urlsplit(self.path)
        q = {k: v[0] for k, v in
             parse_qs(teile.query, keep_blank_values=True, encoding="latin-1").items()}
        if teile.path == "/rpdata" and q.get("id") == "102":
            self.senden(bilderseite(q), "text/html")
        elif teile.path == "/rpdata":
            self.senden(json.dumps(rpdata(q), ensure_ascii=False), "application/json")
        elif teile.path == "/appinfo.txt":
            self.senden("%d\n%s\n" % (D["app"]["version"], D["app"]["info_url"]), "text/plain")
        elif teile.path in SEITEN:
            self.senden(seite(*SEITEN[teile.path]), "text/html")
        else:
            self.send_error(404)

    def senden(self, text, typ):
        daten = text.encode("latin-1", "replace")
        self.send_response(200)
        self.send_header("Content-Type", typ + "; charset=ISO-8859-1")
        self.send_header("Content-Length", str(len(daten)))
        self.end_headers()
        self.wfile.write(daten)


if __name__ == "__main__":
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("RPSERVER_PORT", "18765"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("rpserver: http://localhost:%d/rpdata" % port, flush=True)
    server.serve_forever()
