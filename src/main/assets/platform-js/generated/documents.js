definePlugin("documents", ["pick", "view", "share", "upload", "close"], {});
