// Legacy location recorder API: the callback form of pms.locationrecorder, kept for older pages.
// window.LocationRecorder.<method>(...arguments, onSuccess, onError) calls the promise-based method;
// window.LocationRecorder.onstatuschanged(identifier, status) hears the "statuschanged" events.
(function (recorder) {
    if (!recorder) return;
    var legacy = { onstatuschanged: null };
    ["create", "get", "getAll", "start", "stop", "pause", "resume", "remove", "setAttributes"].forEach(function (method) {
        legacy[method] = function () {
            var args = Array.prototype.slice.call(arguments), onError, onSuccess;
            if (typeof args[args.length - 1] === "function" && typeof args[args.length - 2] === "function") onError = args.pop();
            if (typeof args[args.length - 1] === "function") onSuccess = args.pop();
            return recorder[method].apply(recorder, args).then(function (result) {
                if (onSuccess) onSuccess(result);
                return result;
            }, function (error) {
                if (onError) onError(error); else throw error;
            });
        };
    });
    recorder.addEventListener("statuschanged", function (event) {
        if (typeof legacy.onstatuschanged === "function") {
            legacy.onstatuschanged(event.detail.identifier, event.detail.status);
        }
    });
    window.LocationRecorder = legacy;
})(window.pms.plugins.locationrecorder);
