/*
 * Starts IMService from any broadcast delivered to it; onReceive reads no action or extras, so
 * every broadcast routed to this receiver starts the service.
 */
package com.quatavia.nmgapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// 接收android boot完成广播
// 由此来启动service
public class SakReceiver extends BroadcastReceiver {

    @Override  
    public void onReceive(Context context, Intent intent) {  
        Intent s = new Intent(context, IMService.class);  
        context.startService(s);  
        System.out.println(" ----- start service when BOOT_COMPLETED ----- ");
    }  

}
