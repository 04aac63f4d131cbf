// The page's side of the bridge. Native code runs page functions through __execute and answers
// asynchronous calls through __callback; page code calls native modules by name ("share",
// "multiview") through executeSync and executeAsync.
(function () {
    var functions = {};
    var callbacks = {};
    var nextCallbackId = 0;

    window.__neobridge = {
        // Makes fn callable from native code under name.
        register: function (name, fn) {
            functions[name] = fn;
        },

        // Returns the module's result array.
        executeSync: function (name, args) {
            return JSON.parse(window.__neointerface.executeSync(name, JSON.stringify(args || [])));
        },

        // callback, if any, gets the items of the module's result array as its arguments.
        executeAsync: function (name, args, callback) {
            var callbackId = null;
            if (callback) {
                callbackId = String(++nextCallbackId);
                callbacks[callbackId] = callback;
            }
            window.__neointerface.executeAsync(name, JSON.stringify(args || []), callbackId);
        },

        __execute: function (name, args) {
            var fn = functions[name];
            return fn ? [fn.apply(null, args || [])] : null;
        },

        __callback: function (callbackId, args) {
            var callback = callbacks[callbackId];
            delete callbacks[callbackId];
            if (callback) {
                callback.apply(null, args || []);
            }
        }
    };
})();
