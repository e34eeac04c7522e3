/*
 * Covers the SDK's messaging paths. These are styled toasts built from JSON, messages from a
 * page's bridge to the app's IM listener, and opening the chat activity with its settings. They
 * also include a page's showAd request, which is answered back to that page through onSdkEvent.
 * Bridge calls are made from a separate thread, as a page would make them. The main looper is
 * idled afterwards so that work posted to the main thread has run before the asserts.
 */
package com.talrinix.sdk;

import static com.talrinix.sdk.SdkTesting.await;
import static com.talrinix.sdk.SdkTesting.awaitReceived;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.livechatinc.inappchat.ChatWindowView;
import com.talrinix.sdk.chat.FullScreenChatActivity;
import com.talrinix.sdk.core.BTManager;
import com.talrinix.sdk.web.BTJsBridge;
import com.talrinix.sdk.web.BTWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.TalrinixServer;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TalrinixServer server;

    @After
    public void tearDown() {
        // The IM listener is static SDK state. Unregistering it keeps one test's listener from
        // receiving another test's messages.
        BTManager.unregisterIMListener();
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the stand-in server and inits the SDK, so reports reach its /log. */
    private void initWithServer() throws Exception {
        server = new TalrinixServer(18080);
        server.start();
        assertEquals("ok", SdkTesting.init(app));
    }

    /**
     * Every single quote becomes a double quote, so JSON can be written without escapes. An
     * apostrophe inside a value would be swapped too.
     */
    private static String q(String json) {
        return json.replace('\'', '"');
    }

    /** Calls the bridge's JS interface as a page does: on a thread of its own. */
    private static void fromJs(BTJsBridge bridge, String message) throws Exception {
        Thread js = new Thread(() -> bridge.postMessage(q(message)));
        js.start();
        // Joining first makes sure postMessage has returned. The idle then runs whatever it posted
        // to the main thread.
        js.join();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void toastShownInStyleSetBefore() throws Exception {
        initWithServer();
        // A type 3 message only stores a style and shows no toast. The next toast is drawn with
        // that style.
        BTManager.toastMessage(app, q("{'type':3,'titleColor':-65536,'gravity':81,'yoffset':40}"), 0);
        assertEquals(0, ShadowToast.shownToastCount());

        // The image view is shown whenever an image URI is given, even one with no file behind it.
        BTManager.toastMessage(app, q("{'type':1,'title':'Hi','body':'Gift','imgUri':'file:///none.png'}"),
                Toast.LENGTH_LONG);
        ShadowLooper.idleMainLooper();
        Toast toast = ShadowToast.getLatestToast();
        TextView title = toast.getView().findViewById(R.id.toast_title);
        assertEquals("Hi", title.getText().toString());
        assertEquals(-65536, title.getCurrentTextColor());
        assertEquals("Gift", ((TextView) toast.getView().findViewById(R.id.toast_body)).getText().toString());
        assertEquals(View.VISIBLE, toast.getView().findViewById(R.id.toast_image).getVisibility());
        // The stored gravity 81 equals Gravity.BOTTOM (80) combined with Gravity.CENTER_HORIZONTAL
        // (1).
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, toast.getGravity());
        assertEquals(40, toast.getYOffset());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        // The shown toast is logged with its type, 1, as remarks.
        awaitReceived(server, "/log", "sdk_push_message", "\"remarks\":\"1\"");
    }

    @Test
    public void badToastMessageShowsNothingAndIsReported() throws Exception {
        initWithServer();
        // A message without a type and a string that is not JSON each show nothing. Each is logged
        // as sdk_exception carrying the error text matched below.
        BTManager.toastMessage(app, q("{'title':'Hi'}"), 0);
        BTManager.toastMessage(app, "not json", 0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, ShadowToast.shownToastCount());
        awaitReceived(server, "/log", "sdk_exception", "dose not contain type");
        awaitReceived(server, "/log", "sdk_exception", "cannot be converted to JSONObject");
    }

    @Test
    public void imMessageFromPageReachesListenerUntilUnregistered() throws Exception {
        List<String> received = new ArrayList<>();
        // The listener checks that it runs on the main looper, although the message arrives on the
        // bridge's thread.
        BTManager.registerIMListener(message -> {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            received.add(message);
        });
        BTJsBridge bridge = new BTJsBridge();
        // The bridge is attached to a fresh web view before it receives messages.
        bridge.injectJavaScriptAndPosition(0, 0, new BTWebView(app));
        try {
            fromJs(bridge, "{'m':'postMessage','d':{'target':'im','message':{'text':'hello'}}}");
            assertEquals(1, received.size());
            assertEquals("hello", new org.json.JSONObject(received.get(0)).getString("text"));

            // After unregistering, a further IM message is dropped, so the count stays at one.
            BTManager.unregisterIMListener();
            fromJs(bridge, "{'m':'postMessage','d':{'target':'im','message':{'text':'again'}}}");
            assertEquals(1, received.size());
        } finally {
            // The release runs even if an assert fails, so the bridge does not outlive the test.
            bridge.release();
        }
    }

    @Test
    public void startChatOpensChatWindowWithConfiguration() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> params = new HashMap<>();
        params.put("level", "3");
        BTManager.startChat(activity, "12345", "2", "Ann", "ann@example.com", params);

        // startChat does not build the chat window itself. It starts the full-screen chat
        // activity, which the test then builds from the same intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenChatActivity.class.getName(), started.getComponent().getClassName());
        Activity chat = Robolectric.buildActivity(FullScreenChatActivity.class, started).setup().get();
        ViewGroup content = chat.findViewById(android.R.id.content);
        // The chat window is the content view's first child and carries each argument passed to
        // startChat, including the custom parameter map.
        ChatWindowView window = (ChatWindowView) content.getChildAt(0);
        assertEquals("12345", window.licenceNumber);
        assertEquals("2", window.groupId);
        assertEquals("Ann", window.visitorName);
        assertEquals("ann@example.com", window.visitorEmail);
        assertEquals(params, window.customParams);
        assertEquals(View.VISIBLE, window.getVisibility());
    }

    @Test
    public void showAdReachesSdkAndItsCallbackReachesPage() throws Exception {
        BTWebView page = new BTWebView(app);
        BTJsBridge bridge = new BTJsBridge();
        bridge.injectJavaScriptAndPosition(0, 0, page);
        // With no ad available, the SDK answers ad.showFailed with code 1, echoing the ad type and
        // scene name. It does this by loading a javascript: URL that calls window.onSdkEvent on
        // the page.
        fromJs(bridge, "{'m':'showAd','d':{'adType':'video','sceneName':'bonus','extID':'u1'}}");
        String script = shadowOf(page).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:window.onSdkEvent") && script.contains(q(
                "{'event':'ad.showFailed','adType':'video','sceneName':'bonus','code':1,'msg':'no ad available'}")));

        // Other ad types fail the same way, with their own type and scene.
        fromJs(bridge, "{'m':'showAd','d':{'adType':'interstitial','sceneName':'pause'}}");
        script = shadowOf(page).getLastLoadedUrl();
        assertTrue(script, script.contains(q("'event':'ad.showFailed','adType':'interstitial','sceneName':'pause'")));

        // released: the SDK's callbacks no longer reach the page
        bridge.release();
        // After release the page gets no answer, so its last loaded URL stays as it was.
        fromJs(bridge, "{'m':'showAd','d':{'adType':'video','sceneName':'later'}}");
        assertEquals(script, shadowOf(page).getLastLoadedUrl());
    }
}
