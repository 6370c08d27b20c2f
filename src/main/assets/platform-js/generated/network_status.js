definePlugin("__network_status", [], {onLine: true, offlineGracePeriod: false});
