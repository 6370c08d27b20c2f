definePlugin("__application", ["openUrl"], {logLevel: false, version: false, buildVersion: false, appAlias: false});
