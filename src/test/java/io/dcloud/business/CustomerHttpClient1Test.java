package io.dcloud.business;

import static org.junit.Assert.*;

import org.apache.http.entity.StringEntity;
import org.junit.Test;

import appserver.AppServer;

public class CustomerHttpClient1Test {
    @Test
    public void doPostGivesBodyOnOkErrorOtherwiseAndNullWithoutToken() throws Exception {
        AppServer server = new AppServer("token-1");
        try {
            CustomerHttpClient1 client = CustomerHttpClient1.getInstance();
            assertEquals("{\"status\":1}", client.doPost(server.url() + "/Api/app/bindorunbind",
                    new StringEntity("token=token-1&clientid=c1&platform=1"), "token-1"));
            // The {"status":1} reply shows that the third argument reached the server as the
            // PHPSESSID cookie, because the server keeps only posts whose cookie matches the token
            // field.
            assertEquals("c1", server.bindings.get(0).get("clientid"));
            // No server context matches /Api/none, so the server answers 404.
            assertEquals("error:404", client.doPost(server.url() + "/Api/none", new StringEntity(""), "token-1"));
            // the error reply must not keep the shared client's connection from the next post
            assertEquals("{\"status\":1}", client.doPost(server.url() + "/Api/app/bindorunbind",
                    new StringEntity("token=token-1&clientid=c2&platform=1"), "token-1"));
            assertNull(client.doPost(server.url() + "/Api/app/bindorunbind", new StringEntity(""), null));
            // Only the c1 and c2 posts were kept.
            assertEquals(2, server.bindings.size());
        } finally {
            server.stop();
        }
    }
}
