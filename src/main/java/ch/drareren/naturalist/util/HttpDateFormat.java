package ch.drareren.naturalist.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Provides one {@link SimpleDateFormat} per thread for HTTP style dates,
 * since {@link SimpleDateFormat} is not thread-safe.
 */
public final class HttpDateFormat extends ThreadLocal {

    /**
     * Day and month names follow the locale given, while HTTP dates use English names.
     */
    public final String pattern = "EEE, dd MMM yyyy HH:mm:ss zzz";

    public final Locale locale;

    public HttpDateFormat(final Locale locale) {
        this.locale = locale;
    }

    @Override
    public final Object initialValue() {
        return new SimpleDateFormat(pattern, locale);
    }

}
