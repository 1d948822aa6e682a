// Stand-in for the outside services the app calls directly (not through its own backend): the social
// wall API, Vimeo's player config and files, Google Trends (home page, explore, widget data), published
// Google Sheets, a news site (JSON feed, article pages with og:image), PosterMyWall pages and renders,
// and the images the app or the backend stand-in's data name on outside hosts (weather icons and
// backgrounds, the Trends logo, the Facebook card art, flags, photos, logos ...). One HTTPS server on
// 127.0.0.1:443 answers for every host in hosts.txt, dispatching on the Host header. Every answer is
// built from data.json beside this file and the request. Written from the app's callers (utils/*App.kt,
// OgImage.kt, SvgLoader.kt, the views); it calls no outside address and needs no npm package.
//
// The app reaches it only through host-side settings: a hosts file naming these hosts at 127.0.0.1
// (-Djdk.net.hosts.file) and a trust store holding the throwaway CA that signed TLS_CERT
// (-Djavax.net.ssl.trustStore); the URLs in the code stay as they are.
//
// Run:   sudo TLS_KEY=leaf.key TLS_CERT=leaf.pem node stubs/outside/server.js
// Env:   TLS_KEY, TLS_CERT   PEM key and certificate (SAN: every name in hosts.txt); required
//        PORT                HTTPS port on 127.0.0.1 (default 443)
//        ADMIN_PORT          plain-HTTP admin port on 127.0.0.1 (default 3003; 0 = none)
//        DATA_FILE           data file (default data.json beside this file)
//        MEDIA_DIR           folder of video files (default ../backend/media)
//
// Routes (https://<host><path>):
//   api.socialwalls.com   GET /socialwalls-api/v1/display/walls/optimized/<wallId>   display route (403 unless displayEnabled)
//                         GET /socialwalls-api/v1/walls/<wallId>                     widget route
//   player.vimeo.com      GET /video/<id>/config[?h=<hash>]       player config (403 without the unlisted hash)
//                         GET /progressive_redirect/playback/<id>/rendition/<h>p/file.mp4?signature=   the file
//   trends.google.com     GET /trends/?geo=                        home page; sets the NID cookie
//                         GET /trends/api/explore?hl&tz&req        widgets with tokens (429 without the cookie)
//                         GET /trends/api/widgetdata/{multiline|comparedgeo|relatedsearches}?hl&tz&req&token
//   docs.google.com       GET /spreadsheets/d/e/<publishId>/pubhtml?gid&range   the published sheet as HTML
//   news.example          GET /feeds/<name>.json (JSON Feed)   GET <article path> (og:image)   GET /images/<slug>.png
//   www.postermywall.com  GET /p/view/<hash>                       poster page (design size, og:image)
//   d1csarkz8obe9u.cloudfront.net   HEAD|GET /posterpreviews/<hash>_screen.{jpg|mp4}   published renders
//   openweathermap.org    GET /img/wn/<code>@2x.png                weather icons
//   cdn.example           GET /flags/<code>.{svg|png}, and the images/SVGs/QR pictures listed in data.json
//   any host              the images, SVGs, QR pictures and videos data.json lists under "<host>/<path>"
// Admin (http://127.0.0.1:ADMIN_PORT): GET /requests (what was asked, newest last), POST /reload (re-read data.json)
'use strict';

const https = require('https');
const http = require('http');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const crypto = require('crypto');

const HOST = '127.0.0.1';
const PORT = parseInt(process.env.PORT || '443', 10);
const ADMIN_PORT = parseInt(process.env.ADMIN_PORT || '3003', 10);
const DATA_FILE = process.env.DATA_FILE || path.join(__dirname, 'data.json');
const MEDIA_DIR = process.env.MEDIA_DIR || path.join(__dirname, '..', 'backend', 'media');
const HOSTS = fs.readFileSync(path.join(__dirname, 'hosts.txt'), 'utf8').split('\n').map(s => s.trim()).filter(Boolean);
const SECRET = crypto.randomBytes(16);   // signs Trends tokens and Vimeo file links for this run
const KEEP = 500;

let data = loadData();
const requests = [];
const issuedCookies = new Set();
const drawn = new Map();   // picture cache: key -> PNG buffer

function loadData() { return JSON.parse(fs.readFileSync(DATA_FILE, 'utf8')); }
function log(msg) { console.log(`${new Date().toISOString()} ${msg}`); }

// ── Answers ─────────────────────────────────────────────────────────────────
function send(res, code, body, type = 'application/json; charset=utf-8', headers = {}) {
  const buf = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
  res.writeHead(code, { 'Content-Type': type, 'Content-Length': buf.length, ...headers });
  res.end(res.req.method === 'HEAD' ? undefined : buf);
}

function serveBytes(req, res, buf, type, headers = {}) {
  const total = buf.length;
  const range = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  const head = { 'Content-Type': type, 'Accept-Ranges': 'bytes', ...headers };
  if (!range || (range[1] === '' && range[2] === '')) {
    res.writeHead(200, { ...head, 'Content-Length': total });
    return res.end(req.method === 'HEAD' ? undefined : buf);
  }
  const start = range[1] === '' ? Math.max(0, total - parseInt(range[2], 10)) : parseInt(range[1], 10);
  const end = range[1] !== '' && range[2] !== '' ? Math.min(parseInt(range[2], 10), total - 1) : total - 1;
  if (start >= total || start > end) {
    res.writeHead(416, { 'Content-Range': `bytes */${total}` });
    return res.end();
  }
  res.writeHead(206, { ...head, 'Content-Length': end - start + 1, 'Content-Range': `bytes ${start}-${end}/${total}` });
  res.end(req.method === 'HEAD' ? undefined : buf.subarray(start, end + 1));
}

function mediaFile(name) {
  const file = path.normalize(path.join(MEDIA_DIR, name));
  return file.startsWith(MEDIA_DIR + path.sep) && fs.existsSync(file) ? fs.readFileSync(file) : null;
}

const esc = s => String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
const hmac = text => crypto.createHmac('sha256', SECRET).update(text).digest('base64url');

// ── Pictures: PNG and SVG drawn from data ───────────────────────────────────
const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function chunk(type, body) {
  const len = Buffer.alloc(4); len.writeUInt32BE(body.length);
  const tb = Buffer.concat([Buffer.from(type, 'ascii'), body]);
  const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(tb));
  return Buffer.concat([len, tb, crc]);
}
function rgba(hex) {
  const h = String(hex).replace('#', '');
  const n = parseInt(h.slice(0, 6), 16);
  return [(n >> 16) & 255, (n >> 8) & 255, n & 255, h.length >= 8 ? parseInt(h.slice(6, 8), 16) : 255];
}

// spec: [w, h, colour...] (horizontal bands) or {size:[w,h], colors:[...], dir:'h'|'v', dot:colour}
function drawPng(spec) {
  const o = Array.isArray(spec) ? { size: spec.slice(0, 2), colors: spec.slice(2) } : spec;
  const [w, h] = o.size;
  const bands = (o.colors && o.colors.length ? o.colors : ['#808080']).map(rgba);
  const dot = o.dot ? rgba(o.dot) : null;
  const r = Math.min(w, h) * 0.3, cx = w / 2, cy = h / 2;
  const raw = Buffer.alloc((w * 4 + 1) * h);
  for (let y = 0; y < h; y++) {
    const row = y * (w * 4 + 1);
    for (let x = 0; x < w; x++) {
      const i = o.dir === 'v' ? Math.floor(x * bands.length / w) : Math.floor(y * bands.length / h);
      const px = dot && (x - cx) ** 2 + (y - cy) ** 2 <= r * r ? dot : bands[i];
      px.forEach((v, k) => { raw[row + 1 + x * 4 + k] = v; });
    }
  }
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(h, 4); ihdr[8] = 8; ihdr[9] = 6;
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}
function png(key, spec) {
  if (!drawn.has(key)) drawn.set(key, drawPng(spec));
  return drawn.get(key);
}

function flagSvg(dir, colors) {
  const n = colors.length;
  const rects = colors.map((c, i) => dir === 'v'
    ? `<rect x="${(60 * i / n).toFixed(2)}" y="0" width="${(60 / n).toFixed(2)}" height="40" fill="${c}"/>`
    : `<rect x="0" y="${(40 * i / n).toFixed(2)}" width="60" height="${(40 / n).toFixed(2)}" fill="${c}"/>`).join('');
  return `<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 60 40" width="60" height="40">${rects}</svg>`;
}

// A QR-like picture of `text`: three finder patterns, timing lines, and modules taken from the text's hash.
function qrSvg(text) {
  const n = 29, quiet = 4;
  const bits = [];
  let seed = crypto.createHash('sha256').update(text).digest();
  while (bits.length < n * n) {
    for (const b of seed) for (let k = 0; k < 8; k++) bits.push((b >> k) & 1);
    seed = crypto.createHash('sha256').update(seed).digest();
  }
  const finder = (x, y, fx, fy) => {
    const dx = x - fx, dy = y - fy;
    if (dx < -1 || dy < -1 || dx > 7 || dy > 7) return null;
    if (dx === -1 || dy === -1 || dx === 7 || dy === 7) return 0;
    const m = Math.max(Math.abs(dx - 3), Math.abs(dy - 3));
    return m === 2 ? 0 : 1;
  };
  let rects = '';
  for (let y = 0; y < n; y++) for (let x = 0; x < n; x++) {
    let on = [finder(x, y, 0, 0), finder(x, y, n - 7, 0), finder(x, y, 0, n - 7)].find(v => v !== null);
    if (on === undefined) on = (x === 6 || y === 6) ? ((x + y) % 2 === 0 ? 1 : 0) : bits[y * n + x];
    if (on) rects += `<rect x="${x + quiet}" y="${y + quiet}" width="1" height="1"/>`;
  }
  const side = n + 2 * quiet;
  return `<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 ${side} ${side}" width="${side * 8}" height="${side * 8}">` +
    `<rect width="${side}" height="${side}" fill="#FFFFFF"/><g fill="#000000">${rects}</g></svg>`;
}

// The pictures, SVGs and videos data.json lists for this host and path; false when none.
function serveAsset(req, res, host, p) {
  const key = `${host}${p}`;
  const img = (data.images || {})[key];
  if (img) return send(res, 200, png(key, img), 'image/png', { 'Cache-Control': 'max-age=3600' }), true;
  const svg = (data.svgs || {})[key];
  if (svg) return send(res, 200, svg, 'image/svg+xml'), true;
  const qr = (data.qrCodes || {})[key];
  if (qr) return send(res, 200, qrSvg(qr), 'image/svg+xml'), true;
  const video = (data.videos || {})[key];
  if (video) {
    const buf = mediaFile(video);
    if (!buf) return send(res, 404, { message: `no media file ${video}` }), true;
    return serveBytes(req, res, buf, 'video/mp4'), true;
  }
  if (host === 'cdn.example') {
    const m = /^\/flags\/([a-z]{2})\.(svg|png)$/.exec(p);
    const flag = m && data.flags && data.flags[m[1]];
    if (flag) {
      const [dir, ...colors] = flag;
      return m[2] === 'svg' ? send(res, 200, flagSvg(dir, colors), 'image/svg+xml')
        : send(res, 200, png(key, { size: [120, 80], colors, dir }), 'image/png'), true;
    }
  }
  if (host === 'openweathermap.org') {
    const m = /^\/img\/wn\/(\d\d)([dn])@2x\.png$/.exec(p);
    const icon = m && data.weatherIcons && data.weatherIcons[m[1]];
    if (icon) return send(res, 200, png(key, { size: [100, 100], colors: [m[2] === 'd' ? icon[0] : icon[1]], dot: icon[2] }), 'image/png'), true;
  }
  return false;
}

// ── Social walls (utils/TaggboxApp.kt) ──────────────────────────────────────
function wallAnswer(id, wall) {
  const now = Math.floor(Date.now() / 1000);
  const limit = (wall.themeRule && wall.themeRule.numberOfPosts) || wall.posts.length;
  return {
    status: 'success', response_code: 200, planLimit: false,
    wall: {
      Wall: { id: Number(id), name: wall.name, owner: wall.owner, status: wall.status },
      Background: wall.background, Personalization: wall.personalization, ThemeRule: wall.themeRule,
    },
    postData: wall.posts.slice(0, limit).map(({ minutesAgo, ...post }) => ({ ...post, createdAt: now - minutesAgo * 60 })),
  };
}
function socialWalls(req, res, url) {
  const m = /^\/socialwalls-api\/v1\/(display\/walls\/optimized|walls)\/(\d+)$/.exec(url.pathname);
  if (!m) return false;
  const wall = (data.socialWalls || {})[m[2]];
  if (!wall) {
    return send(res, 404, { status: 'error', response_code: 404, message: 'Wall not found',
      error: { errorHeading: 'Wall not found', errorMessage: `There is no wall ${m[2]}.` } }), true;
  }
  if (m[1] !== 'walls' && !wall.displayEnabled) {
    return send(res, 403, { status: 'error', response_code: 403, message: 'Display is not enabled for this wall',
      error: { errorHeading: 'Display unavailable', errorMessage: 'Publish the wall to a display first.' } }), true;
  }
  return send(res, 200, wallAnswer(m[2], wall)), true;
}

// ── Vimeo (utils/VimeoApp.kt) ───────────────────────────────────────────────
function vimeo(req, res, url) {
  let m = /^\/video\/(\d+)\/config$/.exec(url.pathname);
  if (m) {
    const v = (data.vimeo || {})[m[1]];
    if (!v) return send(res, 404, { message: 'Sorry, this video does not exist.' }), true;
    if (v.hash && url.searchParams.get('h') !== v.hash) {
      return send(res, 403, { message: 'Because of its privacy settings, this video cannot be played here.' }), true;
    }
    const progressive = v.renditions.map(height => ({
      profile: `${height}p`, width: Math.round(height * v.width / v.height), height, quality: `${height}p`, fps: 30, mime: 'video/mp4',
      url: `https://player.vimeo.com/progressive_redirect/playback/${m[1]}/rendition/${height}p/file.mp4` +
        `?loc=external&signature=${hmac(`${m[1]}/${height}`)}`,
    }));
    return send(res, 200, {
      request: { files: { progressive }, referrer: req.headers.referer || null },
      video: { id: Number(m[1]), title: v.title, duration: v.duration, width: v.width, height: v.height },
    }), true;
  }
  m = /^\/progressive_redirect\/playback\/(\d+)\/rendition\/(\d+)p\/file\.mp4$/.exec(url.pathname);
  if (m) {
    const v = (data.vimeo || {})[m[1]];
    if (!v || !v.renditions.includes(Number(m[2]))) return send(res, 404, { message: 'no such file' }), true;
    if (url.searchParams.get('signature') !== hmac(`${m[1]}/${m[2]}`)) return send(res, 403, { message: 'bad signature' }), true;
    const buf = mediaFile('video.mp4');
    return buf ? (serveBytes(req, res, buf, 'video/mp4'), true) : (send(res, 404, { message: 'no video.mp4' }), true);
  }
  return false;
}

// ── Google Trends (utils/GoogleTrendsApp.kt) ────────────────────────────────
const MONTHS = ['Jan', 'Feb', 'Mar', 'Apr', 'May', 'Jun', 'Jul', 'Aug', 'Sep', 'Oct', 'Nov', 'Dec'];
const DAY = 86400000;

// The points of a time range: [{t (ms), label}].
function timeline(time, tzMinutesWest) {
  const now = Date.now();
  const shift = -tzMinutesWest * 60000;   // local wall clock of the caller, read as UTC
  const d2 = n => String(n).padStart(2, '0');
  const fmt = (t, kind) => {
    const d = new Date(t + shift);
    const mon = MONTHS[d.getUTCMonth()], day = d.getUTCDate(), yr = d.getUTCFullYear(), hm = `${d2(d.getUTCHours())}:${d2(d.getUTCMinutes())}`;
    return { clock: hm, hour: `${mon} ${day} at ${hm}`, day: `${mon} ${day}`, week: `${mon} ${day}, ${yr}`, month: `${mon} ${yr}` }[kind];
  };
  const fixed = {
    'now 1-H': [60, 60000, 'clock'], 'now 4-H': [240, 60000, 'clock'], 'now 1-d': [180, 480000, 'clock'],
    'now 7-d': [168, 3600000, 'hour'], 'today 1-m': [30, DAY, 'day'], 'today 3-m': [90, DAY, 'day'],
    'today 12-m': [52, 7 * DAY, 'week'], 'today 5-y': [260, 7 * DAY, 'week'],
  }[time];
  if (fixed) {
    const [count, step, kind] = fixed;
    const origin = kind === 'week' ? 3 * DAY : 0;   // weeks start on Sunday (1 Jan 1970 was a Thursday)
    const end = Math.floor((now - origin) / step) * step + origin;
    return Array.from({ length: count }, (_, i) => { const t = end - (count - 1 - i) * step; return { t, label: fmt(t, kind) }; });
  }
  const span = /^(\d{4}-\d\d-\d\d) (\d{4}-\d\d-\d\d)$/.exec(time || '');
  let from = Date.UTC(2004, 0, 1), to = now, kind = 'month';
  if (span) {
    from = Date.parse(`${span[1]}T00:00:00Z`); to = Date.parse(`${span[2]}T00:00:00Z`);
    kind = to - from <= 270 * DAY ? 'day' : 'week';
  }
  const out = [];
  for (let t = from; t <= to && out.length < 1000; ) {
    out.push({ t, label: fmt(t, kind) });
    if (kind === 'month') { const d = new Date(t); t = Date.UTC(d.getUTCFullYear(), d.getUTCMonth() + 1, 1); } else t += kind === 'day' ? DAY : 7 * DAY;
  }
  return out;
}

// Raw interest of a keyword in a region at time t, or null when the stand-in has no data for it.
function interestAt(keyword, geo, t) {
  const kw = data.trends.keywords[String(keyword).toLowerCase()];
  const curve = kw && kw.interest[(geo || 'US').split('-')[0]];
  if (!curve) return null;
  const d = new Date(t);
  const pos = d.getUTCMonth() + (d.getUTCDate() - 1) / 31;   // months since January, interpolated
  const a = curve[Math.floor(pos) % 12], b = curve[(Math.floor(pos) + 1) % 12];
  const wobble = 1 + 0.04 * Math.sin(t / DAY + keyword.length);
  return (a + (b - a) * (pos - Math.floor(pos))) * wobble;
}

const keywordOf = item => (((item.complexKeywordsRestriction || {}).keyword || [])[0] || {}).value || '';
const canon = v => Array.isArray(v) ? `[${v.map(canon).join(',')}]`
  : v && typeof v === 'object' ? `{${Object.keys(v).sort().map(k => `${JSON.stringify(k)}:${canon(v[k])}`).join(',')}}` : JSON.stringify(v);
const tokenFor = (endpoint, request) => `APP6_UEAAAAA${hmac(`${endpoint}|${canon(request)}`).slice(0, 40)}`;

function exploreWidgets(req, hl) {
  const items = req.comparisonItem || [];
  const first = items[0] || {};
  const options = { property: req.property || '', backend: 'IZG', category: req.category || 0 };
  const restriction = i => ({ keyword: [{ type: 'BROAD', value: i.keyword }] });
  const bullets = items.map(i => ({ text: i.keyword }));
  const widgets = [
    { id: 'TIMESERIES', title: 'Interest over time', type: 'fe_line_chart', endpoint: 'multiline', bullets,
      request: { time: first.time, resolution: 'WEEK', locale: hl,
        comparisonItem: items.map(i => ({ geo: i.geo ? { country: i.geo } : {}, complexKeywordsRestriction: restriction(i) })),
        requestOptions: options, userConfig: { userType: 'USER_TYPE_LEGIT_USER' } } },
    { id: 'GEO_MAP', title: items.length > 1 ? 'Compared breakdown by subregion' : 'Interest by subregion', type: 'fe_geo_chart_explore',
      endpoint: 'comparedgeo', bullets,
      request: { geo: first.geo ? { country: first.geo } : {}, resolution: 'REGION', locale: hl, dataMode: 'PERCENTAGES',
        comparisonItem: items.map(i => ({ time: i.time, complexKeywordsRestriction: restriction(i) })), requestOptions: options } },
  ];
  for (const [id, title, keywordType] of [['RELATED_TOPICS', 'Related topics', 'ENTITY'], ['RELATED_QUERIES', 'Related queries', 'QUERY']]) {
    widgets.push({ id, title, type: 'fe_related_searches', endpoint: 'relatedsearches', bullets: [{ text: first.keyword }],
      request: { restriction: { geo: first.geo ? { country: first.geo } : {}, time: first.time, originalTimeRangeForExploreUrl: first.time,
        complexKeywordsRestriction: restriction(first) }, keywordType, metric: ['TOP', 'RISING'],
        trendinessSettings: { compareTime: first.time }, requestOptions: options, language: (hl || 'en').split('-')[0] } });
  }
  return widgets.map(({ endpoint, ...w }) => ({ ...w, token: tokenFor(endpoint, w.request), template: 'fe', version: '1', isLong: true }));
}

function multiline(req, tz) {
  const items = req.comparisonItem || [];
  const points = timeline(req.time, tz);
  const raw = points.map(p => items.map(i => interestAt(keywordOf(i), (i.geo || {}).country, p.t)));
  const peak = Math.max(1, ...raw.flat().filter(v => v !== null));
  return { default: {
    timelineData: points.map((p, k) => {
      const values = raw[k].map(v => v === null ? 0 : Math.round(v * 100 / peak));
      return { time: String(Math.floor(p.t / 1000)), formattedTime: p.label, formattedAxisTime: p.label, value: values,
        hasData: raw[k].map(v => v !== null), formattedValue: values.map(String) };
    }),
    averages: [],
  } };
}

function comparedgeo(req) {
  const geo = ((req.geo || {}).country || 'US').split('-')[0];
  const keywords = (req.comparisonItem || []).map(keywordOf);
  const tables = keywords.map(k => { const kw = data.trends.keywords[k.toLowerCase()]; return (kw && kw.regions[geo]) || {}; });
  const names = [...new Set(tables.flatMap(t => Object.keys(t)))];
  const rows = names.map(name => {
    const scores = tables.map(t => t[name] || 0);
    const sum = scores.reduce((a, b) => a + b, 0);
    const values = keywords.length > 1 ? scores.map(s => sum ? Math.round(s * 100 / sum) : 0) : scores;
    return { geoName: name, value: values, formattedValue: values.map(v => keywords.length > 1 ? `${v}%` : String(v)),
      maxValueIndex: values.indexOf(Math.max(...values)), hasData: [sum > 0] };
  });
  return { default: { geoMapData: rows } };
}

function relatedsearches(req) {
  const r = req.restriction || {};
  const keyword = keywordOf(r).toLowerCase();
  const kw = data.trends.keywords[keyword];
  const topics = req.keywordType === 'ENTITY';
  const entry = (q, value, formatted) => topics
    ? { topic: { mid: `/g/${crypto.createHash('md5').update(q).digest('hex').slice(0, 9)}`, title: q.replace(/\b\w/g, c => c.toUpperCase()), type: 'Topic' },
        value, formattedValue: formatted, hasData: true }
    : { query: q, value, formattedValue: formatted, hasData: true, link: `/trends/explore?q=${encodeURIComponent(q)}` };
  const top = ((kw && kw.related.top) || []).map((q, i) => { const v = Math.round(100 / (1 + 0.45 * i)); return entry(q, v, String(v)); });
  const rising = ((kw && kw.related.rising) || []).map((q, i) => i === 0 ? entry(q, 5000, 'Breakout') : entry(q, 350 - 100 * i, `+${350 - 100 * i}%`));
  return { default: { rankedList: [{ rankedKeyword: top }, { rankedKeyword: rising }] } };
}

function trends(req, res, url) {
  const p = url.pathname;
  if (p === '/trends' || p === '/trends/') {
    const nid = `511=${crypto.randomBytes(24).toString('base64url')}`;
    issuedCookies.add(nid);
    const geo = esc(url.searchParams.get('geo') || 'US');
    return send(res, 200, `<!doctype html><html><head><title>Google Trends</title></head><body data-geo="${geo}">Google Trends</body></html>`,
      'text/html; charset=utf-8', { 'Set-Cookie': `NID=${nid}; expires=${new Date(Date.now() + 180 * DAY).toUTCString()}; path=/; domain=.google.com; Secure; HttpOnly; SameSite=none` }), true;
  }
  const m = /^\/trends\/api\/(explore|widgetdata\/(multiline|comparedgeo|relatedsearches))$/.exec(p);
  if (!m) return false;
  const nid = /(?:^|;\s*)NID=([^;]+)/.exec(req.headers.cookie || '');
  if (!nid || !issuedCookies.has(nid[1])) return send(res, 429, '<html><body>Too Many Requests</body></html>', 'text/html'), true;
  let request;
  try { request = JSON.parse(url.searchParams.get('req') || ''); } catch (e) { return send(res, 400, `bad req: ${e.message}`, 'text/plain'), true; }
  const hl = url.searchParams.get('hl') || 'en-US';
  const tz = parseInt(url.searchParams.get('tz') || '0', 10) || 0;
  if (m[1] === 'explore') {
    return send(res, 200, `)]}'\n${JSON.stringify({ widgets: exploreWidgets(request, hl), keywords: [], timeRanges: [], examples: [], shareText: 'Explore search interest', shouldShowMultiHeatMapMessage: false })}`,
      'application/json; charset=utf-8'), true;
  }
  if (url.searchParams.get('token') !== tokenFor(m[2], request)) return send(res, 401, 'invalid token for this request', 'text/plain'), true;
  const body = m[2] === 'multiline' ? multiline(request, tz) : m[2] === 'comparedgeo' ? comparedgeo(request) : relatedsearches(request);
  return send(res, 200, `)]}',\n${JSON.stringify(body)}`, 'application/json; charset=utf-8'), true;
}

// ── Published Google Sheets (utils/GoogleSheetsApp.kt) ──────────────────────
function colIndex(letters) { return [...letters.toUpperCase()].reduce((n, c) => n * 26 + c.charCodeAt(0) - 64, 0) - 1; }
function colName(i) { let s = ''; for (i++; i > 0; i = Math.floor((i - 1) / 26)) s = String.fromCharCode(65 + (i - 1) % 26) + s; return s; }

function sheetHtml(sheet, gid, tab, range) {
  const rows = tab.rows.map(r => r.map(c => typeof c === 'string' ? { v: c, s: tab.bodyStyle } : c));
  let r0 = 0, r1 = rows.length - 1, c0 = 0, c1 = tab.columnWidths.length - 1;
  const a1 = /^([A-Z]+)(\d+)?(?::([A-Z]+)(\d+)?)?$/i.exec(range || '');
  if (a1) {
    c0 = colIndex(a1[1]); r0 = a1[2] ? parseInt(a1[2], 10) - 1 : 0;
    c1 = a1[3] ? colIndex(a1[3]) : c0; r1 = a1[4] ? parseInt(a1[4], 10) - 1 : (a1[3] ? rows.length - 1 : r0);
  }
  r1 = Math.min(r1, rows.length - 1); c1 = Math.min(c1, tab.columnWidths.length - 1);
  const styles = Object.entries(tab.styles).map(([k, v]) => `.ritz .waffle .${k}{${v}}`).join('');
  let head = '<tr><th class="row-header freezebar-origin-ltr"></th>';
  for (let c = c0; c <= c1; c++) head += `<th id="${gid}C${c}" style="width:${tab.columnWidths[c]}px;" class="column-headers-background">${colName(c)}</th>`;
  head += '</tr>';
  let body = '';
  for (let r = r0; r <= r1; r++) {
    body += `<tr style="height: ${tab.rowHeight}px"><th id="${gid}R${r}" style="height: ${tab.rowHeight}px;" class="row-headers-background">` +
      `<div class="row-header-wrapper" style="line-height: ${tab.rowHeight}px">${r + 1}</div></th>`;
    let c = 0;
    for (const cell of rows[r]) {
      const span = cell.colspan || 1;
      const from = Math.max(c, c0), to = Math.min(c + span - 1, c1);
      if (from <= to) {
        body += `<td class="${cell.s || tab.bodyStyle}" dir="ltr"${to > from ? ` colspan="${to - from + 1}"` : ''}>${esc(cell.v)}</td>`;
      }
      c += span;
    }
    body += '</tr>';
  }
  return `<!DOCTYPE html><html><head><meta charset="utf-8"><title>${esc(sheet.title)} - Google Drive</title>` +
    `<style type="text/css">.ritz .waffle a { color: inherit; }${styles}</style></head><body>` +
    `<div id="sheets-viewport"><div id="${gid}" style="position:relative;" class="ritz grid-container" dir="ltr">` +
    `<table class="waffle" cellspacing="0" cellpadding="0"><thead>${head}</thead><tbody>${body}</tbody></table></div></div></body></html>`;
}

function sheets(req, res, url) {
  const m = /^\/spreadsheets\/d\/e\/([^/]+)\/pubhtml(?:\/sheet)?$/.exec(url.pathname);
  if (!m) return false;
  const sheet = (data.sheets || {})[m[1]];
  if (!sheet) return send(res, 404, '<html><body>Sorry, unable to open the file at this time.</body></html>', 'text/html; charset=utf-8'), true;
  const gids = Object.keys(sheet.tabs);
  const gid = gids.includes(url.searchParams.get('gid')) ? url.searchParams.get('gid') : gids[0];
  return send(res, 200, sheetHtml(sheet, gid, sheet.tabs[gid], url.searchParams.get('range')), 'text/html; charset=utf-8'), true;
}

// ── News site (utils/NewsApp.kt getNewsFeed, OgImage.kt) ────────────────────
function news(req, res, url) {
  const n = data.news;
  const origin = `https://${n.host}`;
  let m = /^\/feeds\/([a-z0-9-]+)\.json$/.exec(url.pathname);
  if (m) {
    const feed = n.feeds[m[1]];
    if (!feed) return send(res, 404, { message: 'no such feed' }), true;
    return send(res, 200, {
      version: 'https://jsonfeed.org/version/1.1', title: feed.title, description: feed.description,
      home_page_url: origin, feed_url: `${origin}${url.pathname}`,
      items: feed.articles.map(slug => {
        const a = n.articles[slug];
        return { id: `${origin}${a.path}`, url: `${origin}${a.path}`, title: a.title, content_text: a.summary,
          ...(a.imageInFeed && a.image ? { image: `${origin}/images/${slug}.png` } : {}), date_published: a.published };
      }),
    }, 'application/feed+json; charset=utf-8'), true;
  }
  m = /^\/images\/([a-z0-9-]+)\.png$/.exec(url.pathname);
  if (m) {
    const a = n.articles[m[1]];
    if (!a || !a.image) return send(res, 404, 'no such image', 'text/plain'), true;
    return send(res, 200, png(`news/${m[1]}`, a.image), 'image/png'), true;
  }
  const slug = Object.keys(n.articles).find(s => n.articles[s].path === url.pathname.replace(/\/$/, ''));
  if (!slug) return false;
  const a = n.articles[slug];
  const og = a.image ? `<meta property="og:image" content="${origin}/images/${slug}.png">\n<meta property="og:image:width" content="${a.image[0]}">` +
    `<meta property="og:image:height" content="${a.image[1]}">\n` : '';
  return send(res, 200, `<!doctype html>\n<html lang="en"><head><meta charset="utf-8"><title>${esc(a.title)} | Newsroom</title>\n` +
    `<meta property="og:title" content="${esc(a.title)}">\n<meta property="og:description" content="${esc(a.summary)}">\n${og}` +
    `</head><body><header><img src="/static/logo.svg" width="120" height="32" alt="Newsroom"></header>` +
    `<article><h1>${esc(a.title)}</h1><time datetime="${a.published}">${a.published}</time><p>${esc(a.summary)}</p></article></body></html>`,
  'text/html; charset=utf-8'), true;
}

// ── PosterMyWall (utils/PosterMyWallApp.kt) ─────────────────────────────────
const RENDERS = 'https://d1csarkz8obe9u.cloudfront.net/posterpreviews/';
function posterPage(req, res, url) {
  const m = /^\/p\/view\/([A-Za-z0-9_-]+)$/.exec(url.pathname);
  if (!m) return false;
  const d = (data.posterMyWall || {})[m[1]];
  if (!d) return send(res, 404, '<html><body>This design is not available.</body></html>', 'text/html; charset=utf-8'), true;
  const ts = Math.floor(Date.parse(d.published) / 1000);
  return send(res, 200, `<!doctype html>\n<html><head><meta charset="utf-8"><title>${esc(d.title)} | PosterMyWall</title>\n` +
    `<meta property="og:title" content="${esc(d.title)}">\n<meta property="og:image" content="${RENDERS}${m[1]}_screen.jpg?ts=${ts}">\n</head>` +
    `<body><div id="poster-viewer"></div><script>window.PMW = {"design":{"id":"${m[1]}","posterWidth":${d.width},"posterHeight":${d.height},` +
    `"animated":${!!d.animated}}};</script></body></html>`, 'text/html; charset=utf-8'), true;
}
function posterRenders(req, res, url) {
  const m = /^\/posterpreviews\/([A-Za-z0-9_-]+)_screen\.(jpg|mp4)$/.exec(url.pathname);
  if (!m) return false;
  const d = (data.posterMyWall || {})[m[1]];
  if (!d || (m[2] === 'mp4' && !d.animated)) return send(res, 404, '<Error><Code>NoSuchKey</Code></Error>', 'application/xml'), true;
  const headers = { 'Last-Modified': new Date(d.published).toUTCString() };
  if (m[2] === 'mp4') {
    const buf = mediaFile('video.mp4');
    return buf ? (serveBytes(req, res, buf, 'video/mp4', headers), true) : (send(res, 404, 'no video.mp4', 'text/plain'), true);
  }
  return send(res, 200, png(`pmw/${m[1]}`, { size: [Math.round(d.width / 2), Math.round(d.height / 2)], colors: d.colors }), 'image/png', headers), true;
}

// ── Dispatch ────────────────────────────────────────────────────────────────
const BY_HOST = {
  'api.socialwalls.com': socialWalls,
  'player.vimeo.com': vimeo,
  'trends.google.com': trends,
  'docs.google.com': sheets,
  'news.example': news,
  'www.postermywall.com': posterPage,
  'd1csarkz8obe9u.cloudfront.net': posterRenders,
};

function handle(req, res) {
  const host = String(req.headers.host || '').replace(/:\d+$/, '').toLowerCase();
  const url = new URL(req.url, `https://${host || 'localhost'}`);
  let p;
  try { p = decodeURIComponent(url.pathname); } catch (e) { p = url.pathname; }
  const started = Date.now();
  res.on('finish', () => {
    const entry = { at: new Date().toISOString(), method: req.method, host, url: req.url, status: res.statusCode,
      referer: req.headers.referer || null, range: req.headers.range || null, ms: Date.now() - started };
    requests.push(entry);
    if (requests.length > KEEP) requests.splice(0, requests.length - KEEP);
    log(`${req.method} https://${host}${req.url.length > 160 ? `${req.url.slice(0, 160)}…` : req.url} -> ${res.statusCode}`);
  });
  if (!HOSTS.includes(host)) return send(res, 421, { message: `not a host of this stand-in: ${host}`, hosts: HOSTS });
  if (!['GET', 'HEAD'].includes(req.method)) return send(res, 405, { message: 'only GET and HEAD' });
  const own = BY_HOST[host];
  if (own && own(req, res, url)) return;
  if (serveAsset(req, res, host, p)) return;
  send(res, 404, { message: `no ${p} on ${host} in the stand-in's data` });
}

const key = process.env.TLS_KEY, cert = process.env.TLS_CERT;
if (!key || !cert) {
  console.error('TLS_KEY and TLS_CERT (PEM files; the certificate names every host in hosts.txt) are required');
  process.exit(2);
}
https.createServer({ key: fs.readFileSync(key), cert: fs.readFileSync(cert) }, (req, res) => {
  try { handle(req, res); } catch (e) { log(`error: ${e.stack}`); if (!res.headersSent) send(res, 500, { message: e.message }); }
}).listen(PORT, HOST, () => log(`outside-services stand-in on https://${HOST}:${PORT} for ${HOSTS.length} hosts`));

if (ADMIN_PORT) {
  http.createServer((req, res) => {
    res.req = req;
    if (req.method === 'GET' && req.url === '/requests') return send(res, 200, requests);
    if (req.method === 'POST' && req.url === '/reload') {
      data = loadData(); drawn.clear();
      return send(res, 200, { reloaded: true });
    }
    if (req.method === 'GET' && req.url === '/') {
      return send(res, 200, fs.readFileSync(__filename, 'utf8').split('\n').filter(l => l.startsWith('//')).join('\n') + '\n', 'text/plain; charset=utf-8');
    }
    send(res, 404, { message: 'GET /requests, POST /reload, GET /' });
  }).listen(ADMIN_PORT, HOST, () => log(`admin on http://${HOST}:${ADMIN_PORT} (/requests, /reload)`));
}
