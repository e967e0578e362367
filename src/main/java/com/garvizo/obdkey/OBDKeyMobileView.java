package com.garvizo.obdkey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface view for the Welcome display, status messages, and the list of sensors on successive pages.
 * Drawing is done by a separate render thread which locks the surface canvas, draws and posts it.
 */
public class OBDKeyMobileView extends SurfaceView implements SurfaceHolder.Callback {
    private OBDKeyMobileViewThread view_thread;
    private boolean bIsCreated = false;
    private Context mContext;

    OBDKeyPrefs mPrefs;
    int mSelectedRow; // current row selected in the list

    public OBDKeyMobileView(Context context, AttributeSet attrs) {
        super(context,attrs);

        view_thread = null;
        mPrefs = null;
        mSelectedRow = 0;

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        mContext = context;

        //
        // create our thread class for the view, and hold the surfaceholder in the view.        
        //
        view_thread = new OBDKeyMobileViewThread(holder,context);
        setFocusable(true);
    }

    public OBDKeyMobileViewThread getThread() {
        return view_thread;
    }

    public void SetPreferences(OBDKeyPrefs Prefs) {
        mPrefs=Prefs;
        if (view_thread!=null) {
            // prefs are set after the thread is alloc'd.
            view_thread.SetPrefs(mPrefs);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        view_thread.setSurfaceSize(width, height);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        bIsCreated = true; // when the surface is alloc'd we can start the thread.

        //
        // a terminated thread cannot be restarted, so create a new one in that case.
        //
        if (view_thread != null ) {
            Thread.State thrState = view_thread.getState();
            switch(thrState) {
                case TERMINATED:
                	// The replacement gets the holder and prefs again but no sensor view, and
                	// getThread() returns this new object from now on.
                	view_thread = new OBDKeyMobileViewThread(holder,mContext);
                	view_thread.SetPrefs(mPrefs);
                	break;
            }
            // start() assumes the thread is NEW or was just replaced; starting a thread that was
            // already started throws IllegalThreadStateException.
            view_thread.setRunning(true);
            view_thread.start();
        }
    }

    public boolean HandleSwipeRight() {
        return view_thread.DoHandleSwipeRight();
    }

    public boolean HandleSwipeLeft() {
        return view_thread.DoHandleSwipeLeft();
    }

    public boolean HandleSwipeUp() {
        return view_thread.DoHandleSwipeUp();
    }

    public boolean HandleSwipeDown() {
        return view_thread.DoHandleSwipeDown();
    }

    /**
     * Stops the render thread and blocks until it has left its loop, so no canvas stays locked
     * after the surface is gone. An interrupt only repeats the join. The thread always ends up
     * TERMINATED, which surfaceCreated relies on to build a replacement.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        view_thread.setRunning(false);

        //
        // Wait for our thread to realise the flag has changed
        //
        boolean retry = true;
        while (retry) {
            try {
                view_thread.join();
                retry= false;
            } catch (InterruptedException e) {

            }
        }
        bIsCreated=false;
    }
}
