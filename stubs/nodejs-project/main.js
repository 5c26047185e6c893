// Stand-in for the quiz game server (assets/nodejs-project.zip) and the online host: a plain
// socket.io server with rooms, enough for the app's relay and pages. Not the game itself.
// Env: PORT, HOST, STATE_DIR (server-status.json, node.log), LAN_IP_FILE, LAN_IP,
// TLS_CERT and TLS_KEY (PEM files: serve HTTPS, as the online host).
const fs = require('fs');
const path = require('path');
const { Server } = require('socket.io');

const port = Number(process.env.PORT || 8080);
const stateDir = process.env.STATE_DIR;
const rooms = new Map();

function log(...args) {
  const line = new Date().toISOString() + ' ' + args.join(' ') + '\n';
  process.stdout.write(line);
  if (stateDir) fs.appendFileSync(path.join(stateDir, 'node.log'), line);
}

function status(s) {
  if (stateDir) fs.writeFileSync(path.join(stateDir, 'server-status.json'), JSON.stringify(s));
}

function lanIp() {
  try {
    const ip = fs.readFileSync(process.env.LAN_IP_FILE, 'utf8').trim();
    if (ip) return ip;
  } catch (e) { /* no file yet */ }
  return process.env.LAN_IP || 'localhost';
}

function roomState(room) {
  const scheme = process.env.TLS_CERT ? 'https' : 'http';
  return { code: room.code, phase: room.phase, players: room.players,
    join: scheme + '://' + lanIp() + ':' + port + '/?room=' + room.code };
}

function newCode() {
  let code;
  do {
    code = Array.from({ length: 4 }, () => String.fromCharCode(65 + Math.floor(Math.random() * 26))).join('');
  } while (rooms.has(code));
  return code;
}

function answer(res, code, type, body) {
  res.writeHead(code, { 'Content-Type': type });
  res.end(body);
}

function handle(req, res) {
  const url = new URL(req.url, 'http://host');
  if (url.pathname === '/healthz') return answer(res, 200, 'text/plain', 'ok');
  if (url.pathname === '/play') {
    const code = String(url.searchParams.get('room') || '').replace(/[^A-Z0-9]/gi, '');
    return answer(res, 200, 'text/html', '<!DOCTYPE html><title>Room ' + code + '</title><h1>Room ' + code + '</h1>');
  }
  if (url.pathname.startsWith('/api/')) {
    const room = rooms.get(url.pathname.split('/')[3] || '');
    if (url.pathname.startsWith('/api/room/') && room) {
      return answer(res, 200, 'application/json', JSON.stringify(roomState(room)));
    }
    return answer(res, 404, 'application/json', JSON.stringify({ error: 'no such room' }));
  }
  answer(res, 404, 'text/plain', 'not found');
}

const http = process.env.TLS_CERT
  ? require('https').createServer({ cert: fs.readFileSync(process.env.TLS_CERT),
    key: fs.readFileSync(process.env.TLS_KEY) }, handle)
  : require('http').createServer(handle);
const io = new Server(http);

io.on('connection', (socket) => {
  let room = null;
  socket.onAny((ev, ...args) => {
    const ack = typeof args[args.length - 1] === 'function' ? args.pop() : () => {};
    if (!ev.startsWith('host:')) return ack({ ok: false, error: 'not a host event' });
    if (ev === 'host:create') {
      const resume = args[0] && args[0].resume;
      room = rooms.get(resume) || { code: newCode(), phase: 'lobby', players: [] };
      rooms.set(room.code, room);
      socket.join(room.code);
      log('host room', room.code);
      ack({ ok: true, code: room.code });
    } else if (room) {
      room.phase = ev.slice('host:'.length);
      ack({ ok: true });
    } else {
      return ack({ ok: false, error: 'no room' });
    }
    io.to(room.code).emit('state', roomState(room));
  });
});

status({ ok: false, starting: true });
http.on('error', (e) => {
  log('listen failed', e.message);
  status({ ok: false, error: String(e.message) });
});
http.listen(port, process.env.HOST || '0.0.0.0', () => {
  log('listening on', port);
  status({ ok: true, port });
});
