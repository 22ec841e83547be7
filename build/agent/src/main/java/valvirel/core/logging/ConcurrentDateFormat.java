package valvirel.core.logging;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Thread safe date formatter on basis of a number of date formatter instances.
 *
 */
public class ConcurrentDateFormat {


    private final String pattern;
    private final Locale locale;
    private final BlockingQueue<SimpleDateFormat> queue;

    public ConcurrentDateFormat(String pattern, Locale locale) {
        this.pattern = pattern;
        this.locale = locale;
        queue = new LinkedBlockingQueue<>(3);
        // preload calendar so instances created have a basic calendar ready.
        Calendar.getInstance(locale);
    }

    public String format(Date date) {
        // SimpleDateFormat is not thread safe, so each call takes a formatter for itself. When
        // none is free, a new one is made.
        SimpleDateFormat dateFormat = queue.poll();
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat(pattern, locale);
        }
        try {
            return dateFormat.format(date);
        } finally {
            // At most three formatters are kept; offer drops the extra one instead of blocking
            // when the queue is full.
            queue.offer(dateFormat);
        }
    }
}
