// The game socket for the page: a game connects, sends and closes through window.KKWebSocket and
// gets each message through its onmessage.
(function () {
    if (window.KKWebSocket) {
        return;
    }
    var socket = null;
    window.KKWebSocket = {
        onmessage: null,
        connect: function (url, imei) {
            if (socket) {
                socket.close();
            }
            socket = new WebSocket(url + (url.indexOf('?') < 0 ? '?' : '&') + 'imei=' + encodeURIComponent(imei));
            socket.onmessage = function (event) {
                if (window.KKWebSocket.onmessage) {
                    window.KKWebSocket.onmessage(event.data);
                }
            };
        },
        send: function (data) {
            if (socket) {
                socket.send(data);
            }
        },
        close: function () {
            if (socket) {
                socket.close();
                socket = null;
            }
        }
    };
})();
