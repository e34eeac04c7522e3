/*
 * On each onCreate, including after the activity is recreated, a new window view is built from
 * whatever the shared settings hold at that moment.
 */
package com.talrinix.sdk.chat;

import android.app.Activity;
import android.os.Bundle;

import com.livechatinc.inappchat.ChatWindowView;

/**
 * Opens the live chat window full screen with ChatConfiguration's settings.
 */
public class FullScreenChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChatConfiguration configuration = ChatConfiguration.getInstance();
        ChatWindowView chatWindow = new ChatWindowView(this);
        setContentView(chatWindow);
        // The view becomes the content before it is set up and shown; any unset setting reaches
        // setUpWindow as null.
        chatWindow.setUpWindow(configuration.getLicenceNumber(), configuration.getGroupId(),
                configuration.getVisitorName(), configuration.getVisitorEmail(), configuration.getCustomParams());
        chatWindow.showChatWindow();
    }
}
