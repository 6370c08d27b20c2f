// JavaScript side of the native bridge (sdk JsBridge, injected by JavaScriptPluginsProvider).
// Calls go to window.__bridge.call(callId, plugin, method, args) and __bridge.set(plugin, property, args);
// results, events and property changes come back through pms.plugins.__settlePromise / __dispatchEvent /
// __updateProperty and pms.__dispatchComponentEvent. Values travel in the MessageDecoder encoding:
// U undefined, N null, T/F, n<number>, (<length>)<string>, Dn<ms>, [values], {key:value...}.
var native = window.__bridge;
var encode = function (value) {
    if (value === undefined || typeof value === "function") return "U";
    if (value === null) return "N";
    if (typeof value === "boolean") return value ? "T" : "F";
    if (typeof value === "number") return isFinite(value) ? "n" + value + "," : "N";
    if (typeof value === "string") return "(" + value.length + ")" + value;
    if (value instanceof Date) return "Dn" + value.getTime() + ",";
    if (Array.isArray(value)) return "[" + value.map(encode).join("") + "]";
    if (typeof value.toJSON === "function") return encode(value.toJSON());
    return "{" + Object.keys(value).map(function (key) { return key + ":" + encode(value[key]); }).join("") + "}";
};
var decode = function (text) {
    var position = 0;
    var upTo = function (c) {
        var end = text.indexOf(c, position), part = text.substring(position, end);
        position = end + 1;
        return part;
    };
    var read = function () {
        var value, size;
        switch (text.charAt(position++)) {
            case "U": return undefined;
            case "N": return null;
            case "T": return true;
            case "F": return false;
            case "n": return Number(upTo(","));
            case "D": position++; return new Date(Number(upTo(",")));
            case "(":
                size = Number(upTo(")"));
                position += size;
                return text.substr(position - size, size);
            case "[":
                value = [];
                while (position < text.length && text.charAt(position) !== "]") value.push(read());
                position++;
                return value;
            case "{":
                value = {};
                while (position < text.length && text.charAt(position) !== "}") value[upTo(":")] = read();
                position++;
                return revive(value);
        }
        throw new Error("Unable to read bridge message: " + text);
    };
    return text ? read() : undefined;
};
// native events and errors arrive as {ctor, args}
var revive = function (value) {
    var keys = Object.keys(value), options;
    if (!value.ctor || !Array.isArray(value.args) || keys.length > 3) return value;
    if (value.ctor === "Error") {
        var error = new Error(value.args[0]);
        if (value.name) error.name = value.name;
        return error;
    }
    options = value.args[1] || {};
    if (value.ctor === "CustomEvent") return new CustomEvent(value.args[0], options);
    if (value.ctor === "Event") return new Event(value.args[0], options);
    return value;
};

var lastCallId = 0;
var pending = {};
var call = function (plugin, method, args) {
    return new Promise(function (resolve, reject) {
        var callId = ++lastCallId;
        pending[callId] = { resolve: resolve, reject: reject };
        native.call(callId, plugin, method, encode(Array.prototype.slice.call(args)));
    });
};

// listeners by key, used for plugin events and component events alike
var Listeners = function () { this.byType = {}; };
Listeners.prototype.add = function (type, listener) {
    var list = this.byType[type] || (this.byType[type] = []);
    if (typeof listener !== "function" || list.indexOf(listener) >= 0) return false;
    list.push(listener);
    return true;
};
Listeners.prototype.remove = function (type, listener) {
    var list = this.byType[type] || [], index = list.indexOf(listener);
    if (index < 0) return false;
    list.splice(index, 1);
    return true;
};
Listeners.prototype.fire = function (target, event) {
    (this.byType[event.type] || []).slice().forEach(function (listener) {
        try { listener.call(target, event); } catch (e) { console.error(e); }
    });
};

var plugins = {};
var pluginState = {};
// Makes pms.plugins[name] (and pms[name] for public names) with the native plugin's methods,
// properties (writable ones are sent back with __bridge.set) and events.
var definePlugin = function (name, methods, properties) {
    var plugin = {}, listeners = new Listeners(), values = {};
    methods.forEach(function (method) {
        plugin[method] = function () { return call(name, method, arguments); };
    });
    Object.keys(properties || {}).forEach(function (property) {
        var key = name + "." + property;
        values[property] = key in __initialVals ? __initialVals[key] : undefined;
        Object.defineProperty(plugin, property, {
            enumerable: true,
            get: function () { return values[property]; },
            set: properties[property] ? function (value) {
                values[property] = value;
                native.set(name, property, encode([value]));
            } : undefined
        });
    });
    plugin.addEventListener = function (type, listener) {
        if (listeners.add(type, listener)) native.call(0, name, "onAddEventListener", encode([type]));
    };
    plugin.removeEventListener = function (type, listener) {
        if (listeners.remove(type, listener)) native.call(0, name, "onRemoveEventListener", encode([type]));
    };
    pluginState[name] = { plugin: plugin, listeners: listeners, values: values };
    plugins[name] = plugin;
    if (name.charAt(0) !== "_") pms[name] = plugin;
};

plugins.__settlePromise = function (callId, resolved, data) {
    var promise = pending[callId];
    if (!promise) return;
    delete pending[callId];
    (resolved ? promise.resolve : promise.reject)(decode(data));
};
plugins.__dispatchEvent = function (name, data) {
    var state = pluginState[name], event = decode(data);
    if (state) state.listeners.fire(state.plugin, event);
};
plugins.__updateProperty = function (key, data) {
    var split = key.lastIndexOf("-"), state = pluginState[key.substring(0, split)];
    if (state) state.values[key.substring(split + 1)] = decode(data);
};

// native components (webView, search, morenav, list) opened from the page, through window.__pms
var components = window.__pms;
var componentListeners = {};
var pms = {
    version: __initialVals["__pms.version"],
    build: __initialVals["__pms.build"],
    plugins: plugins,
    encode: encode,
    decode: decode,
    // opens a native component; returns the hash that names it in the calls below
    open: function (componentId, configuration, windowHash) {
        return components.customOpen(componentId, windowHash === undefined ? null : String(windowHash), encode(configuration));
    },
    configure: function (configuration, hash) {
        components.configure(encode(configuration), hash === undefined ? null : String(hash));
    },
    close: function (hash) { components.customClose(String(hash)); },
    focus: function (hash) { components.focus(hash === undefined ? null : String(hash)); },
    // announces the next window.open so that it opens as a native web view component
    willOpen: function (windowName, url, configuration) {
        components.willOpen(windowName, url, encode(configuration));
    },
    addEventListener: function (type, listener, hash) {
        var listeners = componentListeners[hash] || (componentListeners[hash] = new Listeners());
        if (listeners.add(type, listener)) components.addEventListener(type, String(hash));
    },
    removeEventListener: function (type, listener, hash) {
        var listeners = componentListeners[hash];
        if (listeners && listeners.remove(type, listener)) components.removeEventListener(type, String(hash));
    },
    __dispatchComponentEvent: function (hash, data) {
        var listeners = componentListeners[hash];
        if (listeners) listeners.fire(window, decode(data));
    }
};
window.pms = pms;
