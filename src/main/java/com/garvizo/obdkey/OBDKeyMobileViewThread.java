package com.garvizo.obdkey;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

/**
 * Render thread that draws the welcome screen or the sensor view onto the surface.
 */
public class OBDKeyMobileViewThread extends Thread {
    /**
     * These are static and shared by every instance. Each constructor reloads them, so a recreated
     * thread replaces the previous thread's bitmaps and paint.
     */
    static Paint mWelcomeTextPaint;
    
    static Bitmap connect_btn;
    static Bitmap obdkey_logo_banner;

    static String strWelcome1=" ";
    
    private Context mContext=null;
    

    //
    // How we access the screen surface
    //
    private SurfaceHolder mSurfaceHolder;

    //    
    // Arbitrary state for the render thread
    //
    private volatile boolean _run = false;

    //
    // Width and height of the view
    //
    private int m_ViewWidth = 320;
    private int m_ViewHeight = 240;

    static int   nLastViewWidth; // last view width we rendered with.

    //    
    // The view we render
    //
    private OBDKeySensorView    mSensorView = null;;
    private OBDKeyPrefs.eAppMode  appState = OBDKeyPrefs.eAppMode.AppIdle; // state of the state-machine responsible for showing the background visuals and essencially controlling the main menu

    //
    // pointer to main prefs it been set by our owner.
    //
    OBDKeyPrefs m_local_Prefs = null;

    int   nConnectXPosn=0; // position of the connect button so we can detect user pressing it.
    int   nConnectYPosn=0; // position of the connect line so we can detect user pressing it.


    /**
     *  Constructor.  
     * @param surfaceHolder The holder for the surface this viewed will draw into
     * @param context The context for this view (local view)
     */
    public OBDKeyMobileViewThread(SurfaceHolder surfaceHolder, Context context) {
        // get handles to some important objects
        mSurfaceHolder = surfaceHolder;
        mContext = context;

        Resources res = context.getResources();

        // Globals
        obdkey_logo_banner = BitmapFactory.decodeResource(res, R.drawable.obdkeylogo);
        connect_btn = BitmapFactory.decodeResource(res, R.drawable.obdkey_connect);

        mWelcomeTextPaint = new Paint();
        mWelcomeTextPaint.setAntiAlias(true);        
        mWelcomeTextPaint.setTextSize(32);
        mWelcomeTextPaint.setColor(Color.BLUE);
        strWelcome1 = res.getString(R.string.title_about_info1);        
    }


    /**
     * Used to signal the thread whether it should be running or not.
     * Passing true allows the thread to run; passing false will shut it
     * down if it's already running. Calling start() after this was most
     * recently called with false will result in an immediate shutdown.
     *
     * @param b true to run, false to shut down
     */
    public void setRunning(boolean b) {
        _run = b;
    }

    /**
     * Thread code that is executed, or at least called by the java run method
     */
    @Override
    public void run() {
        // Loops once per frame until setRunning(false). lockCanvas returns null while the surface
        // is not ready, so that pass draws nothing and the loop tries again.
        while (_run) {

            Canvas c = null;
            try {
                c = mSurfaceHolder.lockCanvas(null);

                //
                // Draw the whole view to the locked canvas
                //
                synchronized (mSurfaceHolder) {
                    // Holding the holder's monitor while drawing keeps the UI-thread calls below
                    // (swipes, mode and data changes) from changing state in the middle of a
                    // frame.
                    if (c!=null)
                        DoDraw(c);
                }

            } catch (Exception e) {
                // do nothing, the surface may be shutting down
            } finally {
                // do this in a finally so that if an exception is thrown
                // during the above, we don't leave the Surface in an
                // inconsistent state
                if (c != null) {
                    mSurfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }
    }

    public void setSurfaceSize(int width, int height) {
        m_ViewWidth = width;
        m_ViewHeight = height;
    }

    // draws once.
    private void DoDraw(Canvas canvas) {
        //
        // In HUD mode the whole screen is mirrored horizontally around the centre of the view.
        //
        if (m_local_Prefs != null ) {
            if (m_local_Prefs.bHudModeOn == true) {
                // Mirrors x around the view centre. With a width of 320 the pivot is 160, so x=0
                // is drawn at 320 and x=300 at 20.
                canvas.scale(-1,1,m_ViewWidth*0.5f,m_ViewHeight*0.5f);
            }
        }
        switch(appState) {
            default: break;
            case AppIdle:
                // No break on purpose: the first frame switches to AppWelcome and draws the
                // welcome screen in the same pass.
                appState = OBDKeyPrefs.eAppMode.AppWelcome; // Drop through to show welcome       
            case AppWelcome:
                ShowWelcome(canvas);
                break;
            case AppConnecting:
                UpdateConnectionState(canvas);
                break;
            case AppSensors:
                UpdateSensorsView(canvas);
                break;
        }
        return;
    }

    //
    // DoHandleSwipeRight() - Just passes the events to the sub-view classes for processing. 
    //
    public boolean DoHandleSwipeRight() {
        if (mSurfaceHolder==null)
            return false;

        synchronized (mSurfaceHolder) {
            // In AppSensors this needs InitSensorView to have run. Outside AppSensors the swipe is
            // ignored, but true is still returned.
            switch(appState) {
                case AppSensors:
                    mSensorView.ProcessSwipeRight();
                    break;
            }
            return true;
        }
    }

    public boolean DoHandleSwipeLeft() {
        if (mSurfaceHolder==null)
            return false;

        synchronized (mSurfaceHolder) {
            switch(appState) {
                case AppSensors:
                    mSensorView.ProcessSwipeLeft();
                    break;
            }
            return true;
        }
    }

    public boolean DoHandleSwipeUp() {
        if (mSurfaceHolder==null)
            return false;

        boolean bHandled = false;

        synchronized (mSurfaceHolder) {
            switch(appState) {
                case AppSensors:
                    // Only this swipe reports the sensor view's own result. In any other mode it
                    // returns false.
                    bHandled=mSensorView.ProcessSwipeUp();
                    break;
            }
        }
        return bHandled;
    }

    public boolean DoHandleSwipeDown() {
        if (mSurfaceHolder==null)
            return false;

        synchronized (mSurfaceHolder) {
            switch(appState) {
                case AppSensors:
                    mSensorView.ProcessSwipeDown();
                    break;
            }
            return true;
        }

    }

    //
    //    SetAppMode() - Set the application state, which references which top level view to show
    //
    public void SetAppMode(OBDKeyPrefs.eAppMode nAppMode) {
        if (mSurfaceHolder==null)
        	return;
        synchronized (mSurfaceHolder) {
            // Set under the same lock as drawing, so DoDraw sees the new mode on the next whole
            // frame.
            appState = nAppMode;
        }
    }


    //
    // ClearAllData() - Clear ALL sensor data for all sensors that we are currently monitoring
    //
    public void ClearAllData() {
        if (mSurfaceHolder==null)
            return;

        synchronized (mSurfaceHolder) {
            try {
                mSensorView.ClearObdSensorData();
            }
            catch(Exception e) {}
        }
    }


    //
    // SetSensorFromRowAsPaused() - Pause or resume a specific sensor by position row within the flat list of sensors
    //
    public void SetSensorFromRowAsPaused(int row, boolean bPaused) {
        if (mSurfaceHolder==null)
            return;

        synchronized (mSurfaceHolder) {
            try {
                mSensorView.SetSensorFromRowAsPaused(row,bPaused);
            }
            catch(Exception e) {}
        }
    }

    //
    // SetSensorFromRowAsFirst() - Make a specific sensor by position row within the flat list of sensors the first one
    //
    public void SetSensorFromRowAsFirst(int row) {
        if (mSurfaceHolder==null)
            return;
        synchronized (mSurfaceHolder) {
            try {
                mSensorView.SetSensorFromRowAsFirst(row);
            }
            catch(Exception e) {}
        }
    }

    //
    // GetSensorsPerPage()
    //
    public byte GetSensorsPerPage() {
        if (mSurfaceHolder==null)
            return 0;

        synchronized (mSurfaceHolder) {
            try {
                // These guarded calls return their default (0, null or -1) on any exception,
                // including when InitSensorView has not run yet.
                return mSensorView.GetSensorsPerPage();
            }
            catch(Exception e) {
                return 0;
            }
        }
    }   		

    //
    // GetSensorFromRow()
    //
    public ECUSensorReading GetSensorFromRow(int row) {
        if (mSurfaceHolder==null)
            return null;

        synchronized (mSurfaceHolder) {
            try {
                return mSensorView.GetSensorFromRow(row);
            }
            catch(Exception e) {
                return null;
            }
        }
    }


    //
    // IsClickOnSensor() - returns -1 when no sensor was clicked
    //
    public int IsClickOnSensor(int x,int y) {
        if (mSurfaceHolder==null)
            return -1;

        synchronized (mSurfaceHolder) {
            try {
                return mSensorView.IsClickOnSensor(x,y);
            }
            catch(Exception e) {return -1;}
        }
    }

    //
    // GetViewUnits()
    //
    public OBDKeyPrefs.eUnits GetViewUnits() {
        // Unlike most calls here there is no null check or lock, so InitSensorView must have run
        // first.
        return mSensorView.GetViewUnits();
    }

    //
    // NextViewUnits()
    //
    public OBDKeyPrefs.eUnits NextViewUnits() {
        // Under the holder's lock, as drawing is, so no frame shows a half-changed unit.
        synchronized (mSurfaceHolder) {
            return mSensorView.NextViewUnits();
        }
    }

    //
    // IsHUDModeOn()
    //
    public boolean IsHUDModeOn() {
        if (mSensorView!=null)
            return mSensorView.IsHUDModeOn();
        else
            return false;
    }

    //
    // IsViewColourNightMode()
    //
    public boolean IsViewColourNightMode() {
        if (mSensorView!=null)
            return mSensorView.IsColourNightMode();
        else
            return false;
    }

    //
    // ChangeViewColourScheme()
    //
    public boolean ChangeViewColourScheme(boolean bNightModeOn) {
        if (mSurfaceHolder==null)
            return false;

        synchronized (mSurfaceHolder) {
            // No try block here: exceptions from the sensor view reach the caller.
            return mSensorView.ChangeColourScheme(bNightModeOn);
        }
    }    

    //
    // UpdateObdSensorDataView() - Maintain a history for current, min, max, graph...
    //
    public void UpdateObdSensorDataView(int PidValues[],int nPidCnt) {
        if (mSurfaceHolder==null)
            return;

        synchronized (mSurfaceHolder) {
            try {
                mSensorView.UpdateObdSensorData(PidValues,nPidCnt);
            }
            catch(Exception e) {}
        }
    }

    //
    // MAIN DRAW METHODS BELOW, WHICH GET CALLED DEPENDING ON THE STATE OF THE UI 
    //

    //
    // UpdateSensorsView() - Draw the list of sensors and their component views for the individual graph, graphic and tachometer..
    //
    public void UpdateSensorsView(Canvas canvas) {
        mSensorView.OnDrawRequested(canvas);
    }

    public void SetPrefs(OBDKeyPrefs Prefs) {
        m_local_Prefs=Prefs;
    }

    //
    // InitSensorView()
    //
    public void InitSensorView(OBDKeyPrefs Prefs,long ActivePIDs[],long PIDsOffered,int nPIDCnt) {
        //
        // Keep a reference to the global settings
        //
        m_local_Prefs = Prefs;

        // This is the only place the sensor view is created, and it replaces any previous one.
        mSensorView = new OBDKeySensorView(Prefs,ActivePIDs,PIDsOffered,nPIDCnt);
    }

    public int GetNextPidValView(int pid) {
        if (mSensorView!=null)
            return mSensorView.GetNextPidVal(pid);

        return 0;
    }

    private void ShowBlankScreen(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
    }    

    //
    //    UpdateConnectionState() - Currently shows the welcome screen while connecting.
    //
    private void UpdateConnectionState(Canvas canvas) {
        ShowWelcome(canvas);
    }	    

    //
    //    ShowWelcome() - Display the welcome screen logo graphic, connect button and welcome text.
    //
    private void ShowWelcome(Canvas canvas) {
        if (nLastViewWidth!=0) {
            canvas.getWidth();
        }
        nLastViewWidth = canvas.getWidth();

        // Takes the size from the canvas each frame, overriding what setSurfaceSize stored.
        m_ViewWidth  = canvas.getWidth();
        m_ViewHeight = canvas.getHeight();
        canvas.drawColor(Color.WHITE);

        // Bottom-right corner. These positions are kept for IsClickOnConnect and always come from
        // the last welcome frame drawn.
        nConnectXPosn = m_ViewWidth-connect_btn.getWidth();
        nConnectYPosn = m_ViewHeight-connect_btn.getHeight();
        canvas.drawBitmap(connect_btn, nConnectXPosn, nConnectYPosn, null);

        //
        // top centre the corp logo.
        //
        int nMargin = 6;

        //
        // start at the top of the screen but centre the logo
        // horizontally.
        //

        int  row_y       = nMargin;
        int  row_height=0;
        // Centres the logo horizontally: a width of 320 and a 200 pixel logo give x = 60.
        int  col_x       = (m_ViewWidth - obdkey_logo_banner.getWidth())/2;

        canvas.drawBitmap(obdkey_logo_banner, col_x, row_y, null);
        row_height = obdkey_logo_banner.getHeight();
        row_y += row_height;


        //
        // Welcome is the only thing on this paricular page, so we just perform and do everything here.
        //
        int nFreeRowSpace = nConnectYPosn-row_y;
        int nBigYFontSize = 0;
        // on low density screens the text is a third of the free space, capped at 100 pixels.


        int  nDensity = mContext.getResources().getDisplayMetrics().densityDpi ;

        if (nDensity >=DisplayMetrics.DENSITY_XXHIGH) {
            mWelcomeTextPaint.setTextSize(64);
        }
        else
        if (nDensity >=DisplayMetrics.DENSITY_HIGH) {
            mWelcomeTextPaint.setTextSize(48);
        }
        else
        if (nDensity >=DisplayMetrics.DENSITY_MEDIUM) {
            mWelcomeTextPaint.setTextSize(32);
        } else {
            // Text size is a third of the free space, capped at 100 before dividing. A free space
            // of 150 gives 100/3 = 33, and 60 gives 20, using integer division.
            nBigYFontSize = (nFreeRowSpace>100 ? 100 : nFreeRowSpace);
            mWelcomeTextPaint.setTextSize(nBigYFontSize/3);
        }

        String strWelcome2 = "Vehicle Diagnostics";

        // get a measurement of the text 'spacing' for our computed size
        Rect bounds = new Rect();
        mWelcomeTextPaint.getTextBounds(strWelcome2, 0, strWelcome2.length(), bounds);
        // leave a small gap below the logo, then move down by the text height
        row_y += 4 + bounds.height();
        // calulate the center of the line
        col_x = m_ViewWidth/2;
        mWelcomeTextPaint.setTextAlign(Paint.Align.CENTER);

        canvas.drawText(strWelcome2, col_x, row_y, mWelcomeTextPaint);

        row_height = bounds.height();
        row_y += row_height + 4;

        //
        // Show the welcome information text below.
        //
        if (nDensity >=DisplayMetrics.DENSITY_XXHIGH) {
            mWelcomeTextPaint.setTextSize(56);
        } else
        if (nDensity >=DisplayMetrics.DENSITY_HIGH) {
            mWelcomeTextPaint.setTextSize(40);
        } else
        if (nDensity >=DisplayMetrics.DENSITY_MEDIUM) {
            mWelcomeTextPaint.setTextSize(32);
        } else {
            mWelcomeTextPaint.setTextSize(24);
        }

        canvas.drawText(strWelcome1, m_ViewWidth/2, row_y, mWelcomeTextPaint);

        // back the text size down to default
        mWelcomeTextPaint.setTextSize(32);
    }

    /*==========================================================================
     * API METHODS - called from the GUI to effect something on the view
     *========================================================================*/

    public boolean IsClickOnConnect(int x, int y) {
        if (m_local_Prefs!=null) {
            if (m_local_Prefs.bHudModeOn) {
                // In HUD mode the button at the right edge is shown at the left.
                // m_ViewWidth-nConnectXPosn is the button width, so with a width of 320 and a 64
                // pixel button the hit area is x<64 instead of x>256.
                if (x<(m_ViewWidth-nConnectXPosn) && y >nConnectYPosn) {
                    return true;
                }
            } else {
                if (x>nConnectXPosn && y >nConnectYPosn) {
                    return true;
                }
            }
        }
        return false;
    }

}
