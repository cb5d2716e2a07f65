// Stand-in for the program's front end (the UI program that talks to the
// program over WISPA: socket.io namespaces carrying protobuf messages).
// It connects to one namespace as the UI does, registers on it, sends one
// request given on its command line (a protobuf message built from JSON with
// the schema in src/main/proto) and prints the acknowledgements and every
// message the program pushes on that namespace.
//
//   node wispa-client.js [--server http://127.0.0.1:9092] [--listen 5]
//        [--reply-type Type] <namespace> [<action> <MessageType> [<json>]]
//
// e.g. node wispa-client.js /core get CoreRequest '{}' --reply-type Account
const path = require('path');
const fs = require('fs');
const protobuf = require('protobufjs');
const io = require('socket.io-client');

function parseArgs(argv) {
  const opts = { server: 'http://127.0.0.1:9092', listen: 5, replyType: null, rest: [] };
  for (let i = 0; i < argv.length; i++) {
    if (argv[i] === '--server') opts.server = argv[++i];
    else if (argv[i] === '--listen') opts.listen = Number(argv[++i]);
    else if (argv[i] === '--reply-type') opts.replyType = argv[++i];
    else opts.rest.push(argv[i]);
  }
  return opts;
}

function loadSchema() {
  const dir = path.join(__dirname, '..', '..', 'src', 'main', 'proto');
  const files = fs.readdirSync(dir).filter(f => f.endsWith('.proto')).map(f => path.join(dir, f));
  return protobuf.loadSync(files);
}

function decode(root, typeName, bytes) {
  if (!typeName) return Buffer.from(bytes).toString('base64');
  const type = root.lookupType('wispa.' + typeName);
  return JSON.stringify(type.toObject(type.decode(Buffer.from(bytes)), { defaults: false }));
}

const opts = parseArgs(process.argv.slice(2));
const [namespace, action, messageType, json] = opts.rest;
if (!namespace) {
  console.error('usage: node wispa-client.js [--server URL] [--listen SECONDS] [--reply-type Type] ' +
                '<namespace> [<action> <MessageType> [<json>]]');
  process.exit(2);
}

const root = loadSchema();
let correlator = 1;
const socket = io(opts.server + namespace, { transports: ['websocket'], reconnection: false });

socket.on('connect', () => {
  console.log('connected to ' + namespace);
  socket.emit('register', Buffer.alloc(0), correlator++, (ack) => {
    console.log('register ack: ' + ack);
    if (action) {
      const type = root.lookupType('wispa.' + messageType);
      const message = type.fromObject(json ? JSON.parse(json) : {});
      const bytes = Buffer.from(type.encode(message).finish());
      socket.emit(action, bytes, correlator++, (...reply) => {
        console.log('ack of ' + action + ': ' + reply.map(r =>
          (r instanceof Buffer || r instanceof ArrayBuffer) ? decode(root, opts.replyType, r) : JSON.stringify(r)).join(' '));
      });
      console.log('sent ' + action + ' ' + messageType + ' ' + JSON.stringify(type.toObject(message)));
    }
  });
});

// The events the program sends: its WISPA actions.
const ACTIONS = ['action', 'create', 'data', 'data_list', 'delete', 'deleted', 'dummy', 'get',
                 'list', 'motion', 'notion', 'update'];
ACTIONS.forEach((event) => socket.on(event, (data, messageCorrelator) => {
  let shown;
  try {
    shown = decode(root, opts.replyType, data);
  } catch (e) {
    shown = Buffer.from(data).toString('base64') + ' (not a ' + opts.replyType + ')';
  }
  console.log('push ' + event + ' #' + messageCorrelator + ': ' + shown);
}));

socket.on('connect_error', (e) => { console.error('cannot connect: ' + e.message); process.exit(1); });
socket.on('disconnect', (reason) => console.log('disconnected: ' + reason));
setTimeout(() => { socket.close(); process.exit(0); }, opts.listen * 1000);
