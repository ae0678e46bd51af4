package bg.market.gateway.timing;

import java.util.regex.Pattern;

/**
 * Шаблон на пътя на заявка: сегментите, които са id, стават {@code {id}}, така че
 * {@link TimingStats} да групира заявките по вид.
 */
final class PathTemplate {

    private static final Pattern DIGITS = Pattern.compile("\\d+");
    private static final Pattern UUID = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final Pattern CSV_BREAKING = Pattern.compile("[,\"\r\n]");

    private PathTemplate() {
    }

    /**
     * {@code /api/sales/42/complete} дава {@code /api/sales/{id}/complete}; запетая, кавичка
     * и нов ред стават {@code _}, за да не разбият CSV реда.
     */
    static String of(String path) {
        // The limit -1 keeps empty segments, so slashes stay where they were.
        String[] segments = path.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (DIGITS.matcher(segments[i]).matches() || UUID.matcher(segments[i]).matches()) {
                segments[i] = "{id}";
            }
        }
        return CSV_BREAKING.matcher(String.join("/", segments)).replaceAll("_");
    }
}
