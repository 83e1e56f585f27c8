// The page half of the native bridge. The page queues its messages and signals with a kk:// URL;
// native then calls _fetchQueue, which hands the queue back as kk://return/_fetchQueue/{json}.
// Native messages arrive through _handleMessageFromNative; answers go back by responseId.
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var sendQueue = [];
    var handlers = {};
    var callbacks = {};
    var uniqueId = 1;
    var frame = document.createElement('iframe');
    frame.style.display = 'none';
    document.documentElement.appendChild(frame);

    function send(message, callback) {
        if (callback) {
            var callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();
            callbacks[callbackId] = callback;
            message.callbackId = callbackId;
        }
        sendQueue.push(message);
        frame.src = 'kk://__QUEUE_MESSAGE__/';
    }

    function fetchQueue() {
        var messages = JSON.stringify(sendQueue);
        sendQueue = [];
        frame.src = 'kk://return/_fetchQueue/' + encodeURIComponent(messages);
    }

    function handleMessageFromNative(json) {
        var message = JSON.parse(json);
        if (message.responseId) {
            var callback = callbacks[message.responseId];
            if (callback) {
                callback(message.responseData);
                delete callbacks[message.responseId];
            }
            return;
        }
        var respond;
        if (message.callbackId) {
            var responseId = message.callbackId;
            respond = function (data) {
                send({responseId: responseId, responseData: data});
            };
        }
        var handler = handlers[message.handlerName];
        if (handler) {
            handler(message.data, respond);
        }
    }

    window.WebViewJavascriptBridge = {
        registerHandler: function (name, handler) {
            handlers[name] = handler;
        },
        callHandler: function (name, data, callback) {
            send({handlerName: name, data: data}, callback);
        },
        send: function (data, callback) {
            send({data: data}, callback);
        },
        _fetchQueue: fetchQueue,
        _handleMessageFromNative: handleMessageFromNative
    };

    // Native asks the page to open and close the game socket; a game may register its own.
    handlers['Js.NativeCall.connectSocket'] = function (data) {
        var socket = JSON.parse(data);
        window.KKWebSocket.connect(socket.ws_url, socket.imei);
    };
    handlers['Js.NativeCall.disconnectSocket'] = function () {
        window.KKWebSocket.close();
    };
    document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));
})();
