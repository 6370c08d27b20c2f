definePlugin("search", ["show"], {recentlyOpened: true});
