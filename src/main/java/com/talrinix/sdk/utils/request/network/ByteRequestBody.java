/*
 * Holds the request body bytes that AdRequest writes unchanged to the connection.
 */
package com.talrinix.sdk.utils.request.network;

public class ByteRequestBody {
    private final byte[] mData;

    public ByteRequestBody(byte[] data) {
        mData = data;
    }

    public byte[] byteArray() {
        return mData;
    }
}
