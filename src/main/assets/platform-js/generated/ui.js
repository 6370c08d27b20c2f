definePlugin("__ui", ["beginRefreshing", "endRefreshing", "requestHeight", "showActionSheet"], {});
