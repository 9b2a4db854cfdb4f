package com.zenrelix.callrecorder;

import f.b.a.a0.b;
import f.b.a.f0.a;
import f.b.a.l_2;

/**
 * Holds one client; once init has run, later calls with another session are ignored.
 */
public class ClientHolder {
    private static a client;

    /**
     * Throws until init has been called.
     */
    public static a getClient() {
        if(client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    public static void init(String session) {
        if(client == null) {
            l_2.b builder = l_2.e("ID");
            builder.b(new b(b.f()));
            l_2 config =  builder.a();
            client = new a(config,session);
        }
    }
}
