/*
 * Draws a paged table of OBD sensor readings onto an Android Canvas, one row per reading, with a
 * line graph read from each reading's circular buffer, a title with units, and the current value
 * or a status word. The constructor builds the sensor data, sets the paints for day or night
 * colours, and then gives each reading a page and a row slot. Swipe, reorder and unit calls change
 * the paging state or the readings and run that layout again. OnDrawRequested stores the canvas
 * and its size in fields that every drawing helper reads, so a draw call must come before any
 * helper draws. All text is drawn with the one TitlesBrush, and each helper sets its size and
 * alignment before drawing.
 */
package com.garvizo.obdkey;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.text.DecimalFormat;
import java.util.Collections;

public class OBDKeySensorView {
	
	/**
	 * Paging state: sensors per page, current page and total count. The layout and the row
	 * geometry both read it.
	 */
	private ECUSensorViewPrefs mSensorPrefs = new ECUSensorViewPrefs();
	
	/**
	 * A value of -1 means no row is highlighted, and SelectRow draws nothing while it is negative.
	 */
	private int mSelectedRow = -1;
	private Paint ValueBrush = new Paint();
    private Paint backdropBrush = new Paint();          // Used for the sensor plot and title backdrop
    private Paint TitlesBrush = new Paint();
    private Paint selectedRowPen = new Paint();
    private Paint unselectedRowPen = new Paint();
    private Paint outlinePen = new Paint();
    private Paint greenBrush =  new Paint();
    private Paint GraphLineBrush =  new Paint();
    private Paint grayBrush =  new Paint();
    private Paint MinPosPen = new Paint();
    private Paint MaxPosPen = new Paint();
    /**
     * Background colour chosen by SetGraphicsColours and filled first on each draw.
     */
    private int colBk;
    /**
     * Canvas width and height, copied on every OnDrawRequested; row rectangles are derived from
     * them.
     */
    int m_ViewWidth;
    int m_ViewHeight;
    private OBDKeyPrefs mPrefs;
    /**
     * Canvas from the latest OnDrawRequested, used by every drawing helper.
     */
    private Canvas mGraphics;
    /**
     * Together with widthGraphStartOffs, this takes 71 pixels off the right of each plot to leave
     * room for the value text.
     */
    int widthCurrentValueNumber = 64;
    int widthGraphStartOffs = 7;
    int heightMinValOffset = 16;
    /**
     * Horizontal pixels per sample. It is a field, so it keeps its last value between plots, and
     * it is kept at 1 or more.
     */
    int widthData = 1;
    int widthCurrent = 5;
    /**
     * Compared with the DisplayMetrics density constants to pick or clamp text sizes.
     */
    int m_densityDpi = 0;
    
    public OBDKeySensorData mSensorData = null;

	/**
	 * The sensor data has to exist before UpdateSensorLayout runs, because the layout walks its
	 * reading list.
	 */
	public OBDKeySensorView(OBDKeyPrefs Prefs, long[] ActiveSensorIDs, long ExtraSupportedPids, int DensityDpi){
		super();
		mPrefs = Prefs;
		m_densityDpi = DensityDpi;
		mSensorData = new OBDKeySensorData(mPrefs, ActiveSensorIDs, ExtraSupportedPids);
		SetGraphicsColours(mPrefs.bNightMode);
        UpdateSensorLayout();
	}
	
	/**
	 * Gives each reading a page, a slot and an in-view flag, in list order. For example, with 3
	 * per page and 7 readings the pages are 0,0,0,1,1,1,2 and the slots are 0,1,2,0,1,2,0; only
	 * readings on CurrentPage get bIsInView true.
	 */
	private void UpdateSensorLayout(){
		mSensorPrefs.TotalSensorCount = (byte) mSensorData.m_SensorReadings.size();
		int nPageCount = 0;
		int nSensorCount = 0;
		for (ECUSensorReading Rdg : mSensorData.m_SensorReadings){
			Rdg.nOnPage = nPageCount;
			// The slot is taken before the count is incremented, so slots start at 0.
			Rdg.nPosOnPage = nSensorCount % mSensorPrefs.SensorsPerPage;
			++nSensorCount;
			if (mSensorPrefs.CurrentPage == nPageCount)
				Rdg.bIsInView = true;
			else
				Rdg.bIsInView = false;
			// Checked after the increment, so the page number advances once a page is full.
			if ((nSensorCount % mSensorPrefs.SensorsPerPage) == 0)
				++nPageCount;
		}
	}
	
	public OBDKeyPrefs.eUnits GetViewUnits(){
		return mPrefs.Units;
	}
	
	/**
	 * Cycles UK to SI to US and back to UK; any other value is left as it is. Either way, the raw
	 * readings held by mSensorData are cleared before the units are returned.
	 */
	public OBDKeyPrefs.eUnits NextViewUnits(){
		if(mPrefs.Units == OBDKeyPrefs.eUnits.UNITS_UK)
			mPrefs.Units = OBDKeyPrefs.eUnits.UNITS_SI;
		else if(mPrefs.Units == OBDKeyPrefs.eUnits.UNITS_SI)
			mPrefs.Units = OBDKeyPrefs.eUnits.UNITS_US;
		else if(mPrefs.Units == OBDKeyPrefs.eUnits.UNITS_US)
			mPrefs.Units = OBDKeyPrefs.eUnits.UNITS_UK;        
		mSensorData.ClearObdSensorRaw();
		return mPrefs.Units;
	}
	
	public boolean IsColourNightMode(){
		return mPrefs.bNightMode;
	}

    public boolean IsHUDModeOn()
    {
        return mPrefs.bHudModeOn;
    }
	
	/**
	 * The paints are shared objects, so they are changed in place, and the layout is rerun
	 * afterwards.
	 */
	public boolean ChangeColourScheme(boolean bNightMode){
		mPrefs.bNightMode = bNightMode;
		SetGraphicsColours(mPrefs.bNightMode);
		UpdateSensorLayout();
		return mPrefs.bNightMode;
	}
	
	/**
	 * Picks the PID to show after nCurPidVal, considering only readings that are in view and
	 * active. An empty list gives 0. A current value of 0 gives the first eligible reading, or -1.
	 * An unknown PID gives -1. Otherwise the result is the next eligible reading after the current
	 * one, wrapping to the first eligible one before it, then the current reading itself, else -1.
	 * For example, with PIDs 1,2,3 all eligible: 2 gives 3, and 3 wraps to 1.
	 */
	public int GetNextPidVal(int nCurPidVal){
		ECUSensorReading fallback = null;
		
		//No SensorData to loop round
		if(mSensorData.m_SensorReadings.size() == 0)
			return 0;
		
		//First request so return the first active reading in view
		if(nCurPidVal == 0){
			for(ECUSensorReading iterator: mSensorData.m_SensorReadings){
				if ((iterator.bIsInView) && (iterator.bIsActive)) {
					fallback = iterator;
					break;
				}
			}
			if(fallback != null)
				return fallback.nPidVal;
			else
				return -1;
		}
		
		//Find our current reading
		int i=0;
		// While searching, fallback records the first eligible reading that comes before the
		// current one.
		for(; i<mSensorData.m_SensorReadings.size(); i++){
			ECUSensorReading iterator = mSensorData.m_SensorReadings.get(i);
			if(iterator.nPidVal == nCurPidVal)
				break;
			//Fall back to the first reading in View
			if (fallback == null) {
				if ((iterator.bIsInView) && (iterator.bIsActive)) {
					// When the previous call returned -1, this hands back the first eligible
					// reading straight away.
					if (nCurPidVal == -1) //Except when checking for Next on last reading chosen
						return iterator.nPidVal;
					fallback = iterator;
				}
			}
		}
		
		// Current Pid is no longer in the SensorList
		if(i == mSensorData.m_SensorReadings.size()){
			return -1;
		}
		//Check if we found a valid next reading as we might 
		//want to fall back to the first one. i.e back to immediate loop mode
		for(int j=i+1; j<mSensorData.m_SensorReadings.size(); j++){
			ECUSensorReading iterator = mSensorData.m_SensorReadings.get(j);
			if ((iterator.bIsInView) && (iterator.bIsActive))
				return iterator.nPidVal;
		}
		if(fallback != null)
			return fallback.nPidVal;
		//Stay on the current reading if it is the only one available
		ECUSensorReading current = mSensorData.m_SensorReadings.get(i);
		if ((current.bIsInView) && (current.bIsActive))
			return nCurPidVal;
		else
			return -1;
	}
	
	/**
	 * Captures the canvas and its size for the helpers, then draws the background, the table and
	 * every in-view sensor, in that order.
	 */
	public void OnDrawRequested(Canvas graphics){
    	m_ViewWidth =     graphics.getWidth();
		m_ViewHeight =    graphics.getHeight();
        mGraphics = graphics;
        graphics.drawColor(  colBk);
        RedrawSensorTable();
        DrawAllSensorsInView();
	}
	
	/**
	 * Row height is (height-1) divided by the sensors on the page. For example, a height of 601
	 * with 3 sensors gives 200, so row 1 spans 200 to 400. The modulo wraps slot numbers beyond
	 * the page.
	 */
	private Rect GetRowRectangle(int nRow){
		int rowHeight = (m_ViewHeight-1) / mSensorPrefs.GetSensorsOnCurrentPage();
		int currentRow = nRow % mSensorPrefs.GetSensorsOnCurrentPage();
		Rect brushTo = new Rect(0, currentRow*rowHeight, m_ViewWidth-1, (currentRow+1)*rowHeight);
		return brushTo;
	}
	
	/**
	 * Outlines the selected row with the selected pen or the unselected pen. The row number is
	 * wrapped by GetRowRectangle.
	 */
	private void SelectRow(boolean bSelect){
		if (mSelectedRow >= 0) {
			Rect brushTo = GetRowRectangle(mSelectedRow);
			if (bSelect)
				mGraphics.drawRect(brushTo, selectedRowPen);
			else
				mGraphics.drawRect(brushTo, unselectedRowPen);
		}
	}
	
	/**
	 * Moves up and wraps from 0 or -1 to 5. The range 0 to 5 is fixed and does not depend on how
	 * many sensors are on the page.
	 */
	public void UpSensorPosition() {
		if (mSelectedRow > 0)
			mSelectedRow -= 1;
		else
			mSelectedRow = 5;
		RedrawSensorTable();
	}
	
	/**
	 * Moves down and wraps from 5 to 0; from -1 it goes to 0.
	 */
	public void DownSensorPosition() {
		if (mSelectedRow < 5)
			mSelectedRow += 1;
		else
			mSelectedRow = 0;
		RedrawSensorTable();
	}
	
	/**
	 * Fills the whole view light grey with a new Paint, then outlines the selected row on top.
	 */
	private void RedrawSensorTable()
	{
		Rect TableRect = new Rect(0, 0, m_ViewWidth, m_ViewHeight);
		Paint GreyBrush = new Paint();
		GreyBrush.setStyle(Paint.Style.FILL);
		GreyBrush.setColor(Color.LTGRAY);	// Fill the table area with GREY 
		mGraphics.drawRect(TableRect,GreyBrush);
		SelectRow(true);
	}

	/**
	 * Stroke widths and the red max pen are the same in both schemes. In day mode the unselected
	 * pen matches the background colour; in night mode both row pens are the same orange.
	 */
	private void SetGraphicsColours(boolean bNightMode)
	{
		MaxPosPen.setStyle(Paint.Style.STROKE);
		MaxPosPen.setColor(Color.rgb(255, 0, 0));
		MinPosPen.setStrokeWidth(2);
		MaxPosPen.setStrokeWidth(2);
		TitlesBrush.setAntiAlias(true); // Nice font rendering		
		if(bNightMode == false){
			colBk = Color.rgb(91, 135, 180);
	        
	        outlinePen.setStyle(Paint.Style.STROKE);
	        outlinePen.setColor(Color.WHITE);
	        
	        selectedRowPen.setStyle(Paint.Style.STROKE);
	        selectedRowPen.setColor(Color.BLUE);
	        
	        unselectedRowPen.setStyle(Paint.Style.STROKE);
	        unselectedRowPen.setColor(Color.rgb(91, 135, 180));
			
	        backdropBrush.setStyle(Paint.Style.FILL);
	        backdropBrush.setColor(Color.rgb(91, 135, 180));
	        
	        ValueBrush.setStyle (Paint.Style.FILL);
	        ValueBrush.setColor(Color.WHITE);
	        
	        TitlesBrush.setColor(Color.WHITE);
	        
	        greenBrush.setStyle(Paint.Style.FILL);
	        greenBrush.setColor(Color.rgb(255, 164, 0));
	        
	        GraphLineBrush.setStyle(Paint.Style.FILL);
	        GraphLineBrush.setColor(Color.rgb(255, 164, 0));
	        
	        grayBrush.setStyle(Paint.Style.FILL);
	        grayBrush.setColor(Color.rgb(192, 192, 192));         
	       

	        MinPosPen.setStyle(Paint.Style.STROKE);
	        MinPosPen.setColor(Color.BLACK);
		}else{
			//Gun metal gray
			colBk = Color.rgb(20, 20, 20);
	        
	        outlinePen.setStyle(Paint.Style.STROKE);
	        outlinePen.setColor(Color.rgb(255, 255, 255)); 
	        
	        selectedRowPen.setStyle(Paint.Style.STROKE);
	        selectedRowPen.setColor(Color.rgb(255, 164, 0)); 
	        
	        unselectedRowPen.setStyle(Paint.Style.STROKE);
	        unselectedRowPen.setColor(Color.rgb(255, 164, 0)); 	        
			
	        backdropBrush.setStyle(Paint.Style.FILL);
	        backdropBrush.setColor(Color.rgb(24, 24, 24));
	        
	        ValueBrush.setColor(Color.rgb(255, 255, 255)); 
	        
	        TitlesBrush.setColor(Color.WHITE);
	        
	        greenBrush.setStyle(Paint.Style.FILL);
	        greenBrush.setColor(Color.rgb(255, 255, 255)); 
	        
	        GraphLineBrush.setStyle(Paint.Style.FILL);
	        GraphLineBrush.setColor(Color.rgb(255, 164, 0));
	        
	        grayBrush.setStyle(Paint.Style.FILL);
	        grayBrush.setColor(Color.rgb(192, 192, 192));  
	        
	        MinPosPen.setStyle(Paint.Style.STROKE); 
	        MinPosPen.setColor(Color.rgb(0, 255, 0));  
	        
		}
		
	}
	
	/**
	 * The pattern always gives two decimals and drops a zero integer part. For example, 0.5 gives
	 * ".50" and 1234.567 gives "1234.57".
	 */
	private String GetTwoDecimalPlaces(double dblToFormat){
		DecimalFormat df = new DecimalFormat("##.00");
		return df.format(dblToFormat);
	}
	
	/**
	 * Display type 66 is shown as thousandths with two decimals, so 12500 gives "12.50". Every
	 * other type is shown as the plain integer.
	 */
	String ProcessMinMaxVal(byte nDispType, int nVal){
		String strDisp = Integer.toString(nVal);
		if(nDispType == 66){
			double dVal  = nVal;
			strDisp = GetTwoDecimalPlaces(dVal/1000);
		}
		return strDisp;

	}

	/**
	 * A right swipe moves to the previous page. The relayout moves the bIsInView flags to the new
	 * page.
	 */
	public void ProcessSwipeRight() {
		mSensorPrefs.DecPage();
		UpdateSensorLayout();
	}
	
	/**
	 * A left swipe moves to the next page, then the layout is run again.
	 */
	public void ProcessSwipeLeft() {
		mSensorPrefs.IncPage();
		UpdateSensorLayout();
	}
	
	/**
	 * Compares the page 0 count before the call with the value IncSensorsPerPage returns. If they
	 * are equal it returns false and skips the relayout; otherwise it relays out and returns true.
	 */
	public boolean ProcessSwipeUp() {
		boolean bPageCountChanged = true;
		byte nPageCount = mSensorPrefs.GetSensorsOnPage(0);
		if (nPageCount == mSensorPrefs.IncSensorsPerPage())
			bPageCountChanged = false;
		else
			UpdateSensorLayout();

		return bPageCountChanged;
	}
	
	/**
	 * Always relays out, whether or not the count changed.
	 */
	public void ProcessSwipeDown() {
		mSensorPrefs.DecSensorsPerPage();
		UpdateSensorLayout();
	}
	
	public byte GetSensorsPerPage() {
		return mSensorPrefs.GetSensorsOnPage(0);
	}

	/**
	 * Each in-view reading is drawn through UpdateSensorGraph. Exceptions are swallowed there, so
	 * one failing reading does not stop the others.
	 */
	private void DrawAllSensorsInView() {
		for (ECUSensorReading Rdg : mSensorData.m_SensorReadings) {
			if (!Rdg.bIsInView)
				continue;
			UpdateSensorGraph(Rdg);
		}
	}
	
	/**
	 * Starts at the rect height and shrinks the text size by 3 until the text width fits and its
	 * height plus the descent fits. Returns that height and leaves TitlesBrush at the fitted size.
	 */
	private int  GetMaxTextSize(Rect rc, String strText){
		int nTitleHeight = rc.height();
		TitlesBrush.setTextSize(nTitleHeight);
		Rect BoundsTitle = new Rect();
		TitlesBrush.getTextBounds(strText, 0, strText.length(), BoundsTitle);
		float descent = TitlesBrush.getFontMetrics().descent;
		while((BoundsTitle.width() > rc.width()) || ((BoundsTitle.height() + (int)(descent)) > rc.height())){
			nTitleHeight -= 3;
			TitlesBrush.setTextSize(nTitleHeight);
			descent = TitlesBrush.getFontMetrics().descent;
			TitlesBrush.getTextBounds(strText, 0, strText.length(), BoundsTitle);
		}
		int nMaxHeight = BoundsTitle.height() + (int)(descent);
		return nMaxHeight;
	}
	
	/**
	 * Optionally clears the area with the same inset fill and outline as a plot, then centres the
	 * text. For example, a rect at top 0 that is 300 high, with text 100 high, puts the baseline
	 * at 200.
	 */
	private int DrawSensorLargeValue(Rect rc, String strText, boolean bClear){
		
		Rect rcFill = new Rect(rc.left+1, rc.top+1, rc.right-2, rc.bottom-4);
		if (true == bClear) {
			mGraphics.drawRect(rcFill,backdropBrush); 
			mGraphics.drawRect(rcFill, outlinePen);	
		}
		TitlesBrush.setTextAlign(Paint.Align.CENTER);
		int nActualTextHeight = GetMaxTextSize(rc, strText);
		mGraphics.drawText(strText,rc.left+2+(rc.width()/2),rc.top+((rc.height()+nActualTextHeight)/2), TitlesBrush);	
		return nActualTextHeight;
	}
	
	private void DrawSensorTitle(Rect rc, String strText){

		Rect BoundsStd = new Rect(0,0,0,0);
		TitlesBrush.setTextAlign(Paint.Align.LEFT);
		int nTitleHeight = rc.height();
    	// Starting sizes by density: XXHIGH 48 to 64, HIGH 32 to 40, MEDIUM 20 to 32, lower 16 to
    	// 20.
    	if (m_densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
    		if (nTitleHeight > 64)
    			nTitleHeight = 64;
    		else if (nTitleHeight < 48)
    			nTitleHeight = 48;
    	} else if (m_densityDpi >= DisplayMetrics.DENSITY_HIGH) {
    		// In this band a height above 40 becomes 32, not 40.
    		if (nTitleHeight > 40)
    			nTitleHeight = 32;
    		else if (nTitleHeight < 32)
    			nTitleHeight = 32;	    		
    	} else if (m_densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
    		if (nTitleHeight > 32)
    			nTitleHeight = 32;
    		else if (nTitleHeight < 20)
    			nTitleHeight = 20;		
    	} else {
    		if (nTitleHeight > 20)
    			nTitleHeight = 20;
    		else if (nTitleHeight < 16)
    			nTitleHeight = 16;		
    	}
    	TitlesBrush.setTextSize(nTitleHeight);
		Rect BoundsTitle = new Rect(0,0,0,0);
		
		int nTitleLen = strText.length();

		//Leave a 5% boundary at each side of the region so find the ideal text size
		int nTitleMinWidth = (rc.width() * 90/100);
		int nTitleIdealWidth = (rc.width() * 40/100);
		
		TitlesBrush.getTextBounds(strText, 0, nTitleLen, BoundsTitle);        
        // Shrinks by 2 down to 16 while the text is wider than 90% of the rect, or grows by 2 up
        // to 64 while it is narrower than 40%. For example, with a rect 500 wide the text ends
        // between 200 and 450 pixels unless a limit stops it.
        if(nTitleMinWidth < BoundsTitle.width()){
        	while((nTitleMinWidth < BoundsTitle.width()) && (nTitleHeight > 16) ){
        		nTitleHeight -= 2;
        		TitlesBrush.setTextSize(nTitleHeight);
        		TitlesBrush.getTextBounds(strText, 0, nTitleLen, BoundsTitle);        
        	}
        }else if(nTitleIdealWidth > BoundsTitle.width()){
        	while((nTitleIdealWidth > BoundsTitle.width()) && (nTitleHeight < 64) ){
        		nTitleHeight += 2;
        		TitlesBrush.setTextSize(nTitleHeight);
        		TitlesBrush.getTextBounds(strText, 0, nTitleLen, BoundsTitle);        
        	}
        }            
        
          
        //Measure a reference string to decide whether to centre the text vertically or place it near the top
        TitlesBrush.getTextBounds("Std", 0, 3, BoundsStd); 
        // For example, with a rect 100 high and "Std" 25 high, 25 is more than 20, so the baseline
        // is centred at top+62.
        if((BoundsStd.height()) > (rc.height()/5))
        	mGraphics.drawText(strText,rc.left+2,rc.top+((rc.height()+BoundsStd.height())/2), TitlesBrush);  
        else
        	mGraphics.drawText(strText,rc.left+2,rc.top+(BoundsStd.height()+4), TitlesBrush);   
		
	}
	
	/**
	 * Draws right-aligned text 8 pixels in from the right edge, sized from the rect height minus 8
	 * and clamped by density; MEDIUM here allows 24 to 36. Returns the x of the text's left edge.
	 */
	private int SensorAltTitle(String strTitle, Rect rc){
		int nValueRight = rc.right;
		TitlesBrush.setTextAlign(Paint.Align.RIGHT);
		int nSensorTitleTextSize = rc.height()-8; // Gives a nice pad	
    	if (m_densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
    		if (nSensorTitleTextSize > 64)
    			nSensorTitleTextSize = 64;
    		else if (nSensorTitleTextSize < 48)
    			nSensorTitleTextSize = 48;
    	} else if (m_densityDpi >= DisplayMetrics.DENSITY_HIGH) {
    		if (nSensorTitleTextSize > 40)
    			nSensorTitleTextSize = 32;
    		else if (nSensorTitleTextSize < 32)
    			nSensorTitleTextSize = 32;		
    	} else if (m_densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
    		if (nSensorTitleTextSize > 36)
    			nSensorTitleTextSize = 36;
    		else if (nSensorTitleTextSize < 24)
    			nSensorTitleTextSize = 24;		
    	} else {
    		if (nSensorTitleTextSize > 20)
    			nSensorTitleTextSize = 20;
    		else if (nSensorTitleTextSize < 16)
    			nSensorTitleTextSize = 16;		
    	}	
		TitlesBrush.setTextSize(nSensorTitleTextSize);
		Rect BoundsPaused = new Rect();
		TitlesBrush.getTextBounds(strTitle, 0, strTitle.length(), BoundsPaused);
		mGraphics.drawText(strTitle,rc.right-8,rc.top+(rc.height()+BoundsPaused.height())/2, TitlesBrush);	
		return (rc.right-8-BoundsPaused.width());	
	}
	
	private int ShowPaused(Rect rc){
		return (SensorAltTitle("Paused", rc));
	}
	
	private int ShowNoReadingsYet(Rect rc){
		return (SensorAltTitle("Wait", rc));
	}
	
	/**
	 * Sizes the text from the row height minus 8, clamped by density; the lowest band is 12 to 16.
	 * It draws right-aligned and returns the measured text height, which DrawSensorPlot uses to
	 * decide whether the min and max labels fit.
	 */
	private int DrawSensorCurrentValue(Rect rc, String strValToDisp){
		int nCurrentValueNumberTextSize = 0;
		int nTextAreaHeight = 0;

		nTextAreaHeight = rc.height() - 8;

		TitlesBrush.setTextAlign(Paint.Align.RIGHT);
    	if (m_densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
    		if (nTextAreaHeight > 64)
    			nCurrentValueNumberTextSize = 64;
    		else if (nTextAreaHeight < 48)
    			nCurrentValueNumberTextSize = 48;
    		else 
    			nCurrentValueNumberTextSize = nTextAreaHeight;
    	} else if (m_densityDpi >= DisplayMetrics.DENSITY_HIGH) {
    		if (nTextAreaHeight > 40)
    			nCurrentValueNumberTextSize = 32;
    		else if (nTextAreaHeight < 32)
    			nCurrentValueNumberTextSize = 32;
    		else 
    			nCurrentValueNumberTextSize = nTextAreaHeight;	
    	} else if (m_densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
    		if (nTextAreaHeight > 36)
    			nCurrentValueNumberTextSize = 36;
    		else if (nTextAreaHeight < 24)
    			nCurrentValueNumberTextSize = 24;
    		else 
    			nCurrentValueNumberTextSize = nTextAreaHeight;		
    	} else {
    		if (nTextAreaHeight > 16)
    			nCurrentValueNumberTextSize = 16;
    		else if (nTextAreaHeight < 12)
    			nCurrentValueNumberTextSize = 12;
    		else 
    			nCurrentValueNumberTextSize = nTextAreaHeight;	
    	}
    	
		TitlesBrush.setTextSize(nCurrentValueNumberTextSize);
		Rect BoundsCurVal = new Rect();
		TitlesBrush.getTextBounds(strValToDisp, 0, strValToDisp.length(), BoundsCurVal);
		mGraphics.drawText(strValToDisp,rc.right-8,rc.top+(rc.height()+BoundsCurVal.height())/2, TitlesBrush);	
		
		return BoundsCurVal.height();
	}
	
	/**
	 * Must run before GetSensorMinMaxLabelHeight and DrawSensorMinMaxLabels, which both rely on
	 * the size and right alignment set here on TitlesBrush.
	 */
	void SetSensorMinMaxLabelProperties()
	{				
		int nCurrentValueNumberTextSize = 0;
    	if (m_densityDpi >= DisplayMetrics.DENSITY_XXHIGH)
    		nCurrentValueNumberTextSize = 44;
    	else if (m_densityDpi >= DisplayMetrics.DENSITY_HIGH)
    		nCurrentValueNumberTextSize = 32;
    	else if (m_densityDpi >= DisplayMetrics.DENSITY_MEDIUM)
    		nCurrentValueNumberTextSize = 24;
    	else
    		nCurrentValueNumberTextSize = 12;
    	
		TitlesBrush.setTextSize(nCurrentValueNumberTextSize);
		TitlesBrush.setTextAlign(Paint.Align.RIGHT);
	}
	
	/**
	 * The height of "0" at the brush's current size stands in for the label height.
	 */
	int GetSensorMinMaxLabelHeight()
	{		
		Rect BoundsState = new Rect();
		TitlesBrush.getTextBounds("0", 0, 1, BoundsState);
		return BoundsState.height();
	}
	
	// Min and Maximum State Text
	void DrawSensorMinMaxLabels(Rect rc, ECUSensorReading SensorReading, int minValPos, int maxValPos)
	{			
		// The max text goes near the top right and the min text near the bottom right.
		int MinMaxLabelHeight = GetSensorMinMaxLabelHeight();
						
		mGraphics.drawText(SensorReading.strMax, rc.right - 2, rc.top + 4 + MinMaxLabelHeight, TitlesBrush);
		mGraphics.drawText(SensorReading.strMin, rc.right - 2, rc.bottom - 7, TitlesBrush);
				
		// For example, a rect 90 high gives an area of 30. The min marker is 34 tall because 87 >
		// 38, and the max marker is 26 tall because 22 > 3.
		int MinMaxAreaHeight = rc.height() / 3;
		
		int MinLineHeight = MinMaxAreaHeight;
		if (rc.height() - 3 > MinMaxAreaHeight + 8)		
			MinLineHeight = MinMaxAreaHeight + 4;
				
		int MaxLineHeight = MinMaxAreaHeight;
		if (MinMaxAreaHeight - 8 > 3)
			MaxLineHeight = MinMaxAreaHeight - 4;
				
		mGraphics.drawLine(minValPos, rc.bottom - MinLineHeight, minValPos, rc.bottom - 3, MinPosPen);
		mGraphics.drawLine(maxValPos, rc.top + 3, maxValPos, rc.top + MaxLineHeight, MaxPosPen);
	}
	
	/**
	 * The flag is stored directly in bIsActive, so passing false makes the row show "Paused".
	 */
	public void SetSensorFromRowAsPaused(int nRow, boolean bPauseState) {
		ECUSensorReading rdgFound = GetSensorFromRow(nRow);
		rdgFound.bIsActive = bPauseState;
	}
	
	/**
	 * Moves the row's reading to the front of the list and keeps the others in order. For example,
	 * [A,B,C,D] with C at 2: swap(2,0) gives [C,B,A,D], then swap(2,1) gives [C,A,B,D].
	 */
	public void SetSensorFromRowAsFirst(int nRow) {
		ECUSensorReading rdgFound = GetSensorFromRow(nRow);
		int nRdgFoundOffs = mSensorData.m_SensorReadings.indexOf(rdgFound);
		if (nRdgFoundOffs == 0) //Already the first item on first page
			return;
		// Roll up the array to our item to 0 index so swap the item with every preceding item including [0]
		for(int j=0;j<nRdgFoundOffs;j++){
			Collections.swap(mSensorData.m_SensorReadings, nRdgFoundOffs, j);
		}
		// Move back to first page and update the layout
		mSensorPrefs.CurrentPage = 0;
		UpdateSensorLayout();
	}
	/**
	 * Returns the first in-view reading in the given slot, or null if none.
	 */
	public ECUSensorReading GetSensorFromRow(int nRow) {
			
		for (ECUSensorReading iterator : mSensorData.m_SensorReadings) {
			if (!iterator.bIsInView)
				continue;
			if (iterator.nPosOnPage == nRow)
				return iterator;
		}
		return null;
		
	}
	/**
	 * Rect.contains excludes the right and bottom edges, so a point on the line between two rows
	 * counts as the lower row. Returns -1 when the point is in no row.
	 */
	public int IsClickOnSensor(int nXPos, int nYPos) {
		int nNumOfRows = mSensorPrefs.GetSensorsOnCurrentPage();
		for (int i = 0; i < nNumOfRows; ++i) {
			Rect rowRect = GetRowRectangle(i);
			if(true == rowRect.contains(nXPos, nYPos))
				 return (i);
		}
		return -1;	
	}

	/**
	 * Draws one reading's row: a background, the graph or a flat line, the title with units, and
	 * the value or status text.
	 */
	private void DrawSensorPlot(ECUSensorReading SensorReading){
		
		Rect rc = GetRowRectangle(SensorReading.nPosOnPage);		
		Rect rcTitle = null;	
		boolean bDrawLargeValueOnSplitField = false;
    	//Single sensor on the page with a large value graph so draw the sensor on a split field
		if(bDrawLargeValueOnSplitField = ((SensorReading.nGraphType == 1) && (mSensorPrefs.GetSensorsOnCurrentPage() == 1))){
			int nTopSplitLine = (m_ViewHeight-1)/2;
			rcTitle = new Rect(0, rc.top, rc.right, nTopSplitLine);
			rc = new Rect(0, nTopSplitLine, m_ViewWidth-1, nTopSplitLine*2);
		}
		
		int nPlotWidth = 0;
		// Number of samples to plot. For example, head 5 and tail 2 gives 3. Head and tail both 0
		// means none yet, and any other case counts as the full buffer.
		if(SensorReading.dataHead > SensorReading.dataTail)
			nPlotWidth = (SensorReading.dataHead - SensorReading.dataTail);
		else if((SensorReading.dataHead == 0) && (SensorReading.dataTail == 0))
			nPlotWidth = 0; // No Reading yet
		else
			nPlotWidth = (SensorReading.data.length); // Loop has wrapped circular buffer

		String strDescr = SensorReading.eSensorDescr.name + " ";
		OBDKeyPrefs.eUnits eViewUnits = mPrefs.Units;
		
		// PID 13 uses the US units when UK units are selected
		if((SensorReading.nPidVal == 13) && (eViewUnits == OBDKeyPrefs.eUnits.UNITS_UK))
			eViewUnits = OBDKeyPrefs.eUnits.UNITS_US;
		
		
		// SI and UK take the metric suffix and US the imperial one. A missing suffix leaves the
		// name followed by a space.
		switch(eViewUnits){
		case UNITS_SI:
		case UNITS_UK:
			if (SensorReading.eSensorDescr.metric != null)
				strDescr += SensorReading.eSensorDescr.metric;
			break;
		case UNITS_US:
			if (SensorReading.eSensorDescr.imperial != null)
				strDescr += SensorReading.eSensorDescr.imperial;
			break;
		default:
			break;
		}
		
		//Shrink it a bit to give a line highlight
		Rect linePlot = new Rect(rc.left+1, rc.top+1, rc.right-2, rc.bottom-4);
		mGraphics.drawRect(linePlot,backdropBrush); 
		mGraphics.drawRect(linePlot, outlinePen);
		
		// Allow space at right for current value number
		linePlot.right -= widthCurrentValueNumber + widthGraphStartOffs;

		// For example, a plot 400 wide with 100 samples gives 4 pixels per sample.
		if(nPlotWidth != 0)
			widthData = linePlot.width() / nPlotWidth;
		if(widthData == 0)
			widthData = 1;
		// The line width is a tenth of the height, clamped to 1 to 4. HUD mode multiplies it by 4
		// only after the padding above has been applied.
		int nGridWidth = linePlot.height()/10;
		
		// Set for a minimum width of 1 pixel and a maximum of 4 pixels
		if(nGridWidth == 0)
			nGridWidth = 1;
		else if(nGridWidth >4)
			nGridWidth = 4;
		
		// Pad the plot by half the line width
		linePlot.top += nGridWidth /2;
		linePlot.bottom -= nGridWidth /2;

		if (mPrefs.bHudModeOn)
			nGridWidth *= 4;
		GraphLineBrush.setStrokeWidth(nGridWidth);

		int nMinXPos = -1;
		int nMaxXPos = -1;
		
		// The graph is drawn only when there are samples and max differs from min, which also
		// keeps GetScale from returning zero for the division below.
		if((nPlotWidth != 0) && (SensorReading.nReadingAtMax != SensorReading.nReadingAtMin)){
			
			int nGridHeightValue = GetScale(SensorReading.nReadingAtMax, SensorReading.nReadingAtMin);
			
			widthData = linePlot.width() / nPlotWidth;
			if(widthData == 0)
				widthData = 1;
			
			int currentPoint = linePlot.right;

			GraphLineBrush.setStyle (Paint.Style.STROKE);
			GraphLineBrush.setAntiAlias(true);		

		    Path mPath = new Path();
		    mPath.moveTo(currentPoint, linePlot.bottom);
		    
		    int nYTranspose = 0;
		    
		    // Start from the most recent reading in the circular buffer
		    int j = SensorReading.dataHead;
		    if (j == 0)
		    	j = SensorReading.data.length;
 		
		    j--;


            // Min and max markers are drawn only for PIDs that UseMinMax allows and only in rows
            // at least 36 pixels tall.
            boolean bDrawMinMax = (UseMinMax(SensorReading.nPidVal) && (rc.height() >= 36));
		    
		    // The y position scales the value between min and max. For example, with min 0, max
		    // 200 and a height of 100, a value of 50 gives bottom-25; the exact min and max values
		    // snap to bottom and top.
		    if(SensorReading.data[j] == SensorReading.nReadingAtMin){
		    	nYTranspose = linePlot.bottom;
		    } else if(SensorReading.data[j] == SensorReading.nReadingAtMax){
		    	nYTranspose = linePlot.top;
            }else{
                nYTranspose = (SensorReading.data[j] - SensorReading.nReadingAtMin);
                nYTranspose *= linePlot.height();
                nYTranspose /= nGridHeightValue;
                nYTranspose = linePlot.bottom - nYTranspose;
            }

            mPath.moveTo(currentPoint, nYTranspose);

            currentPoint -= widthData;

		    if (j == 0)
		    	j = SensorReading.data.length;
		    j--;
		    
		    // Walks the remaining samples from newest to oldest, moving left by widthData each
		    // step and wrapping the index. Marker positions are overwritten as it goes, so they
		    // end at the oldest matching sample, and the newest sample is never used for a marker.
		    for(int i=1;i<nPlotWidth;i++){
		        

		        if(SensorReading.data[j] == SensorReading.nReadingAtMin){
			    	nYTranspose = linePlot.bottom;
			    	if(bDrawMinMax)
			    		nMinXPos = currentPoint + (widthData/2);
			    	
		        } else if(SensorReading.data[j] == SensorReading.nReadingAtMax){
			    	nYTranspose = linePlot.top;
			    	if(bDrawMinMax)
			    		nMaxXPos = currentPoint + (widthData/2);
			    } else {	        	
		        	nYTranspose = (SensorReading.data[j] - SensorReading.nReadingAtMin);
		        	nYTranspose *= linePlot.height();
		        	nYTranspose /= nGridHeightValue;
		        	nYTranspose = linePlot.bottom - nYTranspose;
			    }

		        mPath.lineTo(currentPoint, nYTranspose);
		        currentPoint -= widthData;
			    if (j == 0)
			    	j = SensorReading.data.length;
			    j--;
		    }
		    
		    // Extends the last y level to the left edge of the plot.
		    mPath.lineTo(linePlot.left, nYTranspose);

		    mPath.moveTo(linePlot.left, linePlot.bottom);

		    mGraphics.drawPath(mPath, GraphLineBrush);      
		    if (bDrawLargeValueOnSplitField)
		    	DrawSensorTitle(rcTitle, strDescr);
		    else
		    	DrawSensorTitle(linePlot, strDescr);
		    
		    // "Paused" replaces the value text. For graph type 0 the value height is kept so it
		    // can be used when checking whether the labels fit.
		    if(!SensorReading.bIsActive){
		    	ShowPaused(rc);
		    }else{	    	
		    	int nCurValHeight = 0;
			    //Draw the current value number on right for the text graph type
			    if(SensorReading.nGraphType == 0) //Text value
			    	nCurValHeight = DrawSensorCurrentValue(rc, SensorReading.strVal);
			    else{//Get area outside the plot area for the string
			    	Rect rcStats = new Rect(rc.right - (rc.width()/3), rc.top, rc.right, rc.bottom);
			    }
			    //Draw the Min and Max State Text?
			    if(bDrawMinMax)
			    {
			    	SetSensorMinMaxLabelProperties();
			    	//Only display min max vals if they are going to fit
			    	if(((GetSensorMinMaxLabelHeight() * 2) + nCurValHeight) < linePlot.height())
			    		DrawSensorMinMaxLabels(rc, SensorReading, nMinXPos, nMaxXPos);
			    }
		    }
		    
		    DrawSensorStats(rc, SensorReading);
		}else{
			// With no samples, or when max equals min, a flat line is drawn at mid-height. Then
			// the status is "Paused", "Wait", or the value text for graph type 0.
			int nGridHeightValue = linePlot.height()/2;
			nGridHeightValue += linePlot.top;
			mGraphics.drawLine(linePlot.left, nGridHeightValue, linePlot.right, nGridHeightValue, GraphLineBrush);
			if (!bDrawLargeValueOnSplitField)
				DrawSensorTitle(linePlot, strDescr);		   
		    if(!SensorReading.bIsActive){
		    	ShowPaused(rc);
		    }else{
		    	if(nPlotWidth == 0)
		    		ShowNoReadingsYet(rc);
		    	else if(SensorReading.nGraphType == 0)
		    		DrawSensorCurrentValue(rc, SensorReading.strVal);
		    }
		}

		// In split mode the top half is cleared, the large value is centred in it, and the title
		// is drawn over it.
		if (bDrawLargeValueOnSplitField) {
			DrawSensorLargeValue(rcTitle, SensorReading.strVal, true);
			DrawSensorTitle(rcTitle, strDescr);
		}

	}
	
	private void UpdateSensorGraph(ECUSensorReading rdgItem){
		try{
			DrawSensorPlot(rdgItem);
		}catch(Exception e){;}
	}
	
	public void ClearObdSensorData(){
		mSensorData.ClearObdSensorRaw();
	}
	
	/**
	 * Passes a burst of raw values and its count on to the sensor data object.
	 */
	public void UpdateObdSensorData(int[] nObdValues, int nNumBurstVals){
		mSensorData.UpdateObdSensorRaw(nObdValues, nNumBurstVals);
	}

	/**
	 * The caller only calls this when max differs from min, so the result is never zero.
	 */
	private int GetScale(int nReadingAtMax, int nReadingAtMin)
	{
		return nReadingAtMax - nReadingAtMin;
	}

	/**
	 * Returns false for the eight listed PIDs and true for any other, which turns the min and max
	 * markers off for those PIDs.
	 */
	private boolean UseMinMax(int nPidVal)
	{
		boolean bUse = true;
		
		switch(nPidVal)
		{
			case 3: //Fuel System Status
			case 18:
			case 31:
			case 33:
			case 48:
			case 49:
			case 77:
			case 78:
				bUse = false;
				break;
		}
		
		return(bUse);
	}
	
	void DrawSensorStats(Rect rc, ECUSensorReading SensorReading)
	{
	}

}
