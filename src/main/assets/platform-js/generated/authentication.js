definePlugin("__authentication", ["invalidate"], {});
