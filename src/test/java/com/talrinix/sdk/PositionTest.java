/*
 * Tests positions created with BTPositionImp against a local server on port 18080. A type 0
 * position is shown in the activity's content view and a type 1 position in a dialog. The pages
 * then send commands through the sdk bridge: hiding or closing a position, opening an end card,
 * routing messages between pages, reporting touches in intercept areas and opening custom web
 * views. Results are read from three places: the listener's recorded calls, the URLs and data
 * loaded into each web view (read through Robolectric's shadows), and the log requests the server
 * receives. Each test gets a fresh activity, and tearDown destroys every position a test created.
 */
package com.talrinix.sdk;

import static com.talrinix.sdk.SdkTesting.await;
import static com.talrinix.sdk.SdkTesting.awaitReceived;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talrinix.sdk.core.BTManager;
import com.talrinix.sdk.core.BTPositionImp;
import com.talrinix.sdk.cwv.CustomActivity;
import com.talrinix.sdk.cwv.H5CustomWebView;
import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.web.BTJsBridge;
import com.talrinix.sdk.web.BTWebView;
import com.talrinix.sdk.web.EcWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.TalrinixServer;

@RunWith(RobolectricTestRunner.class)
public class PositionTest {
    /** The SDK's singletons outlive a test: it is started once per JVM. */
    private static boolean sStarted;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records listener calls in order, each as "event posId", with the cause added for a load
     * failure.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Holds the positions made by create, so that tearDown destroys them and no web view or dialog
     * reaches the next test.
     */
    private final List<BTPositionImp> positions = new ArrayList<>();
    private TalrinixServer server;
    private Activity activity;

    private final OnPositionStatusListener listener = new OnPositionStatusListener() {
        @Override
        public void onPositionLoaded(int posId) {
            calls.add("loaded " + posId);
        }

        @Override
        public void onPositionLoadFailed(int posId, String cause) {
            calls.add("loadFailed " + posId + " " + cause);
        }

        @Override
        public void onPositionShowed(int posId) {
            calls.add("showed " + posId);
        }

        @Override
        public void onPositionShowFailed(int posId, String msg) {
            calls.add("showFailed " + posId);
        }

        @Override
        public void onPositionClosed(int posId) {
            calls.add("closed " + posId);
        }
    };

    @Before
    public void setUp() throws Exception {
        TalrinixServer started = new TalrinixServer(18080);
        started.start();
        server = started;
        if (!sStarted) {
            // Only the first test in the JVM runs SDK init.
            assertEquals("ok", SdkTesting.init(app));
            sStarted = true;
        }
        // Robolectric makes an application per test; the SDK keeps the one it started with
        BTUtil.setApplication(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        for (BTPositionImp position : positions) {
            position.destroy();
        }
        // Destruction finishes on the main looper, as the type 0 test shows, so the looper is
        // idled before the server stops.
        ShadowLooper.idleMainLooper();
        if (server != null) {
            server.stop();
        }
    }

    private BTPositionImp create(int id) {
        BTPositionImp position = new BTPositionImp(activity, id);
        position.setPositionStatusListener(listener);
        positions.add(position);
        return position;
    }

    /** Shows the position; returns its web view, found in the activity (type 0) or the dialog (type 1). */
    private BTWebView show(BTPositionImp position) {
        // showPosition posts its view work, so the looper is idled before the view tree is
        // searched.
        position.showPosition(activity);
        ShadowLooper.idleMainLooper();
        return find(position.getPosType() == 0 ? activity.getWindow().getDecorView()
                : ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * A depth-first search returns the first BTWebView in child order. A view that is not a
     * ViewGroup skips the loop at once, and null means none was found.
     */
    private static BTWebView find(View view) {
        if (view instanceof BTWebView) {
            return (BTWebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            BTWebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The page calls sdk.postMessage on its JS thread; the main looper is left as it is. */
    private static void callJs(BTWebView page, String method, String data) throws Exception {
        // The bridge is the object registered on the page under the JS name sdk. The message is
        // wrapped as {"m": method, "d": data}, with data inserted as raw JSON.
        BTJsBridge bridge = (BTJsBridge) shadowOf(page).getJavascriptInterface("sdk");
        Thread thread = new Thread(() -> bridge.postMessage("{\"m\":\"" + method + "\",\"d\":" + data + "}"));
        thread.start();
        thread.join();
    }

    /**
     * Works like callJs but then idles the main looper, so the command's posted effects are
     * visible to the asserts.
     */
    private static void js(BTWebView page, String method, String data) throws Exception {
        callJs(page, method, data);
        ShadowLooper.idleMainLooper();
    }

    private static String lastUrl(BTWebView webView) {
        // String.valueOf turns a missing URL into "null", so equals and contains never meet a
        // null.
        return String.valueOf(shadowOf(webView).getLastLoadedUrl());
    }

    /** The event sent by loadUrl("javascript:...onSdkEvent({...});"). */
    private static JSONObject event(String url) throws Exception {
        // Takes the text between the first '(' and the last ')', which is the JSON argument passed
        // to onSdkEvent.
        return new JSONObject(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')));
    }

    @Test
    public void type0PositionLoadedShownInActivityHiddenAndDestroyed() throws Exception {
        BTPositionImp position = create(101);
        // A type 0 page gets its HTML inline through loadDataWithBaseURL, which is why the loaded
        // data holds the position's content.
        position.load("test");
        BTWebView page = show(position);
        assertEquals(Arrays.asList("loaded 101", "showed 101"), calls);
        assertSame(activity.findViewById(android.R.id.content), page.getParent());
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("position 101"));

        js(page, "hidePos", "{}");
        assertEquals(View.GONE, page.getVisibility());
        // The position is removed from the list first, so tearDown does not destroy it a second
        // time.
        positions.remove(position);
        position.destroy();
        // The web view's destroy runs only once the looper is idled.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(page).wasDestroyCalled());
        awaitReceived(server, "/log", "sdk_pos_destroy", "\"pid\":101");
    }

    @Test
    public void type1PositionShownInDialogAndClosedByPage() throws Exception {
        BTPositionImp position = create(102);
        position.load("test");
        BTWebView page = show(position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Position 102 is a zip creative, so its page loads from the unpacked index.html of
        // creative 12.
        assertTrue(lastUrl(page), lastUrl(page).endsWith("/talrinix/pos/12/index.html"));
        // A second showPosition while the position is already showing records showFailed.
        position.showPosition(activity);
        assertEquals(Arrays.asList("loaded 102", "showed 102", "showFailed 102"), calls);

        js(page, "closePos", "{}");
        assertFalse(dialog.isShowing());
        assertNull(page.getParent());
        assertEquals(Arrays.asList("loaded 102", "showed 102", "showFailed 102", "closed 102"), calls);
        // The close is logged with a duration of 0.
        awaitReceived(server, "/log", "pos_close", "\"dur\":0", "\"pid\":102");
    }

    @Test
    public void loadOfUnknownPositionFails() {
        // A load for an id missing from the config fails synchronously, so the failure is recorded
        // before load returns.
        create(999).load("test");
        assertEquals(Arrays.asList("loadFailed 999 position not found"), calls);
    }

    @Test
    public void jsLoadedInitsPageTellsOthersAndReportsPendingShow() throws Exception {
        BTPositionImp position = create(101);
        // The rect is given in dips and only top and width are set. Top 40 comes back in the
        // page's init event.
        BTRect rect = new BTRect();
        rect.setTop(40);
        rect.setWidth(60);
        position.setDisplayRectDip(rect);
        // The position is shown without a load call. Afterwards jsLoaded is only posted, not yet
        // run.
        BTWebView page = show(position);
        BTWebView ec = EcWebView.getInstance().getEcWeb(7);

        callJs(page, "jsLoaded", "{}");
        // run the posted events one by one, noting what each page got
        List<String> pageEvents = new ArrayList<>();
        List<String> ecEvents = new ArrayList<>();
        String pageUrl = lastUrl(page);
        String ecUrl = lastUrl(ec);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Tasks run one at a time because each page keeps only its last loaded URL, so idling all
        // at once would leave only the final event. A change of URL marks a new event, which means
        // two identical events in a row would count as one.
        while (!looper.isIdle()) {
            looper.runOneTask();
            if (!lastUrl(page).equals(pageUrl)) {
                pageUrl = lastUrl(page);
                JSONObject event = event(pageUrl);
                pageEvents.add(event.getString("event"));
                // The first event, wv.init, carries the position with its id and display rect,
                // plus end-card data with language en.
                if (pageEvents.size() == 1) {
                    assertEquals(101, event.getJSONObject("pos").getInt("id"));
                    assertEquals(40, event.getJSONObject("pos").getJSONObject("rect").getInt("top"));
                    assertEquals("en", event.getJSONObject("ecData").getString("lang"));
                }
            }
            if (!lastUrl(ec).equals(ecUrl)) {
                ecUrl = lastUrl(ec);
                ecEvents.add(event(ecUrl).getString("event"));
            }
        }
        // The page gets init, posReady and show in that order. End card 7's page is told of the
        // other page's init and show.
        assertEquals(Arrays.asList("wv.init", "wv.posReady", "wv.show"), pageEvents);
        assertEquals(Arrays.asList("wv.otherInit", "wv.otherShow"), ecEvents);
        // The pending show is reported as an impression once the page has loaded.
        awaitReceived(server, "/log", "pos_impr", "\"pid\":101");
    }

    @Test
    public void openEcShowsEndCardUntilPageClosesIt() throws Exception {
        BTWebView page = show(create(102));
        // openEc without an id opens the position's own end card 7 in BTActivity, passing the
        // position id as pid.
        js(page, "openEc", "{}");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BTActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(102, intent.getIntExtra("pid", 0));

        // The activity hosts the shared end-card web view for 7, not a new one.
        ActivityController<BTActivity> controller = Robolectric.buildActivity(BTActivity.class, intent).setup();
        BTWebView ec = EcWebView.getInstance().getEcWeb(7);
        assertSame(ec, find(controller.get().getWindow().getDecorView()));
        // The end card is logged as opened only after its page posts jsLoaded.
        js(ec, "jsLoaded", "{}");
        awaitReceived(server, "/log", "ec_open", "\"pid\":102", "\"ecid\":7");
        // a touch in the end card is reported against the position that opened it
        js(ec, "addInterceptAreas", "{\"rects\":[{\"key\":\"ecbtn\",\"rect\":{\"left\":0,\"top\":0,\"width\":50,\"height\":50}}]}");
        // The touch at 10,10 is inside the 50 by 50 area. It is logged with pid 102, the position
        // that opened the end card.
        ec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        awaitReceived(server, "/log", "sdk_pos_click", "\"remarks\":\"ecbtn\"", "\"pid\":102");

        js(ec, "closeEc", "{}");
        // closeEc finishes the activity. The end-card web view is detached once the activity is
        // destroyed.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertNull(ec.getParent());
        awaitReceived(server, "/log", "ec_close", "\"pid\":102");

        // an explicit end card, its page loaded: reported through it
        BTWebView ec8 = EcWebView.getInstance().getEcWeb(8);
        // End card 8's page posts jsLoaded before openEc names it, so the intent carries ecid 8
        // and the open is logged for 8.
        js(ec8, "jsLoaded", "{}");
        js(page, "openEc", "{\"id\":8}");
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(8, intent.getIntExtra("ecid", 0));
        controller = Robolectric.buildActivity(BTActivity.class, intent).setup();
        assertSame(ec8, find(controller.get().getWindow().getDecorView()));
        awaitReceived(server, "/log", "ec_open", "\"pid\":102", "\"ecid\":8");
        controller.pause().stop().destroy();
    }

    @Test
    public void pageMessageReachesTargetPagesOnly() throws Exception {
        BTWebView page101 = show(create(101));
        BTWebView page102 = show(create(102));
        BTWebView ec = EcWebView.getInstance().getEcWeb(7);

        // Target pos reaches the other position pages, but neither the sender nor the end cards.
        js(page101, "postMessage", "{\"target\":\"pos\",\"message\":{\"k\":\"toPos\"}}");
        assertTrue(lastUrl(page102).contains("toPos"));
        assertFalse(lastUrl(page101).contains("toPos"));
        assertFalse(lastUrl(ec).contains("toPos"));

        // Target ec reaches only end-card pages.
        js(page101, "postMessage", "{\"target\":\"ec\",\"message\":{\"k\":\"toEc\"}}");
        assertTrue(lastUrl(ec).contains("toEc"));
        assertFalse(lastUrl(page102).contains("toEc"));

        // With a targetId, only the page with that id receives the message. Here 7 is end card 7,
        // so position 102 gets nothing.
        js(page101, "postMessage", "{\"target\":\"pos\",\"targetId\":7,\"message\":{\"k\":\"to7\"}}");
        assertTrue(lastUrl(ec).contains("to7"));
        assertFalse(lastUrl(page102).contains("to7"));

        // A message from the app reaches every page as wv.message, with srcType app and the
        // message as data.
        BTManager.postMessage("{\"k\":\"toAll\"}");
        ShadowLooper.idleMainLooper();
        for (BTWebView webView : Arrays.asList(page101, page102, ec)) {
            JSONObject event = event(lastUrl(webView));
            assertEquals("wv.message", event.getString("event"));
            assertEquals("app", event.getString("srcType"));
            assertEquals("toAll", event.getJSONObject("data").getString("k"));
        }
    }

    @Test
    public void touchInInterceptAreaReported() throws Exception {
        BTWebView page = show(create(101));
        js(page, "addInterceptAreas",
                "{\"rects\":[{\"key\":\"btn\",\"rect\":{\"left\":10,\"top\":10,\"width\":50,\"height\":20}}]}");
        // The area is in dips while touches are in pixels, so each coordinate is multiplied by
        // density. The area spans x 10 to 60 and y 10 to 30 dips, so x 70 lies outside it and x 20
        // inside.
        float density = page.getResources().getDisplayMetrics().density;
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 70 * density, 15 * density, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20 * density, 15 * density, 0));
        // The log carries the touch's pixel coordinates with two decimals. At density 1, with '.'
        // as the decimal mark, that is 20.00, 15.00.
        awaitReceived(server, "/log", "sdk_pos_click", "\"remarks\":\"btn\"", "\"pid\":101",
                String.format("%.2f, %.2f", 20 * density, 15 * density));
        // No request carries the outside touch's x coordinate, so that touch was not reported.
        assertFalse(server.getReceived().stream().anyMatch(r -> r.body.contains(String.format("%.2f,", 70 * density))));
    }

    @Test
    public void customWebViewLoadedShownAndClosedByPage() throws Exception {
        BTWebView page = show(create(101));
        String url = "http://127.0.0.1:18080/creative/11.html";
        // loadWv creates a custom web view under the given id, loads the URL into it and logs the
        // load against the position whose page asked.
        js(page, "loadWv", "{\"url\":\"" + url + "\",\"id\":1001}");
        BTWebView custom = H5CustomWebView.getInstance().getWebView(1001);
        assertEquals(url, lastUrl(custom));
        awaitReceived(server, "/log", "sdk_wv_load", "\"pid\":101");

        // showWv starts CustomActivity, which hosts that same custom web view.
        js(page, "showWv", "{\"id\":1001}");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CustomActivity> controller = Robolectric.buildActivity(CustomActivity.class, intent).setup();
        assertSame(custom, find(controller.get().getWindow().getDecorView()));
        awaitReceived(server, "/log", "sdk_wv_show", "\"pid\":101");
        // a touch in it is reported against the position that loaded it
        js(custom, "addInterceptAreas", "{\"rects\":[{\"key\":\"wvbtn\",\"rect\":{\"left\":0,\"top\":0,\"width\":50,\"height\":50}}]}");
        // The touch is logged with pid 101, the position that loaded the custom view.
        custom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        awaitReceived(server, "/log", "sdk_pos_click", "\"remarks\":\"wvbtn\"", "\"pid\":101");

        // closeWv detaches, destroys and unregisters the custom web view, finishes its activity
        // and logs the close.
        js(page, "closeWv", "{\"id\":1001}");
        assertNull(custom.getParent());
        assertTrue(controller.get().isFinishing());
        assertTrue(shadowOf(custom).wasDestroyCalled());
        assertNull(H5CustomWebView.getInstance().getWebView(1001));
        awaitReceived(server, "/log", "sdk_wv_close", "\"pid\":101");
        controller.pause().stop().destroy();
    }
}
