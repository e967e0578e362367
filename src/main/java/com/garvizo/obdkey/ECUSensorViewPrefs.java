package com.garvizo.obdkey;

public class ECUSensorViewPrefs
{
    static final int SENSORSPERPAGEMAX = 8;	// Max per page view
    static final int SENSORMAXCOUNT = 40;	// Max sensors implemented

    /**
     * The Inc and Dec methods keep this within 1..SENSORSPERPAGEMAX. The page maths divides by it,
     * so it must never be 0.
     */
    public byte SensorsPerPage;
    public byte SensorsOnLastPage;
    public byte TotalSensorCount;
    public byte CurrentPage = 0;		// 0 - pages, 0, 1 etc
    
    // Constructor
    public ECUSensorViewPrefs()
    {
    	SensorsPerPage = 6;			// initial view value
    	SensorsOnLastPage = 6;		// ready for screen redraw
    }
    
    // View active sensors per page (max 8)
    public byte GetSensorsPerPage()
    {
        return SensorsPerPage;
    }
       
    // Increment sensors per page count (1 to 8)
    // Will reset back to page 0 if up set at another page index
    public byte IncSensorsPerPage()
    {
        if (SensorsPerPage < SENSORSPERPAGEMAX)
        {
            SensorsPerPage = (byte)(SensorsPerPage + 1);
            // Changing the page size resets to page 0, since the old index may exceed the new page
            // count.
            CurrentPage = 0;
        }
        return SensorsPerPage;
    }

    // Decrement number of sensor shown per page
    // Will reset back to page 0 if up set at another page index
    public byte DecSensorsPerPage()
    {
        if (SensorsPerPage > 1)
        {
            SensorsPerPage = (byte)(SensorsPerPage - 1);
            CurrentPage = 0;
        }
        return SensorsPerPage;
    }

    // Inc page index
    public byte IncPage()
    {
        // Pages round up. For example, 14 sensors at 6 per page give 14/6 = 2, plus 1 for the
        // remainder = 3 pages, last index 2.
        byte PageCount = (byte) (TotalSensorCount / SensorsPerPage);
        if (TotalSensorCount % SensorsPerPage != 0)
            PageCount++;
        PageCount--;		// index from 0

        if (CurrentPage < PageCount)
        {
            CurrentPage++;
        }
        else
        {
            // Wraps from the last page back to page 0.
            CurrentPage = 0;
        }
        return CurrentPage;
    }

    // Dec page index
    public byte DecPage()
    {
        byte PageCount = (byte) (TotalSensorCount / SensorsPerPage);
        if (TotalSensorCount % SensorsPerPage != 0)
            PageCount++;

        if (CurrentPage == 0)
        {
            // PageCount was not decremented here, so the pre-decrement gives the last page index.
            // With no sensors there is no page before page 0, so it stays.
            if (PageCount > 0)
                CurrentPage = --PageCount;
        }
        else
        {
            CurrentPage = (byte)(CurrentPage - 1);
        }
        return CurrentPage;
    }
    
    // Return number of sensors on the supplied page index
    public byte GetSensorsOnPage(int PageIndex) 
    {
        int SensorsCount = SensorsPerPage;
        byte PageCount = (byte) (TotalSensorCount / SensorsPerPage);
        if (TotalSensorCount % SensorsPerPage != 0)
            PageCount++;
        PageCount--;

        // Only the last page can be short. For example, 14 sensors at 6 per page leave 14 % 6 = 2
        // on page index 2.
        if (PageIndex == PageCount)
        {
            if (TotalSensorCount % SensorsPerPage != 0)
                SensorsCount = TotalSensorCount % SensorsPerPage;
        }
        return (byte) SensorsCount;
    }
    
    // Return number of sensors on current page
    public byte GetSensorsOnCurrentPage()
    {
        return GetSensorsOnPage(CurrentPage);
    }
    
    // Return page index
    // User must get number of sensors on current page
    // And make appropriate draw calls
    public byte GetSensorPage()
    {
    	return CurrentPage;
    }
   
}
