// Stand-in for a CRM application using the program's local WebSocket API
// (plugin.websocketserver): JSON messages {type, id, message, data}.
// It connects, sends configInit, optionally a startCall, answers the
// program's dnLookup requests from the names given on its command line and
// its launchCrmIntegration requests, and prints every message.
//
//   node crm-client.js [--url ws://127.0.0.1:9099] [--app-id crm-connector]
//        [--listen 10] [--name 01234567890=Alice ...] <userId> [startCall <number>]
const crypto = require('crypto');
const WebSocket = require('ws');

const opts = { url: 'ws://127.0.0.1:9099', appId: 'crm-connector', listen: 10, names: {}, rest: [] };
const argv = process.argv.slice(2);
for (let i = 0; i < argv.length; i++) {
  if (argv[i] === '--url') opts.url = argv[++i];
  else if (argv[i] === '--app-id') opts.appId = argv[++i];
  else if (argv[i] === '--listen') opts.listen = Number(argv[++i]);
  else if (argv[i] === '--name') { const [n, v] = argv[++i].split('='); opts.names[n] = v; }
  else opts.rest.push(argv[i]);
}
const [userId, request, number] = opts.rest;
if (!userId) {
  console.error('usage: node crm-client.js [--url URL] [--app-id ID] [--listen S] [--name NUMBER=NAME] <userId> [startCall <number>]');
  process.exit(2);
}

const ws = new WebSocket(opts.url, { rejectUnauthorized: false });
const send = (message) => {
  console.log('> ' + JSON.stringify(message));
  ws.send(JSON.stringify(message));
};
const newId = () => crypto.randomUUID();

ws.on('open', () => {
  send({ type: 'configInit', id: newId(), message: 'request', data: {
    applicationId: opts.appId, applicationName: 'CRM stand-in', userId: userId,
    apiVersions: ['1.0'], supportedOperations: ['dnLookup', 'launchCrmIntegration'] } });
});

ws.on('message', (raw) => {
  console.log('< ' + raw);
  const message = JSON.parse(raw);
  if (message.message === 'requestResponse' && message.type === 'configInit' && message.data.success) {
    if (request === 'startCall') {
      send({ type: 'startCall', id: newId(), message: 'request', data: { number: number } });
    }
  } else if (message.message === 'request' && message.type === 'dnLookup') {
    const name = opts.names[message.data.number];
    send({ type: 'dnLookup', id: message.id, message: 'requestResponse',
           data: name ? { success: true, displayName: name } : { success: false } });
  } else if (message.message === 'request' && message.type === 'launchCrmIntegration') {
    console.log('opening the CRM page of ' + message.data.number);
    send({ type: 'launchCrmIntegration', id: message.id, message: 'requestResponse', data: { success: true } });
  }
});

ws.on('close', (code) => { console.log('closed ' + code); process.exit(0); });
ws.on('error', (e) => { console.error('error: ' + e.message); process.exit(1); });
setTimeout(() => ws.close(), opts.listen * 1000);
