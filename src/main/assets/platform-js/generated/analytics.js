definePlugin("analytics", ["send"], {});
