definePlugin("barcode", ["scan"], {});
