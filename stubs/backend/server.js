// Stand-in for the signage backend, which these machines lack. It serves, from data.json and its
// own state, what the app calls: the REST routes of data/network/ApiService.kt (under /api/), the
// preview JSONs of the apps, the media files, and the Socket.IO events of data/manager/SocketManager.kt.
// It listens on 127.0.0.1 only and calls no outside address. Written from the app's own callers.
//
// Run:   cd stubs/backend && npm ci && PORT=3002 node server.js
// Env:   PORT        port on 127.0.0.1 (default 3002): REST base http://127.0.0.1:PORT/api/, socket http://127.0.0.1:PORT
//        AUTO_SYNC=1 answer each SyncMedia at once: MediaSynced to every online screen of that group (a screen that
//                    joins late restarts the whole wall in step, as the app does on a MediaSynced re-broadcast)
//        STATE_FILE  optional path: state (codes, pairings, what was received) is loaded from and saved to it
//        DATA_FILE   optional path of the data file (default data.json beside this file)
//
// REST (what the app calls; paths relative to the Retrofit base .../api/):
//   POST /api/NewScreen/GeneratePreview        register body {height,width,macid,ipAddress,os,screendetails,installedAppVersion}
//                                              or refresh body {macid}. Unpaired: {status:200, otp, tempId} (same code while
//                                              unpaired). Paired: {status:200, tempId, data, myComposition, apps, ...hours,
//                                              eventCustomers, userID} from the screen's entry in data.json, no otp.
//   POST /api/NewScreen/GetAllAppDetails?MediaTypeID=&MediaID=&UserID=   -> {status:200, data:"<abs url of preview JSON>"}
//   GET  /preview/<MediaTypeID>/<MediaID>.json  the app's preview JSON (data.json apps[].preview)
//   POST /api/GeneratePreview/AddorUpdatePreviewHistory   records the body -> {status:true}
//   POST /api/NewScreen/CaptureCurrentView     records {macID, file(base64)} -> {status:200, isAdded:true, message, s3Url}
//   POST /api/NewScreen/VerifyAmazonReceipt    records, always refuses -> {status:200, isValid:false, message, expiresAt:null}
//   POST /api/Common/GetTimeByCoordinates      {cordinatesInfo:[{lattitude,longitude}]} -> {timeFromCordinates:[{date,timestamp,dayName}]}
//   GET  /media/<file>                         media files (Range requests answered with 206)
//
// Socket.IO (same port): receives SendTvStatus {id,macId,connection}, SyncMedia {groupId,macId,isresponse,ScreenNumber,userID},
//   GetScreenPreview {id,connection,macId,s3Url,isAdded}; sends ScreenConnected {connection:true,macId},
//   MediaSynced {groupId,isSynced:true}, SendTvPreview {macId}.
//
// Admin (what the web portal would do), with curl:
//   curl -s 127.0.0.1:3002/admin/state                                   # codes, devices, pairings, histories, socket events, captures
//   curl -s -XPOST 127.0.0.1:3002/admin/pair -H 'Content-Type: application/json' -d '{"otp":"123456","screen":"lobby"}'
//        # pairs the mac holding that code with the data.json screen (by name or id) and emits ScreenConnected to it
//        # ({"macId":"...","screen":"lobby"} pairs a known mac directly)
//   curl -s -XPOST 127.0.0.1:3002/admin/unpair -H 'Content-Type: application/json' -d '{"macId":"AA:BB:CC:DD:EE:FF"}'
//        # (or {"screen":"lobby"}: every mac paired with it) gives the mac a fresh code and emits ScreenConnected so it fetches
//   curl -s -XPOST 127.0.0.1:3002/admin/refresh -H 'Content-Type: application/json' -d '{"screen":"lobby"}'   # emits ScreenConnected
//   curl -s -XPOST 127.0.0.1:3002/admin/screenshot -H 'Content-Type: application/json' -d '{"macId":"AA:BB:CC:DD:EE:FF"}'  # emits SendTvPreview
//   curl -s 127.0.0.1:3002/admin/screenshot/AA:BB:CC:DD:EE:FF -o shot.png  # the latest capture of that mac (also /captures/<n>)
//   curl -s -XPOST 127.0.0.1:3002/admin/sync -H 'Content-Type: application/json' -d '{"groupId":500}'
//        # emits MediaSynced {groupId, isSynced:true} to the online screens of that group
//   curl -s -XPOST 127.0.0.1:3002/admin/reload                           # re-reads data.json
//   curl -s -XPOST 127.0.0.1:3002/admin/fail -H 'Content-Type: application/json' -d '{"count":2,"status":500}'
//        # the next <count> API calls (/api/...) fail with that HTTP status, as a backend outage would
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const HOST = '127.0.0.1';
const PORT = parseInt(process.env.PORT || '3002', 10);
const DATA_FILE = process.env.DATA_FILE || path.join(__dirname, 'data.json');
const MEDIA_DIR = path.join(__dirname, 'media');
const STATE_FILE = process.env.STATE_FILE || '';
const AUTO_SYNC = process.env.AUTO_SYNC === '1';
const KEEP = 500;            // newest entries kept per record list
const KEEP_CAPTURES = 20;

let data = loadData();

// ── State ───────────────────────────────────────────────────────────────────
// devices: macid -> {macid, tempId, otp, screen (name or null), device{}, registeredAt, pairedAt, lastFetchAt, fetches}
let state = {
  nextTempId: 9001, nextCaptureId: 1, devices: {},
  histories: [], captures: [], receipts: [], socketEvents: [], appDetailRequests: [], timeRequests: [], syncRequests: [],
};
if (STATE_FILE && fs.existsSync(STATE_FILE)) {
  state = Object.assign(state, JSON.parse(fs.readFileSync(STATE_FILE, 'utf8')));
  log(`state loaded from ${STATE_FILE}`);
}
const captureBytes = new Map();   // capture id -> {buf, mime}; kept in memory only
const macSockets = new Map();     // macid -> Set of socket ids
const waitingSync = new Map();    // groupId -> Set of macids that sent SyncMedia since the last MediaSynced

function loadData() {
  const d = JSON.parse(fs.readFileSync(DATA_FILE, 'utf8'));
  for (const s of d.screens || []) if (!s.name) throw new Error('data.json: a screen has no name');
  return d;
}

let saveTimer = null;
function changed() {
  if (!STATE_FILE || saveTimer) return;
  saveTimer = setTimeout(() => {
    saveTimer = null;
    fs.writeFileSync(STATE_FILE, JSON.stringify(state, null, 2));
  }, 200);
}

function keep(list, entry, max = KEEP) {
  list.push(entry);
  if (list.length > max) list.splice(0, list.length - max);
  changed();
}

function log(msg) { console.log(`${new Date().toISOString()} ${msg}`); }

// ── Screens and devices ─────────────────────────────────────────────────────
function findScreen(ref) {
  if (ref === undefined || ref === null || ref === '') return null;
  const key = String(ref).trim().toLowerCase();
  return (data.screens || []).find(s => s.name.toLowerCase() === key || String(s.id) === key) || null;
}

function newOtp() {
  const inUse = new Set(Object.values(state.devices).map(d => d.otp).filter(Boolean));
  let code;
  do { code = String(crypto.randomInt(100000, 1000000)); } while (inUse.has(code));
  return code;
}

function deviceFor(macid) {
  let dev = state.devices[macid];
  if (!dev) {
    dev = state.devices[macid] = {
      macid, tempId: state.nextTempId++, otp: null, screen: null, device: null,
      registeredAt: new Date().toISOString(), pairedAt: null, lastFetchAt: null, fetches: 0,
    };
    log(`new screen ${macid} (tempId ${dev.tempId})`);
  }
  return dev;
}

function unpairDevice(dev) {
  dev.screen = null;
  dev.pairedAt = null;
  dev.otp = newOtp();
  changed();
}

// Replace every "{base}" in the strings of a JSON value with the request's own origin.
function withBase(value, base) {
  return JSON.parse(JSON.stringify(value).split('{base}').join(base));
}

function appItem(key, base) {
  const app = (data.apps || {})[key];
  if (!app) { log(`data.json: screen lists unknown app '${key}'`); return null; }
  return withBase({ url: app.url || null, appName: app.appName, mediaTypeID: app.mediaTypeID, mediaID: app.mediaID,
    userID: app.userID ?? data.userID }, base);
}

function assignment(dev, screen, base) {
  const body = {
    status: 200,
    tempId: screen.id ?? dev.tempId,
    data: screen.data || [],
    myComposition: screen.myComposition || [],
    myScreenOperatingHours: screen.myScreenOperatingHours || [],
    adsScreenOperatingHours: screen.adsScreenOperatingHours || [],
    adsScreenExtraWorkingHours: screen.adsScreenExtraWorkingHours || [],
    apps: [],
    eventCustomers: screen.eventCustomers || [],
    userID: screen.userID ?? data.userID,
  };
  const out = withBase(body, base);
  out.apps = (screen.apps || []).map(k => appItem(k, base)).filter(Boolean);
  return out;
}

// ── Time at coordinates ─────────────────────────────────────────────────────
function zoneAt(lat, lng) {
  let best = null, bestDist = Infinity;
  for (const p of data.places || []) {
    const dist = Math.hypot(p.lattitude - lat, p.longitude - lng);
    if (dist < bestDist) { best = p; bestDist = dist; }
  }
  if (best && bestDist <= 2) return best.timeZone;
  const hours = Math.max(-12, Math.min(12, Math.round(lng / 15)));   // nautical zone of the longitude
  return hours === 0 ? 'Etc/UTC' : `Etc/GMT${hours > 0 ? '-' : '+'}${Math.abs(hours)}`;   // Etc signs are inverted
}

function stampAt(lat, lng, now = new Date()) {
  const la = parseFloat(lat), lo = parseFloat(lng);
  if (!Number.isFinite(la) || !Number.isFinite(lo) || Math.abs(la) > 90 || Math.abs(lo) > 180) {
    return { date: null, timestamp: null, dayName: null };
  }
  const timeZone = zoneAt(la, lo);
  const parts = Object.fromEntries(new Intl.DateTimeFormat('en-US', {
    timeZone, year: 'numeric', month: '2-digit', day: '2-digit', hour: '2-digit', minute: '2-digit', second: '2-digit',
    hourCycle: 'h23', weekday: 'long',
  }).formatToParts(now).map(p => [p.type, p.value]));
  return {
    date: `${parts.year}-${parts.month}-${parts.day}T${parts.hour}:${parts.minute}:${parts.second}`,
    timestamp: now.getTime(),
    dayName: parts.weekday,
  };
}

// A preview JSON with every "timeFromCordinates": "{live}" filled for its object's coordinates.
function fillLiveTimes(node) {
  if (Array.isArray(node)) return node.map(fillLiveTimes);
  if (node && typeof node === 'object') {
    const out = {};
    for (const [k, v] of Object.entries(node)) out[k] = fillLiveTimes(v);
    if (out.timeFromCordinates === '{live}') {
      out.timeFromCordinates = stampAt(out.lattitude ?? out.latitude, out.longitude);
    }
    return out;
  }
  return node;
}

// ── Captures ────────────────────────────────────────────────────────────────
function storeCapture(macid, b64, source, base) {
  const text = String(b64 || '').replace(/^data:[^,]*,/, '').replace(/\s+/g, '');
  const buf = Buffer.from(text, 'base64');
  const mime = buf.slice(0, 4).equals(Buffer.from([0x89, 0x50, 0x4e, 0x47])) ? 'image/png'
    : (buf[0] === 0xff && buf[1] === 0xd8) ? 'image/jpeg'
      : (buf.slice(0, 4).toString() === 'RIFF' && buf.slice(8, 12).toString() === 'WEBP') ? 'image/webp'
        : 'application/octet-stream';
  const id = state.nextCaptureId++;
  captureBytes.set(id, { buf, mime });
  for (const old of [...captureBytes.keys()]) if (captureBytes.size > KEEP_CAPTURES) captureBytes.delete(old);
  const entry = { id, macid, source, receivedAt: new Date().toISOString(), base64Chars: text.length, bytes: buf.length, mime,
    url: `${base}/captures/${id}` };
  keep(state.captures, entry, KEEP_CAPTURES * 5);
  log(`capture #${id} from ${macid} via ${source}: ${buf.length} bytes ${mime}`);
  return entry;
}

// ── Socket.IO ───────────────────────────────────────────────────────────────
let io = null;

function recordEvent(direction, socketId, event, payload) {
  let shown = payload;
  if (payload && typeof payload === 'object' && typeof payload.s3Url === 'string' && payload.s3Url.length > 200) {
    shown = Object.assign({}, payload, { s3Url: `<${payload.s3Url.length} chars>` });
  }
  keep(state.socketEvents, { at: new Date().toISOString(), direction, socketId, event, payload: shown });
  log(`socket ${direction} ${event} ${socketId || ''} ${JSON.stringify(shown)}`);
}

function socketsOf(macid) { return [...(macSockets.get(macid) || [])]; }

// Send to the sockets that said they are this mac; if none did, to every socket (the app filters by macId).
function emitToMac(macid, event, payload) {
  const ids = socketsOf(macid);
  if (ids.length) ids.forEach(id => io.to(id).emit(event, payload));
  else io.emit(event, payload);
  recordEvent('out', ids.length ? ids.join(',') : '*broadcast*', event, payload);
  return ids.length ? ids : ['*broadcast*'];
}

function groupMacs(groupId) {
  const screens = (data.screens || []).filter(s => (s.myComposition || []).some(c => String(c.id) === String(groupId) &&
    (c.compositionPossition || []).some(p => /^(screen group|merge screen)$/i.test(String(p.type || '').trim()))));
  const names = new Set(screens.map(s => s.name));
  const macs = new Set(Object.values(state.devices).filter(d => d.screen && names.has(d.screen)).map(d => d.macid));
  for (const m of waitingSync.get(String(groupId)) || []) macs.add(m);
  return [...macs];
}

function sendMediaSynced(groupId) {
  const macs = groupMacs(groupId).filter(m => socketsOf(m).length);
  const payload = { groupId: Number(groupId), isSynced: true };
  for (const m of macs) for (const id of socketsOf(m)) io.to(id).emit('MediaSynced', payload);
  recordEvent('out', macs.join(',') || '(no online screen)', 'MediaSynced', payload);
  waitingSync.delete(String(groupId));
  return macs;
}

function attachSocket(server) {
  io = new Server(server, { cors: { origin: '*' }, maxHttpBufferSize: 8e6 });
  io.on('connection', socket => {
    recordEvent('in', socket.id, 'connect', { transport: socket.conn.transport.name, query: socket.handshake.query });
    let mac = null;
    const bindMac = (m, online) => {   // which socket is which macId
      if (mac && mac !== m) macSockets.get(mac)?.delete(socket.id);
      mac = m;
      if (!macSockets.has(m)) macSockets.set(m, new Set());
      if (online) macSockets.get(m).add(socket.id); else macSockets.get(m).delete(socket.id);
    };
    socket.on('SendTvStatus', p => {
      recordEvent('in', socket.id, 'SendTvStatus', p);
      const m = p && (p.macId || p.macid);
      if (m) bindMac(m, p.connection !== false);
    });
    socket.on('SyncMedia', p => {
      recordEvent('in', socket.id, 'SyncMedia', p);
      if (p && p.macId && !mac) bindMac(p.macId, true);
      keep(state.syncRequests, { at: new Date().toISOString(), socketId: socket.id, ...p });
      if (!p || p.groupId === undefined) return;
      const gid = String(p.groupId);
      if (!waitingSync.has(gid)) waitingSync.set(gid, new Set());
      if (p.macId) waitingSync.get(gid).add(p.macId);
      if (AUTO_SYNC) sendMediaSynced(gid);   // restarts every online screen of the group together
    });
    socket.on('GetScreenPreview', p => {
      recordEvent('in', socket.id, 'GetScreenPreview', p);
      if (p && p.s3Url) storeCapture(p.macId || mac || '?', p.s3Url, 'socket GetScreenPreview', `http://${HOST}:${PORT}`);
    });
    socket.onAny((event, p) => {
      if (!['SendTvStatus', 'SyncMedia', 'GetScreenPreview'].includes(event)) recordEvent('in', socket.id, event, p);
    });
    socket.on('disconnect', reason => {
      recordEvent('in', socket.id, 'disconnect', { reason, macId: mac });
      if (mac) macSockets.get(mac)?.delete(socket.id);
    });
  });
}

// ── HTTP ────────────────────────────────────────────────────────────────────
function send(res, code, body, type = 'application/json; charset=utf-8') {
  const buf = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body, null, 2));
  res.writeHead(code, { 'Content-Type': type, 'Content-Length': buf.length });
  res.end(buf);
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', c => {
      size += c.length;
      if (size > 32e6) { reject(new Error('body too large')); req.destroy(); } else chunks.push(c);
    });
    req.on('end', () => {
      const text = Buffer.concat(chunks).toString('utf8');
      if (!text.trim()) return resolve({});
      try { resolve(JSON.parse(text)); } catch (e) { reject(new Error(`body is not JSON: ${e.message}`)); }
    });
    req.on('error', reject);
  });
}

const MIME = { '.png': 'image/png', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.gif': 'image/gif', '.webp': 'image/webp',
  '.mp4': 'video/mp4', '.webm': 'video/webm', '.mp3': 'audio/mpeg', '.html': 'text/html; charset=utf-8',
  '.json': 'application/json', '.pdf': 'application/pdf', '.txt': 'text/plain; charset=utf-8' };

function serveBytes(req, res, buf, type) {
  const total = buf.length;
  const range = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  const head = { 'Content-Type': type, 'Accept-Ranges': 'bytes' };
  if (!range) {
    res.writeHead(200, { ...head, 'Content-Length': total });
    return res.end(req.method === 'HEAD' ? undefined : buf);
  }
  let start = range[1] === '' ? Math.max(0, total - parseInt(range[2] || '0', 10)) : parseInt(range[1], 10);
  let end = range[1] !== '' && range[2] !== '' ? Math.min(parseInt(range[2], 10), total - 1) : total - 1;
  if (range[1] === '' && range[2] === '') { start = 0; end = total - 1; }
  if (start >= total || start > end) {
    res.writeHead(416, { 'Content-Range': `bytes */${total}` });
    return res.end();
  }
  res.writeHead(206, { ...head, 'Content-Length': end - start + 1, 'Content-Range': `bytes ${start}-${end}/${total}` });
  res.end(req.method === 'HEAD' ? undefined : buf.subarray(start, end + 1));
}

function serveMedia(req, res, rel) {
  const file = path.normalize(path.join(MEDIA_DIR, decodeURIComponent(rel)));
  if (!file.startsWith(MEDIA_DIR + path.sep) || !fs.existsSync(file) || !fs.statSync(file).isFile()) {
    return send(res, 404, { status: 404, message: `no media ${rel}` });
  }
  serveBytes(req, res, fs.readFileSync(file), MIME[path.extname(file).toLowerCase()] || 'application/octet-stream');
}

function findApp(typeId, mediaId) {
  return Object.entries(data.apps || {}).find(([, a]) => String(a.mediaTypeID) === String(typeId) &&
    String(a.mediaID) === String(mediaId)) || null;
}

function targetMacs(body) {
  if (body.macId || body.macid) return [body.macId || body.macid];
  const screen = findScreen(body.screen);
  if (!screen) return [];
  return Object.values(state.devices).filter(d => d.screen === screen.name).map(d => d.macid);
}

// Routes: [method, regex, handler(req, res, match, body, base, url)]
const routes = [
  ['POST', /^\/api\/NewScreen\/GeneratePreview$/i, (req, res, m, body, base) => {
    const macid = String(body.macid || '').trim();
    if (!macid) return send(res, 400, { status: 400, message: 'macid is required' });
    const dev = deviceFor(macid);
    const register = ['height', 'width', 'ipAddress', 'os', 'screendetails', 'installedAppVersion'].some(k => k in body);
    if (register) dev.device = { height: body.height, width: body.width, ipAddress: body.ipAddress, os: body.os,
      screendetails: body.screendetails, installedAppVersion: body.installedAppVersion, reportedAt: new Date().toISOString() };
    dev.lastFetchAt = new Date().toISOString();
    dev.fetches++;
    let screen = dev.screen ? findScreen(dev.screen) : null;
    if (dev.screen && !screen) {
      log(`screen '${dev.screen}' of ${macid} is no longer in data.json: unpairing it`);
      unpairDevice(dev);
    }
    if (!screen) {
      if (!dev.otp) dev.otp = newOtp();
      changed();
      log(`${macid} ${register ? 'registered' : 'refreshed'}: not paired, code ${dev.otp}`);
      return send(res, 200, { status: 200, otp: dev.otp, tempId: dev.tempId });
    }
    changed();
    log(`${macid} ${register ? 'registered' : 'refreshed'}: paired with '${screen.name}'`);
    send(res, 200, assignment(dev, screen, base));
  }],
  ['POST', /^\/api\/NewScreen\/GetAllAppDetails$/i, (req, res, m, body, base, url) => {
    const q = Object.fromEntries([...url.searchParams].map(([k, v]) => [k.toLowerCase(), v]));
    const entry = { at: new Date().toISOString(), mediaTypeId: q.mediatypeid, mediaId: q.mediaid, userId: q.userid };
    keep(state.appDetailRequests, entry);
    const found = findApp(q.mediatypeid, q.mediaid);
    if (!found) return send(res, 404, { status: 404, data: null, message: `no app MediaTypeID=${q.mediatypeid} MediaID=${q.mediaid}` });
    const [, app] = found;
    const owner = app.userID ?? data.userID;
    if (String(q.userid) !== String(owner)) {
      return send(res, 404, { status: 404, data: null, message: `app ${q.mediatypeid}/${q.mediaid} does not belong to UserID=${q.userid}` });
    }
    send(res, 200, { status: 200, data: `${base}/preview/${app.mediaTypeID}/${app.mediaID}.json` });
  }],
  ['GET', /^\/preview\/(-?\d+)\/(-?\d+)\.json$/, (req, res, m, body, base) => {
    const found = findApp(m[1], m[2]);
    if (!found) return send(res, 404, { status: 404, message: 'no such app' });
    send(res, 200, fillLiveTimes(withBase(found[1].preview || { apps: {} }, base)));
  }],
  ['POST', /^\/api\/GeneratePreview\/AddorUpdatePreviewHistory$/i, (req, res, m, body) => {
    keep(state.histories, { receivedAt: new Date().toISOString(), ...body });
    send(res, 200, { status: true });
  }],
  ['POST', /^\/api\/NewScreen\/CaptureCurrentView$/i, (req, res, m, body, base) => {
    const macid = body.macID || body.macId || body.macid;
    if (!macid || !body.file) return send(res, 400, { status: 400, isAdded: false, message: 'macID and file are required' });
    const c = storeCapture(macid, body.file, 'REST CaptureCurrentView', base);
    send(res, 200, { status: 200, isAdded: true, message: 'Captured', s3Url: c.url });
  }],
  ['POST', /^\/api\/NewScreen\/VerifyAmazonReceipt$/i, (req, res, m, body) => {
    keep(state.receipts, { receivedAt: new Date().toISOString(), ...body });
    send(res, 200, { status: 200, message: 'No receipt can be verified here', isValid: false, expiresAt: null });
  }],
  ['POST', /^\/api\/Common\/GetTimeByCoordinates$/i, (req, res, m, body) => {
    const points = body.cordinatesInfo;
    if (!Array.isArray(points)) return send(res, 400, { message: 'cordinatesInfo (a list of {lattitude, longitude}) is required' });
    const now = new Date();
    const times = points.map(p => stampAt(p && (p.lattitude ?? p.latitude), p && p.longitude, now));
    keep(state.timeRequests, { at: now.toISOString(), points, times });
    send(res, 200, { timeFromCordinates: times });
  }],
  ['GET', /^\/media\/(.+)$/, (req, res, m) => serveMedia(req, res, m[1])],
  ['GET', /^\/captures\/(\d+)$/, (req, res, m) => {
    const c = captureBytes.get(Number(m[1]));
    if (!c) return send(res, 404, { message: 'no such capture (only the newest are kept, in memory)' });
    serveBytes(req, res, c.buf, c.mime);
  }],

  // ── Admin ──
  ['GET', /^\/admin\/?$/, (req, res) => {
    const text = fs.readFileSync(__filename, 'utf8').split('\n').filter(l => l.startsWith('//')).join('\n');
    send(res, 200, text + '\n', 'text/plain; charset=utf-8');
  }],
  ['GET', /^\/admin\/state$/, (req, res) => {
    const codes = Object.fromEntries(Object.values(state.devices).filter(d => d.otp).map(d => [d.otp, d.macid]));
    const devices = Object.values(state.devices).map(d => ({ ...d, online: socketsOf(d.macid).length > 0, sockets: socketsOf(d.macid) }));
    send(res, 200, {
      screens: (data.screens || []).map(s => ({ name: s.name, id: s.id, about: s._about,
        pairedMacs: Object.values(state.devices).filter(d => d.screen === s.name).map(d => d.macid) })),
      codes, devices, autoSync: AUTO_SYNC, waitingSync: Object.fromEntries([...waitingSync].map(([g, s]) => [g, [...s]])),
      histories: state.histories, captures: state.captures, receipts: state.receipts, socketEvents: state.socketEvents,
      appDetailRequests: state.appDetailRequests, timeRequests: state.timeRequests, syncRequests: state.syncRequests,
      failNext,
    });
  }],
  ['POST', /^\/admin\/pair$/, (req, res, m, body) => {
    const screen = findScreen(body.screen);
    if (!screen) return send(res, 404, { message: `unknown screen '${body.screen}'`, screens: (data.screens || []).map(s => s.name) });
    let dev = null;
    if (body.otp !== undefined) dev = Object.values(state.devices).find(d => d.otp && d.otp === String(body.otp).trim());
    else if (body.macId || body.macid) dev = state.devices[body.macId || body.macid];
    if (!dev) return send(res, 404, { message: 'no screen is waiting with that code (or mac)' });
    dev.screen = screen.name;
    dev.otp = null;
    dev.pairedAt = new Date().toISOString();
    changed();
    log(`paired ${dev.macid} with '${screen.name}'`);
    const sentTo = emitToMac(dev.macid, 'ScreenConnected', { connection: true, macId: dev.macid });
    send(res, 200, { paired: true, macId: dev.macid, screen: screen.name, sentTo });
  }],
  ['POST', /^\/admin\/unpair$/, (req, res, m, body) => {
    const macs = targetMacs(body).filter(mac => state.devices[mac]);
    if (!macs.length) return send(res, 404, { message: 'no such paired mac or screen' });
    const out = macs.map(mac => {
      unpairDevice(state.devices[mac]);
      log(`unpaired ${mac}: new code ${state.devices[mac].otp}`);
      return { macId: mac, otp: state.devices[mac].otp, sentTo: emitToMac(mac, 'ScreenConnected', { connection: true, macId: mac }) };
    });
    send(res, 200, { unpaired: out });
  }],
  ['POST', /^\/admin\/refresh$/, (req, res, m, body) => {
    const macs = targetMacs(body);
    if (!macs.length) return send(res, 404, { message: 'give macId or a screen with paired macs' });
    send(res, 200, { refreshed: macs.map(mac => ({ macId: mac, sentTo: emitToMac(mac, 'ScreenConnected', { connection: true, macId: mac }) })) });
  }],
  ['POST', /^\/admin\/screenshot$/, (req, res, m, body) => {
    const macs = targetMacs(body);
    if (!macs.length) return send(res, 404, { message: 'give macId or a screen with paired macs' });
    send(res, 200, { requested: macs.map(mac => ({ macId: mac, sentTo: emitToMac(mac, 'SendTvPreview', { macId: mac }) })) });
  }],
  ['GET', /^\/admin\/screenshot\/(.+)$/, (req, res, m) => {
    const mac = decodeURIComponent(m[1]);
    const last = [...state.captures].reverse().find(c => c.macid === mac && captureBytes.has(c.id));
    if (!last) return send(res, 404, { message: `no capture of ${mac} held` });
    const c = captureBytes.get(last.id);
    serveBytes(req, res, c.buf, c.mime);
  }],
  ['POST', /^\/admin\/sync$/, (req, res, m, body) => {
    if (body.groupId === undefined) return send(res, 400, { message: 'groupId is required' });
    send(res, 200, { groupId: body.groupId, sentTo: sendMediaSynced(body.groupId) });
  }],
  ['POST', /^\/admin\/fail$/, (req, res, m, body) => {
    failNext = { count: Number(body.count) || 0, status: Number(body.status) || 500 };
    send(res, 200, failNext);
  }],
  ['POST', /^\/admin\/reload$/, (req, res) => {
    data = loadData();
    log(`reloaded ${DATA_FILE}`);
    send(res, 200, { reloaded: true, screens: data.screens.map(s => s.name), apps: Object.keys(data.apps || {}) });
  }],
];

// Set by /admin/fail: the next `count` API calls answer `status`.
let failNext = { count: 0, status: 500 };

async function handle(req, res) {
  const started = Date.now();
  res.on('finish', () => log(`${req.method} ${req.url} -> ${res.statusCode} (${Date.now() - started} ms)`));
  const url = new URL(req.url, `http://${req.headers.host || `${HOST}:${PORT}`}`);
  const base = `http://${req.headers.host || `${HOST}:${PORT}`}`;
  const method = req.method === 'HEAD' ? 'GET' : req.method;
  if (failNext.count > 0 && url.pathname.startsWith('/api/')) {
    failNext.count--;
    return send(res, failNext.status, { status: failNext.status, message: 'failing as told by /admin/fail' });
  }
  let pathMatched = false;
  for (const [verb, re, fn] of routes) {
    const m = re.exec(url.pathname);
    if (!m) continue;
    pathMatched = true;
    // GetAllAppDetails is a POST in the app; GET is taken too, for curl.
    if (verb !== method && !(verb === 'POST' && method === 'GET' && /GetAllAppDetails/i.test(url.pathname))) continue;
    try {
      const body = req.method === 'POST' ? await readBody(req) : {};
      return fn(req, res, m, body, base, url);
    } catch (e) {
      return send(res, 400, { status: 400, message: e.message });
    }
  }
  send(res, pathMatched ? 405 : 404, { status: pathMatched ? 405 : 404, message: `no route ${req.method} ${url.pathname}` });
}

const server = http.createServer((req, res) => {
  handle(req, res).catch(e => { log(`error: ${e.stack}`); if (!res.headersSent) send(res, 500, { message: e.message }); });
});
attachSocket(server);
server.listen(PORT, HOST, () => log(`backend stand-in on http://${HOST}:${PORT} (REST /api/, socket.io, /media/, /preview/, /admin/)`));
