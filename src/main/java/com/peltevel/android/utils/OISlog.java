/*
 * Logs under one fixed tag to Logcat and mirrors each message to an optional TCP console. Each
 * level method writes through Log and then calls send2Console with a level code from "0" for
 * verbose to "4" for error. send2Console reads the shared preferences of a separate debug package.
 * When those preferences are marked active and name a host:port console, it sends one timestamped
 * line over a new socket. This lookup and connection happen on the calling thread for every
 * message.
 */
package com.peltevel.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.peltevel.android.model.OISmodel;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class OISlog {
    private static final boolean debug = true;

    public static void v(String msg) {
        Log.v("OIS Android", msg);
        send2Console("0", msg);
    }

    public static void v(String msg, Throwable tr) {
        Log.v("OIS Android", msg, tr);
        send2Console("0", msg);
    }

    public static void d(String msg) {
            Log.d("OIS Android", msg);
            send2Console("1", msg);
    }

    public static void d(String msg, Throwable tr) {
            Log.d("OIS Android", msg, tr);
            send2Console("1", msg);
    }

    public static void i(String msg) {
        Log.i("OIS Android", msg);
        send2Console("2", msg);
    }

    public static void i(String msg, Throwable tr) {
        Log.i("OIS Android", msg, tr);
        send2Console("2", msg);
    }

    public static void w(String msg) {
        Log.w("OIS Android", msg);
        send2Console("3", msg);
    }

    public static void w(String msg, Throwable tr) {
        Log.w("OIS Android", msg, tr);
        send2Console("3", msg);
    }

    public static void e(String msg) {
        Log.e("OIS Android", msg);
        send2Console("4", msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e("OIS Android", msg, tr);
        send2Console("4", msg);
    }

    /**
     * Builds "level<TAB>HH:mm:ss.SSS<TAB>message" followed by CRLF, for example
     * "3\t14:02:05.120\thello\r\n".
     */
    private static String format4Console( String level, String message){
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss.SSS");
        String time = fmt.format(new Date());
        return level + "\t" + time + "\t" + message + "\r\n";
    }

    /**
     * A missing debug package, a bad port, or a failed connect or write is swallowed, so a console
     * problem does not reach the caller.
     */
    private static void send2Console(String level, String message){
        DataOutputStream dout = null;
        Socket socket = null;

        Context context = null;
        try {
            // If the debug package is not installed, context stays null and nothing is sent.
            context = OISmodel.getContext().createPackageContext("de.burgeins.sdkdebug", Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e1) {
        }

        if(context != null) {
            SharedPreferences settings =  context.getSharedPreferences("SDKdebugSettings", 1);
            boolean enabled =  settings.getBoolean("active", false);
            String tcpServer = settings.getString("console", "");

            // The console setting must look like "host:port" with a non-empty host; for example,
            // "host:5555" connects to port 5555 with a 100 ms timeout.
            if(enabled && tcpServer.indexOf(":")>0) {
                String address = tcpServer.split(":")[0];
                try {
                    int port = Integer.parseInt(tcpServer.split(":")[1]);
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(address, port), 100);
                    dout = new DataOutputStream(socket.getOutputStream());
                    // writeUTF puts a two-byte length before the line, so the console reads one
                    // length-prefixed string per message.
                    dout.writeUTF(format4Console(level, message));
                } catch (Exception e){

                } finally {
                    // Either object may still be null if setup failed early; the resulting
                    // exceptions are caught here.
                    try{
                        socket.close();
                    }catch (Exception e){}
                    try{
                        dout.close();
                    }catch (Exception e){}
                }
            }
        }
    }

}
