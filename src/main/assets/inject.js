// The page's side of the native answers: pending calls kept by callback id, picker results by name.
(function () {
  if (window.__avX) return;
  var pending = {}, picks = {}, next = 1;
  // avCall('callLog', since) calls BrimebexNative.callLog(id, since) and resolves with its answer.
  window.avCall = function (method) {
    var args = Array.prototype.slice.call(arguments, 1);
    return new Promise(function (resolve) {
      var id = next++;
      pending[id] = resolve;
      BrimebexNative[method].apply(BrimebexNative, [id].concat(args));
    });
  };
  window.__avX = function (id, value) {
    var resolve = pending[id];
    delete pending[id];
    if (resolve) resolve(value);
  };
  // avPick('file', 'pickAudio') or avPick('folder', 'pickRecordingsFolder') resolves with the pick.
  window.avPick = function (name, method) {
    return new Promise(function (resolve) {
      picks[name] = resolve;
      BrimebexNative[method]();
    });
  };
  window.__avPick = function (name, payload) {
    var resolve = picks[name];
    delete picks[name];
    if (resolve) resolve(payload);
  };
})();
