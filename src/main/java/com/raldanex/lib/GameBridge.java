/*
 * Static glue between Java and a native game library. Loading the class loads the library named
 * game, and the class declares that library's native entry points. Its static helpers reach the
 * game view, tick scheduling, a shared NativeBridge and facts about the device. Every member is
 * static, so all callers share one canvas, one bitmap, one NativeBridge and one set of handler
 * references. supportHandler, callback and dataPath start as null and must be assigned before the
 * methods that read them run. The device readers parse small text files under /proc and /sys and
 * return an empty string when opening or reading throws an IOException.
 */
package com.raldanex.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.talrivio.ConnectingWords;
import com.talrivio.NativeBridge;
import com.talrivio.SupportGoogle1;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GameBridge {
    private static final String TAG = "funnygame";
    public static SupportGoogle1 supportHandler = null;
    public static int sdkVersion;
    public static String dataPath;

    public static native void a();

    private static NativeBridge nativeBridge = new NativeBridge();

    static {
        // Runs during class initialisation, so the library is loaded before any method of this
        // class, native or not, can run. If loading fails, the class cannot initialise.
        System.loadLibrary("game");
    }

    public static native void b();

    /**
     * Keeps no state: every argument is ignored, and all members of the class are static.
     */
    public GameBridge(Context context, int i, int i2, int i3) {
    }

    public static native void e(Surface surface, int texture, SurfaceTexture surfaceTexture);

    public static native void h();

    public static native void i(Context context, int width, int height, float density, float xdpi, float ydpi);

    public static native void j();

    public static native void m(int x, int y, int keyCode, int type, int action);

    public static native void o();

    public static native void p();

    public static native void w();

    public static SupportGoogle1.GameHandler callback = null;
    /**
     * Shared byte array that routeKey hands to the NativeBridge together with a length.
     */
    private static byte[] buffer;
    private static Canvas canvas = null;
    private static Bitmap bitmap = null;

    /**
     * Creates one Canvas on first use and returns that same instance afterwards, so every caller
     * draws through one shared canvas.
     */
    private static Canvas getCanvas() {
        if(canvas == null) {
            canvas = new Canvas();
        }
        return canvas;
    }

    public static Paint newPaint() {
        return new Paint();
    }

    public static Bitmap getBitmap() {
        if(bitmap == null) {
            // A 1x1 ALPHA_8 bitmap is created only when none exists, and the same object is
            // returned on later calls.
            bitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ALPHA_8);
        }
        return bitmap;
    }

    /**
     * Uses the bitmap field directly.
     */
    public static void setCanvasBitmap() {
        // Call getBitmap first, because the field is filled only there and is passed here as it
        // stands.
        getCanvas().setBitmap(bitmap);
    }

    public static void requestRender() {
        SupportGoogle1.connectingView.requestRender();
    }

    public static void pauseWords() {
        ConnectingWords.instance.releaseSurface();
    }

    public static void setMode(int mode) {
        // Any mode other than 0 selects view 1. supportHandler must already be assigned.
        if(mode == 0) {
            supportHandler.setupGameView(0);
        } else {
            supportHandler.setupGameView(1);
        }
    }

    // Slash-separated name of this class
    public static String getClassPath() {
        // Example: "com.raldanex.lib.GameBridge" becomes "com/raldanex/lib/GameBridge".
        return GameBridge.class.getName().replace('.', '/');
    }

    public static String getDataDir() {
        String path = dataPath;
        // Removes every occurrence of "/files", so "/data/data/app/files" becomes
        // "/data/data/app". dataPath must be set before the call.
        path = path.replace("/files", "");
        return path;
    }

    public static int getSdkVersion() {
        return sdkVersion;
    }

    public static void dispatchTime(long delayMillis) {
        // Both tick methods forward to callback, which starts as null and must be assigned before
        // either is called.
        callback.scheduleTick(delayMillis);
    }

    public static void dispatchEvent() {
        callback.cancelTick();
    }

    public static void sendDelayedMessage(int delayMillis, int what) {
        // Handler.sendEmptyMessageDelayed takes the message code first and the delay second, hence
        // the swapped order.
        SupportGoogle1.uiHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public static int routeInput(int sampleRate, int channelCount, int bitsPerSample, int bufferBytes) {
        // Passes the four values through unchanged and returns whatever NativeBridge.route
        // returns.
        return nativeBridge.route(sampleRate, channelCount, bitsPerSample, bufferBytes);
    }

    public static int routeKey(int length) {
        return nativeBridge.routeKey(length, buffer);
    }

    public static void startBridge() {
        // This method and the three after it only forward to the single shared NativeBridge
        // instance.
        nativeBridge.start();
    }

    public static void clearBridge() {
        nativeBridge.clear();
    }

    public static void pauseBridge() {
        nativeBridge.pause();
    }

    public static void resumeBridge() {
        nativeBridge.resume();
    }

    public static String getCPUCount() {
        String str = "";

        try {
            byte[] buf = new byte[1024];

            // This file lists the present CPU indices as a range such as "0-7".
            FileInputStream fs = new FileInputStream("/sys/devices/system/cpu/present");

            int count = fs.read(buf,0,1024);
            String s = "";

            if (count >= 0) {
                s = new String(buf, 0, count);
                // count becomes the dash position, or -1 when there is none, so the parse below
                // starts at index 0. Example: "0-7\n" gives 1, the text after it trims to 7, and
                // the method returns "8". A plain "0" returns "1".
                count = s.indexOf("-");
            }
            else {
                count = 0;
            }

            // Parses the whole number after the '-'.
            str = Integer.toString(Integer.parseInt(s.substring(count+1).trim()) + 1);
            fs.close();
        }
        catch (IOException e) {
        }

        // Empty when the file cannot be opened or read.
        return str;
    }

    public static String getHardwareInfo() {
        String str1 = "";
        try {
            byte[] buf = new byte[1024];

            FileInputStream fs = new FileInputStream("/proc/cpuinfo");

            // Only the first 1024 bytes are examined, so a Hardware line beyond them leaves the
            // result empty.
            int i = fs.read(buf, 0, 1024);
            if(i >= 0) {
                String s = new String(buf, 0, i);
                int n1 = s.indexOf("Hardware");
                if(n1 >= 0) {
                    int j = s.indexOf(':', n1);
                    if(j >= 0) {
                        j++;
                        int k = s.indexOf('\n', j);
                        // The value runs from just after the colon to the end of that line and is
                        // then trimmed, so "Hardware\t: ABC\n" gives "ABC".
                        str1 = s.substring(j, k).trim();
                    }
                }
            }
            fs.close();
        } catch(IOException e) {
        }
        return str1;
    }

    public static String getTotalMemory() {
        String str1 = "";
        try {
            byte[] buf = new byte[1024];

            FileInputStream fs = new FileInputStream("/proc/meminfo");

            int i = fs.read(buf, 0, 1024);
            if(i >= 0) {
                String s = new String(buf, 0, i);
                int n1 = s.indexOf("MemTotal");
                if(n1 >= 0) {
                    int j = s.indexOf(':', n1);
                    if(j >= 0) {
                        j++;
                        int k = s.indexOf('\n', j);
                        // For a line such as "MemTotal:  3809012 kB" this returns "3809012 kB",
                        // with the unit included.
                        str1 = s.substring(j, k).trim();
                    }
                }
            }
            fs.close();
        } catch(IOException e) {
        }
        return str1;
    }

    public static int GetBitsPerPixel(Context activityContext) {
        Display display = ((WindowManager) activityContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        PixelFormat pixelFormat = new PixelFormat();
        // Fills pixelFormat with the details of the display's current format, of which only
        // bitsPerPixel is returned.
        PixelFormat.getPixelFormatInfo(display.getPixelFormat(), pixelFormat);
        return pixelFormat.bitsPerPixel;
    }

    public static int GetKeyboardType(Context activityContext) {
        Configuration configuration = activityContext.getResources().getConfiguration();
        // Returns one of the Configuration.KEYBOARD_* constants.
        return configuration.keyboard;
    }

    public static int GetScreenHRes(Context activityContext) {
        WindowManager windowManager = (WindowManager) activityContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getMetrics reports the default display's size in pixels.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int GetScreenVRes(Context  activityContext) {
        WindowManager windowManager = (WindowManager) activityContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int HardKeyboardHidden(Context activityContext) {
        Configuration configuration = activityContext.getResources().getConfiguration();
        // Returns one of the Configuration.HARDKEYBOARDHIDDEN_* constants.
        return configuration.hardKeyboardHidden;
    }

    public static boolean HasTrackBall(Context  activityContext) {
        Configuration configuration = activityContext.getResources().getConfiguration();
        // True only when the navigation type is exactly a trackball.
        return configuration.navigation == Configuration.NAVIGATION_TRACKBALL;
    }

    public static AssetFileDescriptor GetAssetFileDescriptor(Context  activityContext, String s) {
        try {
            // Only these six names are served, and any other name returns null without opening
            // anything.
            if(s.equals("mm.cfg") || s.equals("mms.cfg") || s.equals("oem.cfg") || s.equals("ss.cfg") || s.equals("ss.sgn") || s.equals("oemlayout")) {
                // Dots become underscores because raw resource names cannot contain dots, so
                // "mm.cfg" is looked up as raw/mm_cfg.
                Uri uri = Uri.parse("android.resource://com.example.funnygame/raw/" + s.replace('.', '_'));
                return activityContext.getContentResolver().openAssetFileDescriptor(uri, "r");
            }
        }
        catch(FileNotFoundException err) {
        }
        // Also reached when the resource for a listed name is absent.
        return null;
    }
}
