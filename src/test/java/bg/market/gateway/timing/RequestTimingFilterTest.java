/*
 * Checks the status that the timing filter records: a cancelled exchange is logged as 499 whatever
 * status was set, a completion with no status as 200, and an error keeps its own status.
 */
package bg.market.gateway.timing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;

import reactor.core.publisher.SignalType;

class RequestTimingFilterTest {

    @Test
    void cancelGives499AndMissingStatus200() {
        assertEquals(499, RequestTimingFilter.status(SignalType.CANCEL, HttpStatus.OK));
        assertEquals(200, RequestTimingFilter.status(SignalType.ON_COMPLETE, null));
        assertEquals(502, RequestTimingFilter.status(SignalType.ON_ERROR, HttpStatus.BAD_GATEWAY));
    }
}
