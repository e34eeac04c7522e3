package com.chartboost.heliumsdk.impl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Placement Response Handler
 *
 * Implementation of {@link com.chartboost.heliumsdk.impl.HeliumRequest.ResponseListener}
 */

public class PlacementResponseHandler implements HeliumRequest.ResponseListener {

    public final PlacementManager placementManager;

    public PlacementResponseHandler(PlacementManager placementManager){
        this.placementManager = placementManager;
    }

    /**
     * Parsing holds the monitor of the placements list, so any code that also locks that list sees
     * it either before or after the update.
     */
    @Override
    public void onSuccess(HeliumRequest request, JSONObject response) {
        //synchronize list
        synchronized (placementManager.placements) {

            // get new placements
            PlacementManager.parsePlacements(placementManager, response);

        }
    }

    @Override
    public void onFailure(HeliumRequest request, RequestError error) {

        // Null when no placement config was saved, which leads to the final error log.
        String placementConfig = placementManager.preferences.getString("HELIUM_PLACEMENTS_IDENTIFIER", null);
        if(placementConfig != null){
            try {
                PlacementManager.parsePlacements(placementManager, new JSONObject(placementConfig));
                HeliumLog.logError("Failed to retrieve placement config but last known good config was found");
            }catch(JSONException e){
                HeliumLog.logError("Failed to retrieve placement config and no last known good found. Error : "+error.errorMessage);
            }

        }else {
            HeliumLog.logError("Failed to retrieve placement config and no last known good found. Error : "+error.errorMessage);
        }
    }
}
