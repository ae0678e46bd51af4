/*
 * Checks that PathTemplate replaces all-digit and UUID segments with {id} and leaves named or
 * mixed segments such as activity and x42 alone. It also turns a comma into an underscore, so a
 * template cannot split a CSV row.
 */
package bg.market.gateway.timing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PathTemplateTest {

    @Test
    void idsBecomePlaceholdersNamesStayAndCommasBecomeUnderscores() {
        assertEquals("/api/sales/{id}/complete", PathTemplate.of("/api/sales/42/complete"));
        assertEquals("/api/users/{id}/photo",
                PathTemplate.of("/api/users/3F2504E0-4F89-11D3-9A0C-0305E82C3301/photo"));
        assertEquals("/api/sales/activity", PathTemplate.of("/api/sales/activity"));
        assertEquals("/api/a_b/x42", PathTemplate.of("/api/a,b/x42"));
    }
}
