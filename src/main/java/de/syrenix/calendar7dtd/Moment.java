/*
 * Holds a game clock reading as day, hour and minute, and does most of its arithmetic by
 * converting to one count of game minutes and back. A running clock turns wall-clock milliseconds
 * into whole game minutes through timing. The same class also stores differences between readings,
 * which the comparison helpers then test. Methods that change the time mutate this object in
 * place, except getNewMomentFromMillis, which works on a copy.
 */
package de.syrenix.calendar7dtd;

import java.util.Locale;

/**
 * A game time: day, hour and minute. A running clock also keeps millis, the wall-clock time at
 * which it read that time, and timing, the real milliseconds that one game minute lasts. A millis
 * of 0 means the clock is paused. As a difference of two times the same fields hold days, hours
 * and minutes.
 */
public class Moment {

    private static final int MINUTES_PER_DAY = 1440;

    private int mDay;
    private int mHour;
    private int mMinute;
    private long mMillis;
    private double mTiming;

    public Moment(int day, int hour, int minute) {
        this(day, hour, minute, 0);
    }

    public Moment(int day, int hour, int minute, double timing) {
        mDay = day;
        mHour = hour;
        mMinute = minute;
        mTiming = timing;
    }

    public Moment(Moment other) {
        this(other.mDay, other.mHour, other.mMinute, other.mTiming);
        mMillis = other.mMillis;
    }

    public int getDay() {
        return mDay;
    }

    public void setDay(int day) {
        mDay = day;
    }

    public int getHour() {
        return mHour;
    }

    public void setHour(int hour) {
        mHour = hour;
    }

    public int getMinute() {
        return mMinute;
    }

    public void setMinute(int minute) {
        mMinute = minute;
    }

    public long getMillis() {
        return mMillis;
    }

    public void setMillis(long millis) {
        mMillis = millis;
    }

    public double getTiming() {
        return mTiming;
    }

    public void setTiming(double timing) {
        mTiming = timing;
    }

    public long toMinutes() {
        // The long multiplication keeps the count from overflowing an int; day 2 at 01:30 gives 2
        // * 1440 + 90 = 2970.
        return (long) mDay * MINUTES_PER_DAY + minuteOfDay();
    }

    public int toHours() {
        // Integer division drops the partial hour, so 2970 minutes gives 49.
        return (int) (toMinutes() / 60);
    }

    private int minuteOfDay() {
        return mHour * 60 + mMinute;
    }

    private void setFromMinutes(long minutes) {
        // Rebuilds all three fields from a minute count, so overflow in minutes or hours carries
        // into the hour and day. For example, 1350 gives day 0, hour 1350 % 1440 / 60 = 22 and
        // minute 1350 % 60 = 30.
        mDay = (int) (minutes / MINUTES_PER_DAY);
        mHour = (int) (minutes % MINUTES_PER_DAY / 60);
        mMinute = (int) (minutes % 60);
    }

    public String getTimeString() {
        return String.format(Locale.US, "%02d:%02d", mHour, mMinute);
    }

    /**
     * Turns this Moment into the difference this - other, in days, hours and minutes.
     */
    public Moment substractMoment(Moment other) {
        // Working on minute counts makes borrowing across hours and days automatic: day 4 09:20
        // minus day 3 10:50 is 6320 - 4970 = 1350 minutes, which is day 0 22:30. The result
        // replaces this Moment, which is returned for chaining.
        setFromMinutes(toMinutes() - other.toMinutes());
        return this;
    }

    public void addDays(int days) {
        // Only the day field changes, so the time of day is kept.
        mDay += days;
    }

    public void addMinutes(long minutes) {
        setFromMinutes(toMinutes() + minutes);
    }

    public void subtractMinutes(long minutes) {
        addMinutes(-minutes);
    }

    public void increaseMinutes() {
        addMinutes(1);
    }

    public void decreaseMinutes() {
        addMinutes(-1);
    }

    public boolean isTimeRunning() {
        return mMillis != 0;
    }

    public boolean isPaused() {
        return !isTimeRunning();
    }

    /**
     * The clock's reading at wall time now: a paused clock reads its own time, a running one is
     * advanced by the whole game minutes passed since millis, and millis becomes the wall time of
     * the last of them.
     */
    public Moment getNewMomentFromMillis(long now) {
        // The copy carries day, time, timing and millis, so taking a reading leaves this Moment
        // untouched.
        Moment moment = new Moment(this);
        if (isTimeRunning()) {
            // The tiny addend keeps a reading that a fine-tuned timing puts exactly on a minute
            // from falling a minute short through rounding.
            long minutes = (long) Math.floor((now - mMillis) / mTiming + 1e-9);
            moment.addMinutes(minutes);
            // With timing 1000 and millis 2500 ms before now, the reading advances floor(2.5) = 2
            // minutes. Its millis moves 2000 ms forward, leaving 500 ms already spent in the next
            // minute.
            moment.mMillis = mMillis + Math.round(minutes * mTiming);
        }
        return moment;
    }

    /**
     * Real milliseconds until the running clock reaches its next game minute; a whole game minute
     * for a paused one.
     */
    public long getMillisTillNextMinute() {
        if (isPaused()) {
            return Math.round(mTiming);
        }
        double elapsed = System.currentTimeMillis() - mMillis;
        // The remainder is how far the clock is into its current minute. With timing 1000 and 2500
        // ms elapsed that is 500, so 500 ms remain. The result depends on the system clock at the
        // moment of the call.
        return (long) Math.ceil(mTiming - elapsed % mTiming);
    }

    /**
     * Makes this Moment the exact current reading of its clock, taken now.
     */
    public void setMillisToNow() {
        long now = System.currentTimeMillis();
        // Only day, hour and minute are taken from the reading; this Moment keeps its own timing.
        setFromMinutes(getNewMomentFromMillis(now).toMinutes());
        // Restarting millis at now drops the part of a minute that had already passed, so the next
        // minute comes a full timing after this call.
        mMillis = now;
    }

    /**
     * The timing at which the clock that started at this Moment reads target now. A target that
     * is not after this Moment keeps the timing as it is.
     */
    public double finetuneTimingWithMoment(Moment target) {
        long minutes = target.toMinutes() - toMinutes();
        if (minutes <= 0) {
            return mTiming;
        }
        // Spreads the real time since millis evenly over the minutes up to the target. For
        // example, 60000 ms over 61 minutes is about 983.6 ms a minute, and over 59 minutes about
        // 1016.9.
        return (double) (System.currentTimeMillis() - mMillis) / minutes;
    }

    public boolean isOneHourOrLess() {
        // Compares the total minute count, so on a difference it holds for gaps up to and
        // including 60 minutes.
        return toMinutes() <= 60;
    }

    public boolean isDayAndTimeEqualOrLessThan(Moment other) {
        return toMinutes() <= other.toMinutes();
    }

    /**
     * Compares the time of day alone.
     */
    public boolean isTimeMoreThan(Moment other) {
        return minuteOfDay() > other.minuteOfDay();
    }

    /**
     * Compares the time of day alone.
     */
    public boolean isTimeEqualOrAfter(Moment other) {
        return minuteOfDay() >= other.minuteOfDay();
    }
}
