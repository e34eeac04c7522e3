// Stand-in for LiveChat's in-app chat library (com.livechatinc.inappchat.ChatWindowView), which is not served here:
// a plain view that records the chat settings it is set up with and becomes visible when shown.
package com.livechatinc.inappchat;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Map;

public class ChatWindowView extends FrameLayout {
    public String licenceNumber;
    public String groupId;
    public String visitorName;
    public String visitorEmail;
    public Map<String, String> customParams;

    public ChatWindowView(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    public void setUpWindow(String licenceNumber, String groupId, String visitorName, String visitorEmail,
                            Map<String, String> customParams) {
        this.licenceNumber = licenceNumber;
        this.groupId = groupId;
        this.visitorName = visitorName;
        this.visitorEmail = visitorEmail;
        this.customParams = customParams;
    }

    public void showChatWindow() {
        setVisibility(View.VISIBLE);
    }
}
