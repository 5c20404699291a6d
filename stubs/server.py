# Stand-in for the app's database and translation servers (not the real service).
#
# Builds the SQLite files from stubs/sql/*.sql into stubs/build/, gzips them, then serves on
# 127.0.0.1 only:
#   /db/infos.txt            the list the downloader reads (NAME EPOCH_MS SIZE GZSIZE MD5_OF_GZ URL...)
#   /db/infos-fallback.txt   the same list, each line with a missing and a corrupt URL before the good one
#   /db/NAME.gz              the gzipped database
#   /api/get                 MyMemory-like translation (JSON)
#   /dictionary.ashx         Bing-like dictionary (JavaScript callback)
#   /m/translate             Google-like cookie page, /translate_a/t Google-like translation (JSON)
# Translations are looked up in the sample dictionary (dict_jpn-2 with dict_eng-2 / dict_fra-2).
# Usage: python3 stubs/server.py [--port N]   (default 8097, or env NARAU_STUB_PORT)

import argparse
import glob
import gzip
import hashlib
import json
import os
import re
import signal
import sqlite3
import sys
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
SQL_DIR = os.path.join(HERE, 'sql')
BUILD_DIR = os.path.join(HERE, 'build')
MANIFEST = os.path.join(HERE, '..', 'src', 'main', 'AndroidManifest.xml')

# The app's two-letter codes (Language.langNewISO2) and the ISO3 codes of the dictionary files.
ISO3 = {'ja': 'jpn', 'en': 'eng', 'fr': 'fra'}
POS_NAMES = [('adj', 'adjective'), ('adv', 'adverb'), ('n-adv', 'adverb'), ('int', 'interjection'),
             ('pn', 'pronoun'), ('num', 'numeral'), ('exp', 'phrase'), ('v', 'verb'), ('n', 'noun')]

DBS = {}        # name -> {'size', 'gz', 'md5', 'epoch'}
ENTRIES = []    # sample dictionary: [{'id', 'kebs', 'rebs', 'senses': [{'pos', 'gloss': {iso3: text}}]}]


# ---------------------------------------------------------------------------- databases

def build_databases():
    os.makedirs(BUILD_DIR, exist_ok=True)
    for sql_file in sorted(glob.glob(os.path.join(SQL_DIR, '*.sql'))):
        name = os.path.basename(sql_file)[:-4] + '.db'
        path = os.path.join(BUILD_DIR, name)
        tmp = '%s.%d.tmp' % (path, os.getpid())  # built aside, then renamed: another instance may be reading
        con = sqlite3.connect(tmp)
        with open(sql_file, encoding='utf-8') as f:
            con.executescript(f.read())
        epoch = con.execute("SELECT value_int FROM db_info WHERE key='creation_time'").fetchone()[0]
        con.close()
        with open(tmp, 'rb') as f:
            data = f.read()
        gz = gzip.compress(data, mtime=0)  # fixed header time: same MD5 on every start
        os.replace(tmp, path)
        with open(tmp, 'wb') as f:
            f.write(gz)
        os.replace(tmp, path + '.gz')
        DBS[name] = {'size': len(data), 'gz': gz, 'md5': hashlib.md5(gz).hexdigest(), 'epoch': epoch}


def load_glossary():
    con = sqlite3.connect(os.path.join(BUILD_DIR, 'dict_jpn-2.db'))
    entries = {}
    for (i,) in con.execute('SELECT DISTINCT id FROM r_ele ORDER BY id'):
        entries[i] = {'id': i, 'kebs': [], 'rebs': [], 'senses': {}}
    for i, keb in con.execute('SELECT id, keb FROM k_ele ORDER BY id, num'):
        entries[i]['kebs'].append(keb)
    for i, reb in con.execute('SELECT id, reb FROM r_ele ORDER BY id, num'):
        entries[i]['rebs'].append(reb)
    for i, num, pos in con.execute('SELECT id, num, pos FROM sense ORDER BY id, num'):
        entries[i]['senses'][num] = {'pos': pos or '', 'gloss': {}}
    con.close()
    for name in DBS:
        m = re.match(r'^dict_([a-z]{3})-2\.db$', name)
        if m and m.group(1) != 'jpn':
            con = sqlite3.connect(os.path.join(BUILD_DIR, name))
            for i, num, text in con.execute('SELECT id, num, gloss FROM gloss'):
                if i in entries and num in entries[i]['senses']:
                    entries[i]['senses'][num]['gloss'][m.group(1)] = text
            con.close()
    for e in entries.values():
        e['senses'] = [e['senses'][n] for n in sorted(e['senses'])]
    ENTRIES[:] = list(entries.values())


def version_code():
    """The app reads the section of the list under NarauVersionCode:<its versionCode>."""
    code = os.environ.get('NARAU_VERSION_CODE')
    if code is None:
        try:
            with open(MANIFEST, encoding='utf-8') as f:
                m = re.search(r'android:versionCode\s*=\s*"(\d+)"', f.read())
            code = m.group(1) if m else '0'
        except OSError:
            code = '0'
    return code


def db_list(base, fallback):
    lines = ['# Stand-in for the app\'s database server (not the real service).',
             '# NAME EPOCH_MS SIZE GZ_SIZE MD5_OF_GZ URL...',
             'NarauVersionCode:' + version_code()]
    for name, d in sorted(DBS.items()):
        urls = ['%s/db/%s.gz' % (base, name)]
        if fallback:
            urls = ['%s/db/missing/%s.gz' % (base, name), '%s/db/bad/%s.gz' % (base, name)] + urls
        lines.append(' '.join([name, str(d['epoch']), str(d['size']), str(len(d['gz'])), d['md5']] + urls))
    return '\n'.join(lines) + '\n'


# ---------------------------------------------------------------------------- glossary

def jp_text(e):
    """水 (みず), or the reading alone for a word written in kana."""
    return '%s (%s)' % (e['kebs'][0], e['rebs'][0]) if e['kebs'] else e['rebs'][0]


def pos_name(codes):
    first = codes.split('/')[0]
    for prefix, word in POS_NAMES:
        if first == prefix or first.startswith(prefix + '-'):
            return word
    return 'noun'


def lookup(term, src, dst):
    """Results of term from language src to dst (two-letter codes), best first.
    Each result: {'entry', 'senses': [sense...], 'score'}. Japanese is matched exactly on a written
    form or reading; another language on a '/'-separated gloss part, exactly (score 1) or as a
    whole word inside it (score 0.5)."""
    s3, d3 = ISO3.get(src), ISO3.get(dst)
    term = term.strip()
    results = []
    if not term or not s3 or not d3 or s3 == d3:
        return results
    if s3 == 'jpn':
        for e in ENTRIES:
            if term in e['kebs'] or term in e['rebs']:
                senses = [s for s in e['senses'] if d3 in s['gloss']]
                if senses:
                    results.append({'entry': e, 'senses': senses, 'score': 1.0})
    elif d3 == 'jpn':
        word = re.compile(r'(?<!\w)' + re.escape(term.lower()) + r'(?!\w)')
        for e in ENTRIES:
            best, senses = 0.0, []
            for s in e['senses']:
                parts = [p.strip().lower() for p in s['gloss'].get(s3, '').split('/') if p.strip()]
                score = 1.0 if term.lower() in parts else (0.5 if any(word.search(p) for p in parts) else 0.0)
                if score:
                    senses.append(s)
                    best = max(best, score)
            if senses:
                results.append({'entry': e, 'senses': senses, 'score': best})
        results.sort(key=lambda r: -r['score'])
    return results


# ---------------------------------------------------------------------------- services

LANG_CODE = re.compile(r'^[A-Za-z]{2,3}(-[A-Za-z0-9]{2,4})?$')


def mymemory(q):
    term = q.get('q', '').strip()
    pair = q.get('langpair', '')

    def error(message):
        return {'responseData': {'translatedText': message, 'match': 0}, 'responseDetails': message,
                'responseStatus': 403, 'matches': []}
    if not term:
        return error('NO QUERY SPECIFIED. EXAMPLE REQUEST: GET /api/get?q=water&langpair=en|ja')
    if pair.count('|') != 1:
        return error('INVALID LANGUAGE PAIR. USE TWO LANGUAGE CODES SEPARATED BY |, E.G. LANGPAIR=EN|JA')
    src, dst = pair.split('|')
    for code, which in ((src, 'SOURCE'), (dst, 'TARGET')):
        if not LANG_CODE.match(code):
            return error("'%s' IS AN INVALID %s LANGUAGE. USE A 2-LETTER ISO CODE, E.G. EN, FR OR JA" % (code.upper(), which))
    src, dst = src.split('-')[0].lower(), dst.split('-')[0].lower()
    if src == dst:
        return error('PLEASE SELECT TWO DISTINCT LANGUAGES')
    matches = []
    for r in lookup(term, src, dst):
        e = r['entry']
        if src == 'ja':
            texts = [s['gloss'][ISO3[dst]].replace('/', ', ') for s in r['senses']]
        else:
            texts = [jp_text(e)]
        for n, text in enumerate(texts):
            matches.append({'id': e['id'] * 100 + n, 'segment': term, 'translation': text,
                            'source': src, 'target': dst, 'quality': '80', 'reference': None,
                            'usage-count': 1, 'subject': 'All', 'created-by': 'stand-in',
                            'last-updated-by': 'stand-in', 'create-date': '2025-01-01 00:00:00',
                            'last-update-date': '2025-01-01 00:00:00', 'match': r['score']})
    best = matches[0] if matches else None
    return {'responseData': {'translatedText': best['translation'] if best else '',
                             'match': best['match'] if best else 0},
            'responseDetails': '', 'responseStatus': 200, 'matches': matches}


def bing(q):
    src, dst = q.get('from', '').lower(), q.get('to', '').lower()
    term = q.get('text', '')
    parts = []
    for r in lookup(term, src, dst):
        e = r['entry']
        html = '<div><b>%s</b><br/>' % esc(jp_text(e))
        for n, s in enumerate(r['senses'], 1):
            gloss = s['gloss'][ISO3[dst if src == 'ja' else src]]
            html += '%d. <i>%s</i> %s<br/>' % (n, pos_name(s['pos']), esc(gloss.replace('/', ', ')))
        parts.append(html + '</div>')
    callback = q.get('oncomplete') or 'onDictComplete'
    return '%s(decodeURIComponent("%s"));' % (callback, urllib.parse.quote('<hr/>'.join(parts), safe=''))


def google(q):
    src, dst, term = q.get('sl', '').lower(), q.get('tl', '').lower(), q.get('q', '')
    results = lookup(term, src, dst)
    if not results:  # the service gives the text back untranslated
        return {'sentences': [{'trans': term, 'orig': term, 'translit': '', 'src_translit': ''}],
                'src': src, 'server_time': 1}
    dicts = {}
    if src == 'ja':
        e = results[0]['entry']
        sentence = {'trans': results[0]['senses'][0]['gloss'][ISO3[dst]].split('/')[0], 'orig': term,
                    'translit': '', 'src_translit': e['rebs'][0]}
        for r in results:
            for s in r['senses']:
                d = dicts.setdefault(pos_name(s['pos']), {'term': [], 'entry': []})
                for word in s['gloss'][ISO3[dst]].split('/'):
                    if word not in d['term']:
                        d['term'].append(word)
                        d['entry'].append({'word': word, 'reverse_translation': [term], 'score': r['score']})
    else:
        e = results[0]['entry']
        sentence = {'trans': (e['kebs'] or e['rebs'])[0], 'orig': term, 'translit': e['rebs'][0],
                    'src_translit': ''}
        for r in results:
            word = (r['entry']['kebs'] or r['entry']['rebs'])[0]
            for s in r['senses']:
                d = dicts.setdefault(pos_name(s['pos']), {'term': [], 'entry': []})
                if word not in d['term']:
                    d['term'].append(word)
                    d['entry'].append({'word': word, 'reverse_translation': s['gloss'][ISO3[src]].split('/'),
                                       'score': r['score']})
    return {'sentences': [sentence],
            'dict': [{'pos': pos, 'term': d['term'], 'entry': d['entry']} for pos, d in dicts.items()],
            'src': src, 'server_time': 1}


def esc(text):
    return text.replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;')


# ---------------------------------------------------------------------------- HTTP

class Handler(BaseHTTPRequestHandler):
    server_version = 'NarauStandIn/1.0'

    def do_GET(self):
        self.handle_request(True)

    def do_HEAD(self):
        self.handle_request(False)

    def send(self, status, body, ctype, headers=()):
        if isinstance(body, str):
            body = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.with_body:
            self.wfile.write(body)

    def send_json(self, obj, status=200):
        self.send(status, json.dumps(obj, ensure_ascii=False), 'application/json; charset=utf-8')

    def handle_request(self, with_body):
        self.with_body = with_body
        try:  # a client may send UTF-8 unescaped; http.server read the request line as latin-1
            raw = self.path.encode('latin-1').decode('utf-8')
        except UnicodeError:
            raw = self.path
        url = urllib.parse.urlsplit(raw)
        path = url.path
        q = {k: v[0] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        base = 'http://127.0.0.1:%d' % self.server.server_address[1]
        m = re.match(r'^/db/(bad/|missing/)?([^/]+)\.gz$', path)
        if path in ('/db/infos.txt', '/db/infos-fallback.txt'):
            self.send(200, db_list(base, path.endswith('fallback.txt')), 'text/plain; charset=us-ascii')
        elif m and m.group(2) in DBS and m.group(1) != 'missing/':
            gz = DBS[m.group(2)]['gz'] if not m.group(1) else gzip.compress(b'stand-in: corrupt copy\n', mtime=0)
            self.send(200, gz, 'application/gzip')
        elif path == '/api/get':
            self.send_json(mymemory(q))
        elif path == '/dictionary.ashx':
            self.send(200, bing(q), 'application/javascript; charset=utf-8')
        elif path == '/m/translate':
            # Netscape date form, the one the app's DefaultHttpClient accepts; a persistent cookie
            # (with an expiry) is the only kind the app stores.
            expires = time.strftime('%a, %d-%b-%y %H:%M:%S GMT', time.gmtime(time.time() + 365 * 86400))
            cookie = 'NID=standin%s; Expires=%s; Path=/' % (hashlib.md5(os.urandom(8)).hexdigest()[:16], expires)
            self.send(200, '<html><body>Stand-in translation page</body></html>', 'text/html; charset=utf-8',
                      [('Set-Cookie', cookie)])
        elif path == '/translate_a/t':
            if not q.get('q'):  # the service's HTML error page
                self.send(400, '<html><body><p><b>400.</b> That is an error.</p></body></html>', 'text/html; charset=utf-8')
            else:
                self.send_json(google(q))
        else:
            self.send(404, 'not found\n', 'text/plain')


def main():
    parser = argparse.ArgumentParser(description="Stand-in for Narau's database and translation servers.")
    parser.add_argument('--port', type=int, default=int(os.environ.get('NARAU_STUB_PORT', 8097)))
    args = parser.parse_args()
    build_databases()
    load_glossary()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.daemon_threads = True
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    print('stand-in listening on 127.0.0.1:%d' % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except (KeyboardInterrupt, SystemExit):
        pass
    finally:
        server.server_close()


if __name__ == '__main__':
    main()
