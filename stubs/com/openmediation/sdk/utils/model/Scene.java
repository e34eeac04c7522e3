// Stand-in for the OpenMediation SDK's Scene (com.openmediation.sdk.utils.model.Scene): a placement scene by name.
package com.openmediation.sdk.utils.model;

public class Scene {
    private String n;

    public Scene(String n) {
        this.n = n;
    }

    public String getN() {
        return n;
    }
}
