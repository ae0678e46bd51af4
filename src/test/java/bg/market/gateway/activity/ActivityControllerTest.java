/*
 * Checks the guard on internal endpoints: a request passes only when its peer address is loopback
 * and it carries no X-Forwarded-For header. The four cases cover a loopback peer, a remote peer, a
 * request with no peer address at all, and a loopback peer that carries a proxy header.
 */
package bg.market.gateway.activity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;

class ActivityControllerTest {

    private static final InetSocketAddress LOOPBACK = new InetSocketAddress("127.0.0.1", 50000);

    @Test
    void onlyADirectLoopbackPeerPasses() {
        assertTrue(ActivityController.fromThisMachineDirectly(
                MockServerHttpRequest.get("/internal/activity").remoteAddress(LOOPBACK).build()));
        assertFalse(ActivityController.fromThisMachineDirectly(MockServerHttpRequest.get("/internal/activity")
                .remoteAddress(new InetSocketAddress("10.1.2.3", 50000)).build()));
        // A request built without a remote address must be refused, not treated as local.
        assertFalse(ActivityController.fromThisMachineDirectly(
                MockServerHttpRequest.get("/internal/activity").build()));
        assertFalse(ActivityController.fromThisMachineDirectly(MockServerHttpRequest.get("/internal/activity")
                .remoteAddress(LOOPBACK).header("X-Forwarded-For", "10.1.2.3").build()));
    }
}
