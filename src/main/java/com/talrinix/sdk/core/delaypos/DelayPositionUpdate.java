/*
 * Turns a list of positions into a script that delivers one event to a web page, using
 * RequestBuilder for each position's JSON and WebViewUtils to build the event and the script.
 */
package com.talrinix.sdk.core.delaypos;

import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.utils.request.RequestBuilder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DelayPositionUpdate {

    /**
     * Builds the script telling a page which lazy positions are ready ("new") or gone ("delete").
     *
     * @return the script, null when there is nothing to send
     */
    public static String buildPosReadyMessage(List<Pos> posList, String event, String message) {
        // Returning null for a null or empty list lets callers skip sending.
        if (posList == null || posList.isEmpty()) {
            return null;
        }
        try {
            JSONArray array = new JSONArray();
            for (Pos pos : posList) {
                array.put(RequestBuilder.buildPositionJson(pos));
            }
            // The event data gets the message, then a "pos" array with one JSON entry per
            // position, in list order.
            JSONObject jsonObject = WebViewUtils.buildEventData(event);
            WebViewUtils.appendEventData(jsonObject, "message", message);
            WebViewUtils.appendEventData(jsonObject, "pos", array);
            return WebViewUtils.buildScript(jsonObject);
        } catch (Exception e) {
            // Any failure while building is reported and falls through to return null, so callers
            // see the same result as for an empty list.
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
        return null;
    }
}
