/*
 * One message of the WebView JavaScript bridge. A call names a handler, carries data and may carry
 * a callbackId for the reply; a reply carries responseId and responseData. parseList builds
 * messages from the JSON array the page sends, and toJson writes one message back as a JSON object
 * string.
 */
package com.galvolix.sdk.jsbridge;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BridgeMessage {
    private String responseId;
    private String responseData;
    private String callbackId;
    private String data;
    private String handlerName;

    /**
     * Keys missing from an element become null fields, and non-string values are taken in their
     * text form. Malformed JSON, or an element that is not an object, ends parsing and returns the
     * messages read so far. For example, an array holding one object and then the number 5 yields
     * one message.
     */
    public static List<BridgeMessage> parseList(String messageJSON) {
        List<BridgeMessage> list = new ArrayList<BridgeMessage>();
        try {
            JSONArray arr = new JSONArray(messageJSON);
            for (int i = 0; i < arr.length(); i++) {
                BridgeMessage m = new BridgeMessage();
                JSONObject o = arr.getJSONObject(i);
                m.setHandlerName(o.has("handlerName") ? o.getString("handlerName") : null);
                m.setCallbackId(o.has("callbackId") ? o.getString("callbackId") : null);
                m.setResponseData(o.has("responseData") ? o.getString("responseData") : null);
                m.setResponseId(o.has("responseId") ? o.getString("responseId") : null);
                m.setData(o.has("data") ? o.getString("data") : null);
                list.add(m);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public String getResponseData() {
        return responseData;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
    }


    /**
     * Null fields are left out of the output, because putting null into a JSONObject removes the
     * key. Returns null if building the object throws.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("callbackId", getCallbackId());
            jsonObject.put("data", getData());
            jsonObject.put("handlerName", getHandlerName());

            // A responseData of {"a":1} is sent as a nested object, while ok is sent as the string
            // "ok".
            String data = getResponseData();
            Object parsed = data;
            if (!TextUtils.isEmpty(data)) {
                // Text that opens like an object or array but is malformed throws here, which
                // makes toJson return null.
                parsed = new JSONTokener(data).nextValue();
            }
            // JSON objects and arrays reach the page parsed; any other text stays the string it is.
            jsonObject.put("responseData", parsed instanceof JSONObject || parsed instanceof JSONArray ? parsed : data);
            jsonObject.put("responseId", getResponseId());
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
