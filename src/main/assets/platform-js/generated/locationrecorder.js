definePlugin("locationrecorder", ["create", "get", "getAll", "start", "stop", "pause", "resume", "remove", "setAttributes"], {});
