package com.telvozo.format;

import com.telvozo.basic.BasicException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Formats and parses the values shown on the screens.
 */
public abstract class Formats {

    /** A day, dd/MM/yyyy. */
    public static final Formats DATE = new DateFormats("dd/MM/yyyy");
    /** An hour of the day, HH:mm. */
    public static final Formats HOURMIN = new DateFormats("HH:mm");
    /** An amount in euros, "12.50€"; parses "12.50€", "12,50 €", "0.0 €" and "0" alike, always to a Double. */
    public static final Formats CURRENCY = new Formats() {
        @Override
        public Object parseValue(String value, Object defaultValue) throws BasicException {
            // Any Number, including a default such as Integer 0, comes back as a Double, so
            // callers can always cast the result to Double.
            Object amount = super.parseValue(value, defaultValue);
            return amount instanceof Number ? Double.valueOf(((Number) amount).doubleValue()) : amount;
        }

        @Override
        protected String formatValueInt(Object value) {
            // Locale.ROOT keeps the dot whatever the system locale: 12.5 gives "12.50€".
            // DecimalFormat rounds half-even, so 0.125 gives "0.12".
            return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value) + "€";
        }

        @Override
        protected Object parseValueInt(String value) throws ParseException {
            // Drops the euro sign and every space, no-break and narrow no-break ones included,
            // then reads a comma as the decimal point: "1 234,50 €" becomes "1234.50". A dot used
            // as a thousands separator still fails.
            String s = value.replace("€", "").replaceAll("[\\s\\u00a0\\u202f]", "").replace(",", ".");
            try {
                return Double.valueOf(s);
            } catch (NumberFormatException ex) {
                throw new ParseException(value, 0);
            }
        }
    };

    protected abstract String formatValueInt(Object value);

    protected abstract Object parseValueInt(String value) throws ParseException;

    /**
     * @return the text of the value, "" for null
     */
    public String formatValue(Object value) {
        return value == null ? "" : formatValueInt(value);
    }

    /**
     * @return the value of the text, null for an empty text
     */
    public Object parseValue(String value) throws BasicException {
        return parseValue(value, null);
    }

    /**
     * @return the value of the text, defaultValue for an empty text
     */
    public Object parseValue(String value, Object defaultValue) throws BasicException {
        // Text made only of spaces also gives the default, without calling the parser.
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return parseValueInt(value.trim());
        } catch (ParseException ex) {
            throw new BasicException("Valeur invalide : " + value, ex);
        }
    }

    private static class DateFormats extends Formats {
        private final String pattern;

        DateFormats(String pattern) {
            this.pattern = pattern;
        }

        @Override
        protected String formatValueInt(Object value) {
            // A new SimpleDateFormat on each call, since one instance cannot be shared between
            // threads and these formats are static.
            return new SimpleDateFormat(pattern).format(value);
        }

        @Override
        protected Object parseValueInt(String value) throws ParseException {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Not lenient, so "31/02/2024" is rejected instead of rolling over into March.
            format.setLenient(false);
            return format.parse(value);
        }
    }
}
