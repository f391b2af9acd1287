(function () {
  var E = window.Edge;
  var runner = '', ns = null, current = null;
  var MODES = [['read', '읽기 전용'], ['ask', '실행 전 승인'], ['allowlist', '허용 목록 자동 실행'], ['auto', '전체 자동 실행']];

  function $(id) { return document.getElementById(id); }
  function show(id, on) { $(id).hidden = !on; }
  function note(text) { $('note').textContent = text || ''; show('note', !!text); }
  function loggedIn() { return !$('main').hidden; }

  function loggedOut(message) {
    ns = null;
    if (current) { current.close(); current = null; }
    show('main', false);
    show('login', true);
    $('login-error').textContent = message || '';
  }
  function fail(e) {
    if (e && e.auth) loggedOut(e.error); else note(e && e.error != null ? e.error : String(e));
  }

  // One API call; a JSON reply is parsed, a binary reply returned as is; non-2xx rejects with
  // {error} (the server's own error text when it sent one).
  function api(method, path, opts) {
    return E.request(method, path, opts).then(function (r) {
      var d = r;
      if (r.text != null) { try { d = JSON.parse(r.text); } catch (x) { d = {}; } }
      if (r.status < 200 || r.status > 299) {
        throw {error: (d && d.error) || ('서버 응답 ' + r.status), auth: r.status === 401 && path !== '/api/login'};
      }
      return d;
    });
  }

  function me() {
    api('GET', '/api/me').then(function (d) {
      $('user').textContent = (d.user || '') + ' 님';
      note('');
      show('login', false);
      show('main', true);
      loadRunners();
    }, fail);
  }

  function loadRunners() {
    api('GET', '/api/runners').then(function (d) {
      var ul = $('runners');
      ul.textContent = '';
      (d.runners || []).forEach(function (r) {
        var li = document.createElement('li'), sel = document.createElement('select');
        MODES.forEach(function (m) { sel.add(new Option(m[1], m[0])); });
        sel.value = r.mode;
        sel.onchange = function () {
          api('PUT', '/api/runners/' + String(r.id) + '/mode', {body: {mode: sel.value}}).then(null, fail);
        };
        li.textContent = (String(r.id) === runner ? '(이 컴퓨터) ' : '') + r.folder + ' — ' + r.host + ' ';
        li.appendChild(sel);
        ul.appendChild(li);
      });
    }, fail);
  }

  function setRunner(id) {
    runner = String(id);
    $('runner').textContent = runner;
    if (loggedIn()) loadRunners();
  }

  function watch(id) {
    var out = $('out');
    if (current) current.close();
    out.textContent = '';
    show('run', true);
    show('stop', true);
    $('web').onclick = function (e) {
      e.preventDefault();
      E.send({type: 'open-web', path: '#/runs/' + id});
    };
    current = E.stream('/api/runs/' + id + '/stream', function (event, data) {
      var d = {}, p = document.createElement('p'), a;
      try { d = JSON.parse(data) || {}; } catch (x) { d = {}; }
      if (event === 'message') {
        p.textContent = d.text != null ? d.text : data;
      } else if (event === 'file' || event === 'output') {
        a = document.createElement('a');
        a.href = '#';
        a.textContent = event === 'file' ? d.path + (d.line ? ' ' + d.line + '번째 줄' : '') : d.name + ' 내려받기';
        a.onclick = function (e) {
          e.preventDefault();
          E.send(event === 'file' ? {type: 'open', path: d.path, line: parseInt(d.line, 10) || 1}
            : {type: 'download', path: d.path, name: d.name});
        };
        p.appendChild(a);
      } else if (event === 'done') {
        p.textContent = '완료';
      } else {
        return;
      }
      out.appendChild(p);
    }, function () {
      current = null;
      show('stop', false);
    });
  }

  $('settings').onclick = function () { E.send({type: 'settings'}); };
  $('pick').onclick = function () { E.send({type: 'pick-folder'}); };

  $('login').onsubmit = function (e) {
    e.preventDefault();
    $('login-error').textContent = '';
    api('POST', '/api/login', {body: {login_id: $('login_id').value, password: $('password').value}})
      .then(function () { $('password').value = ''; me(); },
        function (x) { $('login-error').textContent = x.error; });
  };

  $('logout').onclick = function () {
    api('POST', '/api/logout', {body: {}}).then(function () { loggedOut(''); }, fail);
  };

  $('send').onclick = function () {
    var prompt = $('prompt').value;
    if (!prompt.trim()) return;
    (ns ? Promise.resolve(ns) : api('GET', '/api/namespaces').then(function (d) {
      if (!d.namespaces || !d.namespaces.length) throw {error: '사용할 수 있는 공간이 없습니다'};
      return (ns = String(d.namespaces[0].id));
    })).then(function (n) {
      return api('POST', '/api/namespaces/' + n + '/runs', {body: {prompt: prompt, runner: runner}});
    }).then(function (d) {
      $('prompt').value = '';
      note('');
      watch(String(d.id));
    }, fail);
  };

  $('stop').onclick = function () {
    if (current) current.close();
    current = null;
    show('stop', false);
  };

  $('file').onchange = function () {
    var f = this.files[0], reader = new FileReader();
    if (!f) return;
    reader.onload = function () {
      var part = {name: 'file', file: f.name, type: f.type || 'application/octet-stream',
        base64: String(reader.result).split(',')[1] || ''};
      api('POST', '/api/resources/upload', {form: [part]}).then(function (d) {
        if (d.figure == null) return;
        return api('GET', '/api/figures/' + String(d.figure) + '/image', {binary: true}).then(function (r) {
          var img = new Image();
          img.src = 'data:' + (r.contentType || 'image/png').split(';')[0] + ';base64,' + r.base64;
          $('figure').textContent = '';
          $('figure').appendChild(img);
        });
      }).then(null, fail);
    };
    reader.readAsDataURL(f);
  };

  E.on('theme', function (d) { document.documentElement.classList.toggle('dark', !!d.dark); });
  E.on('host', function (d) { $('pick').textContent = d.pickFolder; show('pick', !!d.pickFolder); });
  E.on('place', function (d) { setRunner(d.runner); });
  E.on('runner-moved', function (d) { setRunner(d.to); });
  E.on('attach', function (d) {
    var box = $('prompt');
    box.value += d.text;
    box.focus();
  });
  E.on('session-ended', function (d) { loggedOut(d.message); });

  E.server().then(function (s) {
    $('server').textContent = s || '설정되지 않음';
    show('settings', !s);
    if (s) me(); else note('설정에서 서버 주소를 입력하십시오.');
  });
})();
