/*
 * Holds one reply's status code, content type and body bytes as read by AdRequest.execute(); from
 * there the body is never null but may be empty, and the content type is null when the server
 * sends none.
 */
package com.talrinix.sdk.utils.request.network;

public class Response {
    private final int mCode;
    private final String mContentType;
    private final Body mBody;

    public Response(int code, String contentType, byte[] data) {
        mCode = code;
        mContentType = contentType;
        mBody = new Body(data);
    }

    public int code() {
        return mCode;
    }

    public String contentType() {
        return mContentType;
    }

    public Body body() {
        return mBody;
    }

    public static class Body {
        private final byte[] mData;

        Body(byte[] data) {
            mData = data;
        }

        public byte[] byteArray() {
            return mData;
        }
    }
}
