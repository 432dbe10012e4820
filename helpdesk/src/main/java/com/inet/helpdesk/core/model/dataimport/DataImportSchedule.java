package com.inet.helpdesk.core.model.dataimport;

/**
 * When an import runs: manually, every half hour or hour (between a start and an end hour), daily at an hour or
 * weekly on a day at an hour. Serialized as JSON with the import.
 */
public class DataImportSchedule
{
    /**
     * How often the import runs
     */
    public enum MainTimeOption
    {
        MANUAL, HALFHOUR, HOURLY, DAILY, WEEKLY
    }

    /**
     * The day of a weekly import
     */
    public enum SubTimeOption
    {
        MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
    }

    private MainTimeOption mainOption = MainTimeOption.MANUAL;

    private SubTimeOption  subOption;

    private int            hourOfDay;

    private int            startHour;

    private int            endHour;

    /** @return how often the import runs */
    public MainTimeOption getMainOption()
    {
        return mainOption;
    }

    /** @param mainOption how often the import runs */
    public void setMainImportTimeOption( MainTimeOption mainOption )
    {
        this.mainOption = mainOption;
    }

    /** @return the day of a weekly import, can be null */
    public SubTimeOption getSubOption()
    {
        return subOption;
    }

    /** @param subOption the day of a weekly import, can be null */
    public void setSubImportTimeOption( SubTimeOption subOption )
    {
        this.subOption = subOption;
    }

    /** @return the hour of a daily or weekly import */
    public int getHourOfDay()
    {
        return hourOfDay;
    }

    /** @param hourOfDay the hour of a daily or weekly import */
    public void setHourOfDay( int hourOfDay )
    {
        this.hourOfDay = hourOfDay;
    }

    /** @return the first hour of an hourly import, 0 for none */
    public int getStartHour()
    {
        return startHour;
    }

    /** @param startHour the first hour of an hourly import, 0 for none */
    public void setStartHour( int startHour )
    {
        this.startHour = startHour;
    }

    /** @return the hour at which an hourly import stops, 0 for none */
    public int getEndHour()
    {
        return endHour;
    }

    /** @param endHour the hour at which an hourly import stops, 0 for none */
    public void setEndHour( int endHour )
    {
        this.endHour = endHour;
    }
}
