definePlugin("__device", ["goBack"], {systemName: false, systemVersion: false, model: false, identifier: false});
