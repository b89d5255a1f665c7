/*
 * Keeps one DriverController for the whole process, counted by reference: the first connect
 * creates it and starts its service, and the release that brings the count to zero stops and drops
 * it. DriverPreference is created lazily once.
 */
package jp.co.garmevia.cotm.driver;

import android.app.Application;
import android.os.Bundle;

import jp.co.garmevia.cotm.util.Log;

public class DriverClientApplication extends Application {

    private DriverController mDriver = null;
    private int mDriverReferenceCount = 0;

    private DriverPreference mPref;

    public DriverController connectDriverController( Bundle bundles, int lockId ) {
    	Log.d("DriverClientApplication", "connectDriverController() lockId : " + lockId);
        ++mDriverReferenceCount;
        // Later connects only raise the count; their bundle and lock id are used for logging only.
        if( mDriver == null ){
            mDriver = new DriverController();
            mDriver.startService( this, bundles, lockId );
        }
        return mDriver;
    }

    public void releaseDriverController() {
        Log.d("DriverClientApplication", "releaseDriverController()");
        --mDriverReferenceCount;
        if( mDriverReferenceCount == 0 ) {
            if( mDriver != null ){
                mDriver.stopService( this );
                mDriver = null;
            }
        }
    }

    /**
     * Null before the first connect and after the last release.
     */
    public DriverController getDriverController() {
        return mDriver;
    }

    public DriverPreference getDriverPreferences() {
        if (mPref == null) {
            mPref =  new DriverPreference(getApplicationContext());
        }

        return mPref;
    }

}
