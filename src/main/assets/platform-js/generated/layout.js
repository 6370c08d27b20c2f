definePlugin("layout", ["selectNavigationItem", "selectLastVisitedNavigationItem", "getCurrentNavigationItemStackSize"], {});
