/*
 * Checks how QueryBuilder turns cached SDK values, the device context and the user profile into a
 * URL query, a device-info JSON object and an encrypted payload. Each test seeds state in the
 * shared singletons DataCache, DeviceIdStore and SdkManager and then calls a static builder. setUp
 * resets those values first, so one test's settings never reach the next.
 */
package com.mibera.sdk.params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QueryBuilderTest {
    private Application app;

    @Before
    public void setUp() {
        // DeviceUtil.init gives the builders a context. A test that clears that context later gets
        // it back here before the next test runs.
        app = RuntimeEnvironment.getApplication();
        DeviceUtil.init(app);
        DataCache.Holder.INSTANCE.put("AppKey", null);
        DataCache.Holder.INSTANCE.put("AdvertisingId", null);
        DeviceIdStore.alternateId = null;
        SdkManager.Holder.INSTANCE.setUserProfile(null);
    }

    @Test
    public void appendSdkParamsAddsEncodedQuery() {
        // The key holds a space and an ampersand. The expected query shows form encoding, space to
        // '+' and '&' to '%26', so the key cannot split the query into extra parameters.
        DataCache.Holder.INSTANCE.put("AppKey", "key 1&x");
        assertEquals("http://h/p?v=3&plat=1&sdkv=6.8.0&k=key+1%26x", QueryBuilder.appendSdkParams("http://h/p"));
        // An empty URL comes back empty, with no parameters added.
        assertEquals("", QueryBuilder.appendSdkParams(""));
    }

    @Test
    public void deviceInfoWithoutProfile() throws Exception {
        DataCache.Holder.INSTANCE.put("AdvertisingId", "ad-id");
        // The builder reads this sticky battery broadcast: level 40 on scale 200 gives 40 * 100 /
        // 200 = 20.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 200));
        JSONObject info = QueryBuilder.buildDeviceInfo();
        assertEquals("ad-id", info.getString("did"));
        assertEquals(2, info.getInt("dtype"));
        assertEquals(app.getPackageName(), info.getString("bundle"));
        assertEquals(20, info.getInt("battery"));
        assertEquals(DeviceHelper.getUserId(), info.getString("uid"));
        // flt is equal across two builds, so it does not change from call to call.
        assertEquals(info.getLong("flt"), QueryBuilder.buildDeviceInfo().getLong("flt"));
        assertFalse(info.has("gender") || info.has("age") || info.has("regs"));

        // before DeviceUtil.init there is no context: what needs one is left empty
        Field context = DeviceUtil.class.getDeclaredField("sContext");
        context.setAccessible(true);
        context.set(null, null);
        info = QueryBuilder.buildDeviceInfo();
        assertEquals("", info.getString("bundle"));
        assertEquals(0, info.getInt("width"));
        assertEquals(0, info.getInt("battery"));
    }

    @Test
    public void deviceIdFallsBackToAlternateIdThenNone() throws Exception {
        // With no advertising id cached, the alternate id becomes did, with dtype 4.
        DeviceIdStore.alternateId = "alt-id";
        JSONObject info = QueryBuilder.buildDeviceInfo();
        assertEquals("alt-id", info.getString("did"));
        assertEquals(4, info.getInt("dtype"));

        // An empty alternate id counts as none: did is empty and dtype is 0. Battery is 0 here
        // because this test sent no battery broadcast.
        DeviceIdStore.alternateId = "";
        info = QueryBuilder.buildDeviceInfo();
        assertEquals("", info.getString("did"));
        assertEquals(0, info.getInt("dtype"));
        assertEquals(0, info.getInt("battery"));
    }

    @Test
    public void deviceInfoWithProfile() throws Exception {
        UserProfile profile = new UserProfile();
        profile.gender = "female";
        profile.age = 30;
        profile.gdprConsent = true;
        profile.ageRestricted = false;
        profile.usPrivacy = true;
        SdkManager.Holder.INSTANCE.setUserProfile(profile);
        JSONObject info = QueryBuilder.buildDeviceInfo();
        assertEquals(2, info.getInt("gender"));
        assertEquals(30, info.getInt("age"));
        // The flags map as pinned here: gdprConsent true gives gdpr 0, ageRestricted false gives
        // coppa 0 and usPrivacy true gives ccpa 1.
        assertEquals("{\"gdpr\":0,\"coppa\":0,\"ccpa\":1}", info.getJSONObject("regs").toString());

        // An unrecognised gender maps to 0 and a null age is left out. A null consent drops gdpr
        // from regs, while regs itself is still present, since getJSONObject on it must succeed.
        profile.gender = "other";
        profile.age = null;
        profile.gdprConsent = null;
        info = QueryBuilder.buildDeviceInfo();
        assertEquals(0, info.getInt("gender"));
        assertFalse(info.has("age") || info.getJSONObject("regs").has("gdpr"));
    }

    @Test
    public void type3PayloadDecryptsToDeviceJson() throws Exception {
        DataCache.Holder.INSTANCE.put("AdvertisingId", "ad-id");
        // Type 3 carries the currency, price and purchase type passed as arguments, plus device
        // fields such as did and bundle.
        byte[] payload = QueryBuilder.buildEncryptedPayload(3, "USD", "4.99", "sub");

        // The payload is undone in reverse: AES/CBC with PKCS5 padding under AesUtil's key and IV,
        // then zlib inflation, then UTF-8 JSON. This pins the builder's order as compress first,
        // then encrypt.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AesUtil.KEY, "AES"), new IvParameterSpec(AesUtil.IV));
        Inflater inflater = new Inflater();
        inflater.setInput(cipher.doFinal(payload));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // Inflation loops until the stream reports its end, since each call fills at most the
        // 1024-byte buffer.
        while (!inflater.finished()) {
            out.write(buf, 0, inflater.inflate(buf));
        }
        JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        assertEquals("USD", json.getString("cur"));
        assertEquals("4.99", json.getString("iap"));
        assertEquals("sub", json.getString("iapt"));
        assertEquals("ad-id", json.getString("did"));
        assertEquals(app.getPackageName(), json.getString("bundle"));
    }
}
