/*
 * Counts the uses for one day, keyed by the day string given when it is built; the count starts at
 * 0 and only grows through incrTimes.
 */
package com.cn.quatator.downloader.bean;

/**
 * How many free uses a day has seen.
 */
public class UsedTimesBO {

    public String day;
    public long usedTimes;

    public UsedTimesBO(String day) {
        this.day = day;
    }

    public String getDay() {
        return day;
    }

    public long getUsedTimes() {
        return usedTimes;
    }

    public void incrTimes() {
        usedTimes++;
    }
}
