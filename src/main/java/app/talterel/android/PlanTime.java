/*
 * Converts between epoch-millisecond instants and calendar days in a given zone, and finds the
 * first cell of a month grid whose weeks start on Monday.
 */
package app.talterel.android;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;

public final class PlanTime {
    public static long start(LocalDate day, ZoneId zone) {
        // atStartOfDay uses the first valid time of the day, which is later than midnight if a
        // clock change skips midnight.
        return day.atStartOfDay(zone).toInstant().toEpochMilli();
    }

    public static LocalDate day(long instant, ZoneId zone) {
        return Instant.ofEpochMilli(instant).atZone(zone).toLocalDate();
    }

    public static LocalDate gridStart(YearMonth month) {
        LocalDate first = month.atDay(1);
        // Monday has value 1, so a month that begins on a Wednesday (value 3) steps back two days
        // to the Monday before.
        return first.minusDays(first.getDayOfWeek().getValue() - 1);
    }

    public static long at(LocalDate day, int hour, int minute, ZoneId zone) {
        LocalDateTime local = day.atTime(hour, minute);
        // A clock change that skips this time gives no offsets. A time that occurs twice gives two
        // offsets, and the first is used.
        List<ZoneOffset> offsets = zone.getRules().getValidOffsets(local);
        if (offsets.isEmpty()) {
            throw new IllegalArgumentException(AppLanguage.text(R.string.text_a4468ee351, "Это время пропущено при переводе часов. Выберите другое."));
        }
        return local.atOffset(offsets.get(0)).toInstant().toEpochMilli();
    }

    private PlanTime() { }
}
