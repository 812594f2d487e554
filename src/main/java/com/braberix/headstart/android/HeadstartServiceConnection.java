/*
 * Binds a caller to the local HeadstartService through the application context and exposes the
 * service object once the asynchronous bind reports back. Construction starts the bind
 * immediately, and onServiceConnected then stores the service and notifies the optional
 * BindListener, so getService works only after that callback.
 */
package com.braberix.headstart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class HeadstartServiceConnection implements ServiceConnection {

    private HeadstartService mConnection;
    private Context ctx;
    /**
     * Set as soon as a bind is requested, before the service answers; it guards doUnbindService so
     * unbindService is called only once per bind.
     */
    boolean isBound;
    BindListener listener;

    public interface BindListener{
        void onBindCompleted();
    }

    public HeadstartServiceConnection(Context ctx, boolean initService) {
        this.ctx = ctx;

        doBindService(initService);
    }

    public HeadstartServiceConnection(Context ctx, boolean initService, BindListener listener) {
        this.ctx = ctx;
        this.listener = listener;

        doBindService(initService);
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mConnection = ((HeadstartService.LocalBinder) service).getService();
        if(listener != null){
            listener.onBindCompleted();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mConnection = null;
    }

    private void doBindService(boolean isInit) {
        Intent i = new Intent(ctx, HeadstartService.class);
        if (isInit) {
            // Starting the service as well as binding keeps it running after the last unbind,
            // until doUnbindService(true) stops it.
            ctx.getApplicationContext().startService(i);
        }
        ctx.getApplicationContext().bindService(i, this, Context.BIND_AUTO_CREATE);
        isBound = true;
    }

    public void doUnbindService(boolean isDestroy) {
        if (isBound) {
            ctx.getApplicationContext().unbindService(this);
            isBound = false;
            if (isDestroy) {
                Intent i = new Intent(ctx, HeadstartService.class);
                ctx.getApplicationContext().stopService(i);
            }
        }
    }

    /**
     * Reports whether the service object has arrived, which can lag behind isBound.
     */
    public boolean isBinded(){
        return mConnection != null;
    }

    public HeadstartService getService(){
        if(mConnection == null){
            throw new IllegalStateException("Bind is not compeleted");
        }
    return mConnection;
    }
}
