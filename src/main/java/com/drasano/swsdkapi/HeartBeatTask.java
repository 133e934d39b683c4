/*
 * Runs a worker-thread loop that asks its listener to send a heartbeat right away and then once
 * every SwsdkAPI.HEARTBEAT_INTERVAL seconds until stopTask is called. The flag is checked only
 * after each sleep, so a stop takes effect within one interval. The callback runs on the worker
 * thread, not the main thread.
 */
package com.drasano.swsdkapi;

import android.os.AsyncTask;

public class HeartBeatTask extends AsyncTask<String, String, String> {

    private volatile boolean isStop = false;

    public  interface HeartBeatCallBack {
        public void onShouldSendHeartBeat();
    }

    private HeartBeatCallBack listener = null;


    HeartBeatTask(HeartBeatCallBack listener) {

        this.listener = listener;

    }


    public boolean isStop(){ return isStop; }

    public void stopTask(){ isStop = true; }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... params) {

        try {


            while (true) {

                if(listener!=null)
                    listener.onShouldSendHeartBeat();


                // An interrupt, for example from cancel(true), throws here and ends the loop
                // through the catch below.
                Thread.sleep(SwsdkAPI.HEARTBEAT_INTERVAL * 1000);

                // isStop is volatile, so a stopTask from the main thread is seen here.
                if (isStop) {

                    break;
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }



        return "";
    }

    @Override
    protected void onPostExecute(String result) {

        listener = null;
    }


}
