/*
 * Drives SgiMobileGatewayService against a gateway at localhost:8765, with a delegate that records
 * each answer as text: the config address on success, or "code message" on failure. The test
 * checks the missing-gateway failure, then the gateway's 404 and 403 error bodies, and that failed
 * lookups leave no registration id.
 */
package com.teldefen.mdimobilelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teldefen.mdinativeshelllib.Shell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SgiMobileGatewayServiceTest {

    private final List<String> answers = new ArrayList<String>();

    private final ISgiMobileGatewayServiceDelegate delegate = new ISgiMobileGatewayServiceDelegate() {
        @Override
        public String getUserAgentString(SgiMobileGatewayService service) {
            return "test";
        }

        @Override
        public void getNativeShellConfigUriSucceeded(String configUri) {
            answers.add(configUri);
        }

        @Override
        public void getNativeShellConfigUriFailed(int errorCode, String message) {
            answers.add(errorCode + " " + message);
        }

        @Override
        public String getDeviceUdid() {
            return "device-1";
        }
    };

    @Test
    public void withoutAGatewayOrForAnUnknownAppOrKeyTheLookupFails() throws Exception {
        SgiMobileGatewayService gateway = new SgiMobileGatewayService(Robolectric.buildActivity(Activity.class).get(), delegate);
        gateway.configure(new HashMap<String, String>());
        gateway.getNativeShellConfigUri();
        // This failure is synchronous, so the check needs no idling first.
        assertEquals(List.of("0 no SGI gateway configured"), answers);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("baseUri", "http://localhost:8765/gateway/");
        params.put("useConfigUriRouting", "true");
        params.put("appId", "unknown");
        params.put("saveBucketName", "gw");
        gateway.configure(params);
        gateway.getNativeShellConfigUri();
        // The request is asynchronous, so idleUntil waits until the second answer has been
        // recorded.
        Shell.idleUntil(() -> answers.size() == 2);
        assertEquals("404 unknown app unknown", answers.get(1));

        // The service holds this same map, so these changes apply without another configure.
        params.put("appId", "ctmobile");
        params.put("sharedKey", "guessed");
        gateway.getNativeShellConfigUri();
        Shell.idleUntil(() -> answers.size() == 3);
        assertEquals("403 wrong shared key", answers.get(2));
        // Neither failure stored a deviceRegId, so the "gw" bucket is empty.
        assertTrue(gateway.getDeviceInfo().isEmpty());
    }
}
