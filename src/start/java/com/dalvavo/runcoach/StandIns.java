package com.dalvavo.runcoach;

import javax.net.ssl.HttpsURLConnection;

import routing.RoutingServer;
import sharing.SharingServer;

/** Starts the servers' stand-ins from stubs/ once, and points the app's settings at them. */
final class StandIns {
    private StandIns() {}

    static synchronized void start() {
        // The routing property doubles as the started marker.
        if (System.getProperty("runcoach.routing") != null) return;
        try {
            System.setProperty("runcoach.routing", "http://localhost:" + RoutingServer.start() + "/");
            SharingServer sharing = SharingServer.start();
            HttpsURLConnection.setDefaultSSLSocketFactory(sharing.trust().getSocketFactory());
            System.setProperty("runcoach.friends", "https://localhost:" + sharing.port() + "/");
        } catch (Exception error) {
            throw new IllegalStateException("stand-ins did not start", error);
        }
    }
}
