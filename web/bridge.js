// The page's one way to the plug-in: window.edgeNativePost out, window 'message' events in.
(function () {
  var queue = [], ready = false, next = 1, waiting = {}, streams = {}, handlers = {};

  function send(obj) {
    var s = JSON.stringify(obj);
    if (ready) window.edgeNativePost(s); else queue.push(s);
  }
  // edgeNativePost exists only from the load event on.
  function flush() {
    if (typeof window.edgeNativePost !== 'function') return setTimeout(flush, 100);
    ready = true;
    queue.splice(0).forEach(function (s) { window.edgeNativePost(s); });
  }
  window.addEventListener('load', flush);

  // Sends msg with a fresh integer id; resolves with the plug-in's reply of that id.
  function ask(msg) {
    msg.id = next++;
    return new Promise(function (resolve) { waiting[msg.id] = resolve; send(msg); });
  }

  function request(method, path, opts) {
    var o = opts || {};
    var msg = {type: 'request', method: method, path: path};
    if (o.body !== undefined) msg.body = o.body;
    if (o.form) msg.form = o.form;
    if (o.binary) msg.binary = true;
    return ask(msg).then(function (r) {
      if (r.error != null) throw {error: r.error};
      return r;
    });
  }

  function stream(path, onEvent, onEnd) {
    var id = 's' + next++;
    streams[id] = {event: onEvent, end: onEnd};
    send({type: 'stream', id: id, path: path});
    return {
      close: function () {
        if (!streams[id]) return;
        delete streams[id];
        send({type: 'stream-close', id: id});
      }
    };
  }

  window.addEventListener('message', function (e) {
    var d = e.data, s;
    if (!d || typeof d !== 'object') return;
    if (d.type === 'response') {
      s = waiting[d.id];
      delete waiting[d.id];
      if (s) s(d);
    } else if (d.type === 'event') {
      s = streams[d.id];
      if (s && s.event) s.event(d.event, d.data);
    } else if (d.type === 'stream-error') {
      s = streams[d.id];
      delete streams[d.id];
      if (s && s.end) s.end();
    } else if (handlers[d.type]) {
      handlers[d.type](d);
    }
  });

  window.Edge = {
    send: send,
    request: request,
    stream: stream,
    on: function (type, handler) { handlers[type] = handler; },
    server: function () { return ask({type: 'server'}).then(function (r) { return r.server || ''; }); }
  };
})();
