/*
 * Builds JSON objects for show and close events; the two track events share one shape, event plus
 * tid "sdk" plus data, where data holds the show type and time or the close duration.
 */
package com.talrinix.sdk.web;

import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.utils.request.RequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Track events (reported through LrHelper) and page events of a position or end card being shown or closed.
 */
class EventBuilder {

    static JSONObject buildShowEvent(String event, String type, long showTime) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("type", type);
        data.put("ts", showTime);
        return buildTrack(event, data);
    }

    /**
     * Unlike the track builders, this starts from WebViewUtils.buildEventData and adds isEc, the
     * position JSON from RequestBuilder, and the show time.
     */
    static JSONObject buildWVShowEvent(Pos pos, String event, int isEc, long showTime) throws JSONException {
        JSONObject jsonObject = WebViewUtils.buildEventData(event);
        WebViewUtils.appendEventData(jsonObject, "isEc", isEc);
        WebViewUtils.appendEventData(jsonObject, "pos", RequestBuilder.buildPositionJson(pos));
        WebViewUtils.appendEventData(jsonObject, "ts", showTime);
        return jsonObject;
    }

    static JSONObject buildCloseEvent(String event, long duration) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("dur", duration);
        return buildTrack(event, data);
    }

    /**
     * E.g. buildCloseEvent("close", 1500) yields
     * {"event":"close","tid":"sdk","data":{"dur":1500}}.
     */
    private static JSONObject buildTrack(String event, JSONObject data) throws JSONException {
        JSONObject track = new JSONObject();
        track.put("event", event);
        track.put("tid", "sdk");
        track.put("data", data);
        return track;
    }
}
