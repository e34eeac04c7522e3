// Stand-in for the Helium server (config, placements, auctions, trackers): a StubServer answering a request for
// path P from stubs/data/helium/P.json. The config's "partners" object is AES-encrypted on the fly with the app
// signature into "partners_hash" and "iv", the form HeliumConfig and AdDecryptor read.
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class HeliumServer extends StubServer {

    private final String appSignature;

    /** @param port 0 for any free port */
    public HeliumServer(int port, String appSignature) {
        super(port, new File("stubs/data/helium"));
        this.appSignature = appSignature;
    }

    @Override
    protected byte[] answer(String path, byte[] data) throws IOException {
        if (!path.startsWith("/v1/config/")) {
            return data;
        }
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(appSignature.substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv));
            byte[] partners = cipher.doFinal(json.remove("partners").toString().getBytes(StandardCharsets.UTF_8));
            json.put("partners_hash", Base64.getEncoder().encodeToString(partners));
            json.put("iv", Base64.getEncoder().encodeToString(iv));
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
