definePlugin("notifications", ["schedule", "getScheduled", "unschedule", "unscheduleAll"], {});
