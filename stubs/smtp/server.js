// Stand-in for the crash-report mail server (smtp.gmail.com in utils/CrashReportConfig.kt), which these machines lack.
// It takes what utils/CrashMailer.kt sends: port 587 with STARTTLS and port 465 with TLS from the first byte, AUTH
// accepted for any login (or none), mail only over TLS; it writes each message, as received, to MAIL_DIR and logs it.
// It listens on 127.0.0.1 only and passes nothing on. The app reaches it as smtp.gmail.com through the hosts file and
// the test CA made by stubs/tls/make.sh (JVM flags -Djdk.net.hosts.file=... -Djavax.net.ssl.trustStore=...).
//
// Run:   bash stubs/tls/make.sh target/tls && cd stubs/smtp && npm ci && TLS_DIR=../../target/tls node server.js
//        (ports below 1024 need root)
// Env:   TLS_DIR   folder with leaf.key and leaf.pem from stubs/tls/make.sh (required)
//        MAIL_DIR  where each message is written as <time>-<port>-<n>.eml (default mail/ beside this file)
//        PORTS     comma list of ports to serve (default 587,465); 465 is implicit TLS, any other port STARTTLS
'use strict';

const fs = require('fs');
const path = require('path');
const { SMTPServer } = require('smtp-server');

const HOST = '127.0.0.1';
const TLS_DIR = process.env.TLS_DIR;
if (!TLS_DIR) {
  console.error('TLS_DIR is not set: run stubs/tls/make.sh <dir> and pass TLS_DIR=<dir>');
  process.exit(2);
}
const MAIL_DIR = process.env.MAIL_DIR || path.join(__dirname, 'mail');
const PORTS = (process.env.PORTS || '587,465').split(',').map((p) => parseInt(p, 10));
const key = fs.readFileSync(path.join(TLS_DIR, 'leaf.key'));
const cert = fs.readFileSync(path.join(TLS_DIR, 'leaf.pem'));
fs.mkdirSync(MAIL_DIR, { recursive: true });

let received = 0;
function log(msg) { console.log(`${new Date().toISOString()} ${msg}`); }

function serve(port) {
  const secure = port === 465;
  const server = new SMTPServer({
    name: 'smtp.gmail.com',
    secure,
    key,
    cert,
    authOptional: true,
    logger: false,
    onAuth(auth, session, callback) {
      log(`port ${port}: AUTH ${auth.method} as ${auth.username}`);
      callback(null, { user: auth.username });
    },
    // Like the real host, no mail is taken before the connection is encrypted.
    onMailFrom(address, session, callback) {
      if (session.secure) return callback();
      const err = new Error('Must issue a STARTTLS command first');
      err.responseCode = 530;
      callback(err);
    },
    onData(stream, session, callback) {
      const chunks = [];
      stream.on('data', (c) => chunks.push(c));
      stream.on('end', () => {
        const raw = Buffer.concat(chunks);
        const file = path.join(MAIL_DIR, `${Date.now()}-${port}-${++received}.eml`);
        fs.writeFileSync(file, raw);
        const subject = (/^Subject: (.*)$/im.exec(raw.toString('utf8')) || [])[1] || '';
        log(`port ${port}: mail from ${session.envelope.mailFrom.address} to ` +
          `${session.envelope.rcptTo.map((r) => r.address).join(', ')} tls=${session.secure} ` +
          `${raw.length} bytes "${subject}" -> ${file}`);
        callback();
      });
    },
  });
  server.on('error', (e) => { log(`port ${port}: ${e.message}`); process.exit(1); });
  return new Promise((resolve) => server.listen(port, HOST, () => {
    log(`SMTP stand-in on ${HOST}:${port} (${secure ? 'implicit TLS' : 'STARTTLS'})`);
    resolve();
  }));
}

Promise.all(PORTS.map(serve)).then(() => log(`ready; mail goes to ${MAIL_DIR}`));
