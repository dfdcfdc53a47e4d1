/*
 * The viewer page's script. ViewerActivity posts "oracle-native-viewer" with a message port; the
 * page answers "ready", shows the device it is sent, and relays its four account actions through
 * the port as numbered requests (at most four in flight). Connect runs one session: a relay-only
 * peer connection with the "oracle-control-v1" data channel, a 3072-bit RSA session key signing the
 * offer transcript (the same text as SignedTranscript.encode), viewer-request, viewer-read until
 * answered, then frames in, lease, quality, control and input packets out, and stop.
 */
'use strict';

var CHANNEL = 'oracle-control-v1';
var OFFER_LABEL = 'Example App browser offer v1';
var MAX_IN_FLIGHT = 4;

var port = null;
var nextRequest = 1;
var inFlight = 0;
var queued = [];
var waiting = {};

var device = null;
var fullscreen = false;
var started = false;
var ended = false;
var peer = null;
var channel = null;
var session = null;
var leaseTimer = 0;
var incoming = null;
var frameUrl = null;
var lastFrame = 0;
var epoch = 0;
var generation = 0;
var controlling = false;
var controlAsked = false;
var inputNumber = 0;
var press = null;
var swiped = false;

function $(id) {
  return document.getElementById(id);
}

// ---- Bridge to ViewerActivity ----

window.addEventListener('message', function (event) {
  if (port || event.data !== 'oracle-native-viewer' || !event.ports || !event.ports[0]) return;
  port = event.ports[0];
  port.onmessage = function (message) {
    var data;
    try {
      data = JSON.parse(message.data);
    } catch (error) {
      return;
    }
    if (data && typeof data === 'object') receive(data);
  };
  post({ type: 'ready' });
});

function post(message) {
  if (port) port.postMessage(JSON.stringify(message));
}

function receive(message) {
  if (message.type === 'device' && message.device) {
    showDevice(message.device, message.theme, message.palette);
  } else if (message.type === 'unavailable') {
    device = null;
    $('device-state').textContent = 'This device is unavailable.';
    $('connect').disabled = true;
  } else if (message.type === 'result') {
    settle(message);
  } else if (message.type === 'exit-fullscreen') {
    setFullscreen(false, false);
  }
}

// Resolves with the account's result, or rejects when the native side answers ok false.
function request(action, body) {
  return new Promise(function (resolve, reject) {
    queued.push({ action: action, body: body, resolve: resolve, reject: reject });
    pump();
  });
}

function pump() {
  while (inFlight < MAX_IN_FLIGHT && queued.length > 0) {
    var item = queued.shift();
    var id = nextRequest++;
    waiting[id] = item;
    inFlight++;
    post({ type: 'request', id: id, action: item.action, body: item.body });
  }
}

function settle(message) {
  var item = waiting[message.id];
  if (!item) return;
  delete waiting[message.id];
  inFlight--;
  if (message.ok === true && message.result && typeof message.result === 'object') {
    item.resolve(message.result);
  } else {
    item.reject(new Error(item.action + ' failed'));
  }
  pump();
}

// ---- Device ----

function showDevice(value, theme, palette) {
  var root = document.documentElement;
  root.setAttribute('data-theme', theme === 'dark' ? 'dark' : 'light');
  if (/^(selvelio|ocean|forest|plum|graphite|black)$/.test(palette)) {
    root.setAttribute('data-palette', palette);
  }
  device = value;
  var name = value.nickname ? value.nickname : value.name;
  $('device-name').textContent = name || 'Remote session';
  var state = availability(value, Date.now());
  $('device-state').textContent = state;
  $('connect').disabled = started || state !== 'Ready';
}

// The rules of ControllerDevice.availability for the fields the device message carries.
function availability(value, now) {
  if (!(value.linkExpiresAt > now)) return 'Verification needed on this device';
  if (!(value.lastSeen > 0) || value.lastSeen < now - 45000) {
    return 'Offline \u00b7 Open Oracle on this device';
  }
  if (value.busyUntil > now) return 'In a session';
  if (!value.acceptingRequests) return 'Requests paused \u00b7 Allow them on this device';
  if (!value.browserHosting) return 'Open the updated Oracle app on this device';
  return 'Ready';
}

// ---- Session ----

// The same text as SignedTranscript.encode: a compact JSON array, booleans and numbers bare,
// strings with only " \ and control characters escaped.
function encodeTranscript(values) {
  return '[' + values.map(function (value) {
    if (typeof value === 'boolean' || typeof value === 'number') return String(value);
    return '"' + String(value).replace(/["\\\u0000-\u001f]/g, function (character) {
      switch (character) {
        case '"': return '\\"';
        case '\\': return '\\\\';
        case '\b': return '\\b';
        case '\f': return '\\f';
        case '\n': return '\\n';
        case '\r': return '\\r';
        case '\t': return '\\t';
        default: return '\\u' + ('000' + character.charCodeAt(0).toString(16)).slice(-4);
      }
    }) + '"';
  }).join(',') + ']';
}

function base64(buffer) {
  var bytes = new Uint8Array(buffer);
  var text = '';
  for (var index = 0; index < bytes.length; index++) text += String.fromCharCode(bytes[index]);
  return btoa(text);
}

function hex(bytes) {
  var text = '';
  for (var index = 0; index < bytes.length; index++) {
    text += (bytes[index] < 16 ? '0' : '') + bytes[index].toString(16);
  }
  return text;
}

function sleep(milliseconds) {
  return new Promise(function (resolve) {
    setTimeout(resolve, milliseconds);
  });
}

// Resolves when ICE gathering completes, or after the timeout with whatever was gathered.
function gathered(connection, milliseconds) {
  return new Promise(function (resolve) {
    if (connection.iceGatheringState === 'complete') return resolve();
    var timer = setTimeout(resolve, milliseconds);
    connection.addEventListener('icegatheringstatechange', function () {
      if (connection.iceGatheringState === 'complete') {
        clearTimeout(timer);
        resolve();
      }
    });
  });
}

function setStatus(text) {
  $('status').textContent = text;
  $('status').hidden = !text;
}

async function connect() {
  if (started || !device) return;
  started = true;
  $('connect').disabled = true;
  $('session').hidden = false;
  updateControls();
  setStatus('Preparing a secure connection\u2026');
  try {
    var host = device.fingerprint;
    var configuration = await request('viewer-configuration', {});
    if (ended) return;
    peer = new RTCPeerConnection({
      iceServers: configuration.iceServers,
      iceTransportPolicy: 'relay'
    });
    channel = peer.createDataChannel(CHANNEL);
    channel.binaryType = 'arraybuffer';
    channel.onopen = opened;
    channel.onmessage = received;
    channel.onclose = function () {
      end('The connection closed.');
    };
    peer.onconnectionstatechange = function () {
      if (!peer || ended) return;
      if (peer.connectionState === 'failed') end('The connection failed.');
      else if (peer.connectionState === 'disconnected') setStatus('Connection interrupted\u2026');
    };
    var key = await crypto.subtle.generateKey({
      name: 'RSASSA-PKCS1-v1_5',
      modulusLength: 3072,
      publicExponent: new Uint8Array([1, 0, 1]),
      hash: 'SHA-256'
    }, false, ['sign', 'verify']);
    await peer.setLocalDescription(await peer.createOffer());
    await gathered(peer, 8000);
    if (ended) return;
    var spki = base64(await crypto.subtle.exportKey('spki', key.publicKey));
    var requestId = hex(crypto.getRandomValues(new Uint8Array(32)));
    var offer = peer.localDescription.sdp;
    var transcript = encodeTranscript([OFFER_LABEL, requestId, host, spki, offer, true]);
    var signature = base64(await crypto.subtle.sign('RSASSA-PKCS1-v1_5', key.privateKey,
        new TextEncoder().encode(transcript)));
    if (ended) return;
    setStatus('Asking the device\u2026');
    var created = await request('viewer-request', {
      host: host,
      requestId: requestId,
      spki: spki,
      offer: offer,
      offerSignature: signature
    });
    session = created.id;
    if (ended) {
      stopRequest();
      return;
    }
    setStatus('Waiting for the device to accept\u2026');
    await waitForAnswer();
  } catch (error) {
    end('The session could not start.');
  }
}

async function waitForAnswer() {
  while (!ended && session) {
    var read = await request('viewer-read', { id: session });
    if (ended) return;
    if (read.state === 'answered') {
      await peer.setRemoteDescription({ type: 'answer', sdp: read.answer });
      setStatus('Connecting to the device\u2026');
      return;
    }
    if (read.state === 'stopped') return end('The device stopped the request.');
    if (read.state === 'expired') return end('The request expired.');
    await sleep(1000);
  }
}

function stopRequest() {
  var id = session;
  session = null;
  var done = function () {
    if (peer) peer.close();
  };
  if (id) request('viewer-stop', { id: id }).then(done, done);
  else done();
}

function end(reason) {
  if (ended) return;
  ended = true;
  clearInterval(leaseTimer);
  controlling = false;
  incoming = null;
  if (channel) {
    channel.onclose = null;
    channel.onmessage = null;
  }
  setStatus(reason);
  setFullscreen(false, true);
  updateControls();
  stopRequest();
}

function stop() {
  send({ type: 'stop' });
  end('You stopped the session.');
}

// ---- Data channel ----

// Sends one text packet if the channel is open and the JSON is 2..8192 bytes.
function send(packet) {
  if (!channel || channel.readyState !== 'open') return false;
  var text = JSON.stringify(packet);
  var size = new TextEncoder().encode(text).length;
  if (size < 2 || size > 8192) return false;
  channel.send(text);
  return true;
}

function opened() {
  if (ended) return;
  send({ type: 'lease' });
  // The phone's lease grace is 25 s; renewing a little under every 10 s keeps "at least every 10 s".
  leaseTimer = setInterval(function () {
    send({ type: 'lease' });
  }, 9000);
  send({ type: 'quality', level: Number($('quality').value) });
  setStatus('Connected. Waiting for approval on the device\u2026');
  updateControls();
}

function received(event) {
  if (typeof event.data !== 'string') {
    if (!incoming) return;
    incoming.parts.push(event.data);
    incoming.received += event.data.byteLength;
    if (incoming.received > incoming.length) {
      incoming = null;
    } else if (incoming.received === incoming.length) {
      showFrame(incoming);
      incoming = null;
    }
    return;
  }
  var packet;
  try {
    packet = JSON.parse(event.data);
  } catch (error) {
    return;
  }
  if (!packet || typeof packet !== 'object') return;
  if (packet.type === 'frame') {
    var valid = Number.isSafeInteger(packet.id) && packet.id > 0 &&
        Number.isSafeInteger(packet.epoch) && Number.isSafeInteger(packet.length) &&
        packet.length > 0 && packet.length <= 4194304;
    incoming = valid ? { id: packet.id, epoch: packet.epoch, length: packet.length,
      parts: [], received: 0 } : null;
  } else if (packet.type === 'state') {
    changeState(packet);
  }
}

function showFrame(frame) {
  var previous = frameUrl;
  frameUrl = URL.createObjectURL(new Blob(frame.parts, { type: 'image/jpeg' }));
  $('frame').src = frameUrl;
  $('frame').hidden = false;
  $('no-frame').hidden = true;
  if (previous) URL.revokeObjectURL(previous);
  lastFrame = frame.id;
  epoch = frame.epoch;
}

function changeState(packet) {
  if (typeof packet.message === 'string' && packet.message) setStatus(packet.message);
  if (packet.state === 'ended') {
    end(packet.message || 'The session ended.');
    return;
  }
  if (packet.state === 'control' && Number.isSafeInteger(packet.generation)) {
    generation = packet.generation;
    controlling = true;
    controlAsked = false;
  } else if (packet.state === 'control-requested') {
    controlling = false;
    controlAsked = true;
  } else {
    controlling = false;
    controlAsked = false;
  }
  updateControls();
}

function updateControls() {
  var open = !ended && channel !== null && channel.readyState === 'open';
  $('control').disabled = !open || controlling || controlAsked;
  $('control').hidden = controlling;
  $('release').hidden = !controlling;
  $('text').disabled = !controlling;
  $('send').disabled = !controlling;
  $('quality').disabled = !open;
  $('fullscreen').disabled = ended;
  $('stop').disabled = ended;
  $('screen').classList.toggle('controlling', controlling);
}

// ---- Control ----

function input(action, values) {
  if (!controlling || !session || lastFrame < 1) return;
  inputNumber++;
  send({
    type: 'input',
    session: session,
    epoch: epoch,
    generation: generation,
    number: inputNumber,
    frame: lastFrame,
    action: action,
    x: values.x || 0,
    y: values.y || 0,
    x2: values.x2 || 0,
    y2: values.y2 || 0,
    duration: values.duration || 0,
    text: values.text || ''
  });
}

// The pointer's place as fractions 0..1 of the shown image.
function place(event) {
  var box = $('frame').getBoundingClientRect();
  var clamp = function (value) {
    return Math.min(1, Math.max(0, value));
  };
  return {
    x: box.width > 0 ? clamp((event.clientX - box.left) / box.width) : 0,
    y: box.height > 0 ? clamp((event.clientY - box.top) / box.height) : 0
  };
}

function pressed(event) {
  swiped = false;
  if (!controlling) return;
  $('frame').setPointerCapture(event.pointerId);
  var at = place(event);
  press = { x: at.x, y: at.y, clientX: event.clientX, clientY: event.clientY,
    time: Date.now() };
}

function released(event) {
  var start = press;
  press = null;
  if (!controlling || !start) return;
  var moved = Math.hypot(event.clientX - start.clientX, event.clientY - start.clientY);
  if (moved < 12) return;
  swiped = true;
  var to = place(event);
  input('swipe', { x: start.x, y: start.y, x2: to.x, y2: to.y,
    duration: Math.min(3000, Math.max(100, Date.now() - start.time)) });
}

function tapped(event) {
  if (swiped) {
    swiped = false;
    return;
  }
  if (!controlling) return;
  var at = place(event);
  input('tap', { x: at.x, y: at.y, x2: at.x, y2: at.y, duration: 50 });
}

function sendText() {
  var text = $('text').value;
  if (!controlling || !text) return;
  input('text', { text: text });
  $('text').value = '';
}

// ---- Fullscreen and buttons ----

function setFullscreen(enabled, tell) {
  if (fullscreen === enabled) return;
  fullscreen = enabled;
  document.documentElement.classList.toggle('fullscreen', enabled);
  $('fullscreen').textContent = enabled ? 'Exit fullscreen' : 'Fullscreen';
  if (tell) post({ type: 'fullscreen', enabled: enabled });
}

function wire() {
  $('connect').addEventListener('click', connect);
  $('close').addEventListener('click', function () {
    send({ type: 'stop' });
    post({ type: 'close' });
  });
  $('stop').addEventListener('click', stop);
  $('fullscreen').addEventListener('click', function () {
    setFullscreen(!fullscreen, true);
  });
  $('quality').addEventListener('change', function () {
    send({ type: 'quality', level: Number($('quality').value) });
  });
  $('control').addEventListener('click', function () {
    if (send({ type: 'control' })) {
      controlAsked = true;
      updateControls();
    }
  });
  $('release').addEventListener('click', function () {
    send({ type: 'release' });
    controlling = false;
    controlAsked = false;
    updateControls();
  });
  $('send').addEventListener('click', sendText);
  $('text').addEventListener('keydown', function (event) {
    if (event.key === 'Enter') sendText();
  });
  var image = $('frame');
  image.addEventListener('pointerdown', pressed);
  image.addEventListener('pointerup', released);
  image.addEventListener('pointercancel', function () {
    press = null;
  });
  image.addEventListener('click', tapped);
}

wire();
