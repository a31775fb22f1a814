/*
 * Stand-in for the picture formatter of an outside library that can't be had here. It holds only the members that
 * ConcreteEntityUtility calls, and does the work with java.text. Pictures: dates YYYY YY MM DD and times HH MM SS
 * (MM after HH is minutes); numbers 9 (digit) z (digit, none when a leading zero) , (grouping) . (decimal); text
 * 9 (digit) A (letter) X (any character). Other characters of a picture stand for themselves.
 */
package com.adobe.xfa.ut;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PictureFmt {

    private static final String DATE = "yyyy-MM-dd";

    private static final String TIME = "HH:mm:ss";

    private static final String DATETIME = "yyyy-MM-dd'T'HH:mm:ss";

    private final Locale locale;

    public PictureFmt(String locale) {
        this.locale = toLocale(locale);
    }

    // Writes a canonical date (yyyy-MM-dd), time (HH:mm:ss) or datetime (yyyy-MM-dd'T'HH:mm:ss) with the picture
    public boolean format(String canonical, String picture, StringBuilder result) {
        Date date = parseDate(canonical, new SimpleDateFormat(canonical.contains("T") ? DATETIME : canonical.contains(":") ? TIME : DATE));
        if (date == null) {
            return false;
        }
        result.append(new SimpleDateFormat(datePattern(picture), locale).format(date));
        return true;
    }

    // Reads a date, time or datetime with the picture and writes its canonical form
    public boolean parse(String input, String picture, StringBuilder result) {
        Date date = parseDate(input, new SimpleDateFormat(datePattern(picture), locale));
        if (date == null) {
            return false;
        }
        boolean hasDate = picture.contains("Y") || picture.contains("D");
        boolean hasTime = picture.contains("H");
        result.append(new SimpleDateFormat(hasDate && hasTime ? DATETIME : hasTime ? TIME : DATE).format(date));
        return true;
    }

    // Writes the Java text of a number with the picture
    public static boolean formatNumeric(String canonical, String picture, String locale, StringBuilder result) {
        result.append(numberFormat(picture, locale).format(new BigDecimal(canonical)));
        return true;
    }

    // Reads a number with the picture and writes its plain Java text
    public static boolean parseNumeric(String input, String picture, String locale, StringBuilder result) {
        DecimalFormat format = numberFormat(picture, locale);
        format.setParseBigDecimal(true);
        ParsePosition position = new ParsePosition(0);
        BigDecimal number = (BigDecimal) format.parse(input, position);
        if (number == null || position.getIndex() != input.length()) {
            return false;
        }
        result.append(number.stripTrailingZeros().toPlainString());
        return true;
    }

    public static boolean formatText(String canonical, String picture, String locale, StringBuilder result) {
        return text(canonical, picture, result, false);
    }

    // Writes the characters of the input that stand at the picture's symbols
    public static boolean parseText(String input, String picture, String locale, StringBuilder result) {
        return text(input, picture, result, true);
    }

    // Formatting writes the picture's own characters; parsing requires them in the input and drops them
    private static boolean text(String value, String picture, StringBuilder result, boolean parse) {
        int index = 0;
        for (char symbol : picture.toCharArray()) {
            boolean placeholder = symbol == '9' || symbol == 'A' || symbol == 'X';
            if (!placeholder && !parse) {
                result.append(symbol);
                continue;
            }
            if (index == value.length()) {
                return false;
            }
            char character = value.charAt(index++);
            if (!placeholder) {
                if (character != symbol) {
                    return false;
                }
                continue;
            }
            if ((symbol == '9' && !Character.isDigit(character)) || (symbol == 'A' && !Character.isLetter(character))) {
                return false;
            }
            result.append(character);
        }
        return index == value.length();
    }

    private static Date parseDate(String text, SimpleDateFormat format) {
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return position.getIndex() == text.length() ? date : null;
    }

    private static String datePattern(String picture) {
        StringBuilder pattern = new StringBuilder();
        boolean afterHour = false;
        for (char symbol : picture.toCharArray()) {
            switch (symbol) {
                case 'Y': pattern.append('y'); break;
                case 'D': pattern.append('d'); break;
                case 'H': pattern.append('H'); afterHour = true; break;
                case 'M': pattern.append(afterHour ? 'm' : 'M'); break;
                case 'S': pattern.append('s'); break;
                default: pattern.append('\'').append(symbol).append('\'');
            }
        }
        return pattern.toString();
    }

    private static DecimalFormat numberFormat(String picture, String locale) {
        return new DecimalFormat(picture.replace('9', '0').replace('z', '#'), DecimalFormatSymbols.getInstance(toLocale(locale)));
    }

    private static Locale toLocale(String locale) {
        return Locale.forLanguageTag(locale.replace('_', '-'));
    }
}
