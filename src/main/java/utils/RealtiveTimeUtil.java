package utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Builds short "time ago" and day labels from epoch-millisecond timestamps, using the device's
 * default time zone through Calendar.
 */
public class RealtiveTimeUtil {

    private static int currentYear;
    private static int currentMonth;
    private static int currentDay;
    private static int toBeConvertedYear;
    private static int toBeConvertedMonth;
    private static int toBeConvertedDay;
    private static Calendar currentCalendar;
    private static Calendar toBeConvertedCalendar;
    /**
     * Kept across calls: calculateRelativeTime reads whichever value getRelativeTime last stored,
     * and 0 selects "Just Now" over "Few seconds ago".
     */
    private static int inboxOrConversation;
    private static String TAG = "RelativeTimeUtil";

    private static final int MINIMUM_MINUTE_DIFFERENCE = 60;
    private static final int MINIMUM_HOUR_DIFFERENCE = 1;
    private static final int MAX_DAYS_FOR_MONTH = 30;
    private static final int MINIMUM_MONTH_DIFFERENCE = 1;
    private static final int MAX_MONTH_DIFFERENCE = 12;
    private static final int MINIMUM_YEAR_DIFFERENCE = 1;
    private static final int MAX_HOUR_DIFFERENCE = 24;



    /**
     * inboxOrConvo is stored first because calculateWithinDays reads it from the static field, not
     * from a parameter.
     */
    public static String getRelativeTime(long timestamp,int inboxOrConvo){
        inboxOrConversation = inboxOrConvo;
        return calculateRelativeTime(timestamp);
    }

    public static String calculateRelativeTime(long timestamp){
        Date date = new Date(timestamp);
        StringBuffer convertedString = new StringBuffer();
        toBeConvertedCalendar = Calendar.getInstance();
        currentCalendar = Calendar.getInstance();
        toBeConvertedCalendar.setTime(date);
        toBeConvertedDay = toBeConvertedCalendar.get(Calendar.DAY_OF_MONTH);
        toBeConvertedMonth = toBeConvertedCalendar.get(Calendar.MONTH);
        toBeConvertedYear = toBeConvertedCalendar.get(Calendar.YEAR);
        currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH);
        currentMonth = currentCalendar.get(Calendar.MONTH);
        currentYear = currentCalendar.get(Calendar.YEAR);
        // Months are counted with their year, so December and the next January are adjacent too.
        int toBeConvertedMonths = toBeConvertedYear * 12 + toBeConvertedMonth;
        int currentMonths = currentYear * 12 + currentMonth;
        if (toBeConvertedMonths == currentMonths){
            convertedString = calculateWithinDays(currentDay - toBeConvertedDay);
        } else if (toBeConvertedMonths < currentMonths){
            int days;
            // Adjacent month: the days left in the older month plus today's day of month. Example:
            // the 28th of a 28-day month and the 3rd of the next gives 0 + 3 = 3.
            if (currentMonths - 1 == toBeConvertedMonths){
                int lastDayOfToBeConvertedMonth = toBeConvertedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                int midMonthDays =  lastDayOfToBeConvertedMonth - toBeConvertedDay;
                days = currentDay + midMonthDays;
            } else {
                // Counts whole 24-hour periods, truncated, so a partial day does not count.
                days = daysBetween(toBeConvertedCalendar.getTime(),currentCalendar.getTime());
            }
            // From 30 days on, the label switches to the difference in calendar months.
            if (days >= MAX_DAYS_FOR_MONTH) {
                int monthDifference = currentMonths - toBeConvertedMonths;
                if (monthDifference == MINIMUM_MONTH_DIFFERENCE){
                    convertedString.append(monthDifference).append(" month ago");
                } else if (monthDifference < MAX_MONTH_DIFFERENCE){
                    convertedString.append(monthDifference).append(" months ago");
                } else {
                    int yearDifference = currentYear - toBeConvertedYear;
                    if (yearDifference == MINIMUM_YEAR_DIFFERENCE){
                        convertedString.append(yearDifference).append(" year ago");
                    } else {
                        convertedString.append(yearDifference).append(" years ago");
                    }
                }
            } else {
                convertedString = calculateWithinDays(days);
            }
        }
        return convertedString.toString();
    }

    private static StringBuffer calculateWithinDays(int days){
        StringBuffer daysBuffer = new StringBuffer();
        if (days == 0){
            // hours is minutes / 60, so 150 minutes gives "2h ago".
            int minutes = minutesBetween(toBeConvertedCalendar.getTime(),currentCalendar.getTime());
            int hours = minutes / 60;
            int second = secondsBetween(toBeConvertedCalendar.getTime(),currentCalendar.getTime());
            // Over 60 minutes reports hours, so 61 to 119 minutes shows "1h ago".
            if (minutes > MINIMUM_MINUTE_DIFFERENCE){
                if (hours == MINIMUM_HOUR_DIFFERENCE){
                    daysBuffer.append(hours).append("h ago");
                } else if (hours > MINIMUM_HOUR_DIFFERENCE && hours <= MAX_HOUR_DIFFERENCE){
                    daysBuffer.append(hours).append("h ago");
                }
            } else if (second <= 60){
                if (inboxOrConversation == 0){
                    daysBuffer.append("Just Now");
                } else {
                    daysBuffer.append("Few seconds ago");
                }
            } else if (second == 60){
                daysBuffer.append(minutes).append("m ago");
            } else if (second > 60 && minutes <= MINIMUM_MINUTE_DIFFERENCE){
                daysBuffer.append(minutes).append("m ago");
            }
        } else if (days == 1){
            daysBuffer.append(days).append("d ago");
        } else {
            daysBuffer.append(days).append("d ago");
        }
        return daysBuffer;
    }

    /**
     * Returns whole seconds between the dates, truncated toward zero; an int holds differences of
     * up to about 68 years.
     */
    public static int secondsBetween(Date d1, Date d2){
        return (int) ((d2.getTime() - d1.getTime()) / (1000));
    }

    /**
     * Returns whole minutes between the dates, truncated toward zero, and negative when d2
     * precedes d1.
     */
    public static int minutesBetween(Date d1, Date d2){
        return (int) ((d2.getTime() - d1.getTime()) / (60 * 1000));
    }

    /**
     * The divisor of 86,400,000 ms is one day and fits in int arithmetic.
     */
    public static int daysBetween(Date d1, Date d2){
        return (int) ((d2.getTime() - d1.getTime()) / (24 * 60 * 60 * 1000));
    }

    /**
     * Maps the day gap to "Today", "Yesterday", a weekday name for 2 to 6 days, or a full date
     * beyond that, all in the default locale.
     */
    public static String getMeWhichDay(long sentAt){
        Date date = new Date(sentAt);
        Calendar sentAtCalendar = Calendar.getInstance();
        sentAtCalendar.setTime(date);
        Calendar currentCalendar = Calendar.getInstance();
        int sentAtDay =sentAtCalendar.get(Calendar.DAY_OF_MONTH);
        int sentAtMonth =sentAtCalendar.get(Calendar.MONTH);
        int currentDay =currentCalendar.get(Calendar.DAY_OF_MONTH);
        int currentMonth =currentCalendar.get(Calendar.MONTH);
        // Months are counted with their year, so December and the next January are adjacent too.
        int sentAtMonths = sentAtCalendar.get(Calendar.YEAR) * 12 + sentAtMonth;
        int currentMonths = currentCalendar.get(Calendar.YEAR) * 12 + currentMonth;
        int days = 0;
        if (sentAtMonths == currentMonths){
            days = currentDay - sentAtDay;
        } else if (sentAtMonths < currentMonths){
            if (currentMonths - 1 == sentAtMonths){
                int lastDayOfSentAtMonth = sentAtCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                int midMonthDays =  lastDayOfSentAtMonth - sentAtDay;
                days = currentDay + midMonthDays;
            } else {
                days = daysBetween(sentAtCalendar.getTime(),currentCalendar.getTime());
            }
        }
        String dayLabel;
        if (days == 0){
            dayLabel= "Today";
        } else if (days == 1){
            dayLabel= "Yesterday";
        } else if (days > 6){
            // Two-digit day, full month name and four-digit year.
            String dateFormat = "dd MMMM yyyy";
            SimpleDateFormat simpleDateFormat = new
                    SimpleDateFormat(dateFormat);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(sentAt);
            dayLabel = simpleDateFormat.format(calendar.getTime());
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
            dayLabel = sdf.format(date);
        }
        return dayLabel;
    }

}
