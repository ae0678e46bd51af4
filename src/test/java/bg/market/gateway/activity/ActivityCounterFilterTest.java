/*
 * Tests the rules the activity counter applies: which headers mark a call as background, which
 * method and path pairs are not business traffic, and how sale-completion answers are counted by
 * status class. The filter takes a Clock, so a fixed clock makes every recorded time equal to one
 * known instant.
 */
package bg.market.gateway.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

class ActivityCounterFilterTest {

    @Test
    void eitherBackgroundHeaderMarksARequest() {
        HttpHeaders old = new HttpHeaders();
        // The value is empty, yet the request still counts as background: the header only has to
        // be present.
        old.add(ActivityCounterFilter.BACKGROUND_HEADER, "");
        HttpHeaders current = new HttpHeaders();
        current.add(ActivityCounterFilter.BACKGROUND_HEADER_NEW, "1");
        assertTrue(ActivityCounterFilter.background(old));
        assertTrue(ActivityCounterFilter.background(current));
        assertFalse(ActivityCounterFilter.background(new HttpHeaders()));
        // A background flag makes any request non-business, even a sale POST.
        assertTrue(ActivityCounterFilter.notBusiness(HttpMethod.POST, "/api/sales", true));
    }

    @Test
    void excludedPathsAreNotBusiness() {
        assertTrue(ActivityCounterFilter.notBusiness(HttpMethod.GET, "/actuator", false));
        assertTrue(ActivityCounterFilter.notBusiness(HttpMethod.GET, "/internal", false));
        assertTrue(ActivityCounterFilter.notBusiness(HttpMethod.GET, "/internal/x", false));
        // The /internal prefix matches only a whole segment, so /internalx stays business.
        assertFalse(ActivityCounterFilter.notBusiness(HttpMethod.GET, "/internalx", false));
        assertTrue(ActivityCounterFilter.notBusiness(HttpMethod.POST, "/api/replication/push", false));
        assertTrue(ActivityCounterFilter.notBusiness(HttpMethod.GET, "/api/cluster/nodes", false));
    }

    @Test
    void backgroundListMatchesItsOwnMethodOnly() {
        // Entries on the background list carry a method: a GET of a user photo is excluded, but a
        // POST to the same path is not.
        assertTrue(ActivityCounterFilter.notBusiness(HttpMethod.GET, "/api/users/5/photo", false));
        assertFalse(ActivityCounterFilter.notBusiness(HttpMethod.POST, "/api/users/5/photo", false));
        assertTrue(ActivityCounterFilter.notBusiness(HttpMethod.GET, "/api/till-layouts/main", false));
        // The till-layouts exclusion covers /main but not /assets.
        assertFalse(ActivityCounterFilter.notBusiness(HttpMethod.GET, "/api/till-layouts/assets", false));
    }

    @Test
    void completeAnswersAreCountedByStatusClass() {
        Instant now = Instant.parse("2026-03-10T12:00:00Z");
        ActivityCounterFilter filter = new ActivityCounterFilter(Clock.fixed(now, ZoneOffset.UTC));
        ActivityCounterFilter.Activity before = filter.activity();
        // Before any request, the last-seen times are null rather than some default instant.
        assertNull(before.lastBusinessRequestAt());
        assertNull(before.lastSaleComplete5xxAt());

        filter.completeAnswered(HttpStatus.OK);
        // Five answers yield two ok and one 5xx, so two of the answers go into neither count;
        // BAD_GATEWAY is the only 5xx.
        filter.completeAnswered(null);
        filter.completeAnswered(HttpStatus.FOUND);
        filter.completeAnswered(HttpStatus.CONFLICT);
        filter.completeAnswered(HttpStatus.BAD_GATEWAY);

        ActivityCounterFilter.Activity after = filter.activity();
        assertEquals(2, after.saleCompleteOk());
        assertEquals(1, after.saleComplete5xx());
        // With the fixed clock, both the last 5xx time and the start time equal now.
        assertEquals(now, after.lastSaleComplete5xxAt());
        assertEquals(now, after.startedAt());
    }
}
