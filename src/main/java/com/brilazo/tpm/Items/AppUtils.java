/*
 * Collects static helpers used across the app: random numbers, dp-to-pixel conversion, enabling or
 * disabling a view tree, releasing drawables and detaching children before a view tree is dropped,
 * and timestamps as strings. An instance also carries screen state. init must run first, with the
 * MainActivity as context, to open the preferences and fill the screen size, size-class and
 * density flags that the getters then read. Those sizes and flags are static, so every instance
 * and every static reader sees the values from the last init call. The three typefaces belong to
 * each instance instead.
 */
package com.brilazo.tpm.Items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.brilazo.tpm.MainActivity;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class AppUtils {
	
	/**
	 * Returns a value in the inclusive range min to max: nextInt(max-min+1) yields 0..max-min and
	 * then min is added. For example, min 3 and max 5 call nextInt(3), which gives 0..2, so the
	 * result is 3, 4 or 5. max must not be below min, because nextInt then gets a bound of zero or
	 * less and throws IllegalArgumentException.
	 */
	static public int getRandom(int min, int max) {
	    
	    Random rand = new Random();
	    
	    return rand.nextInt((max-min) + 1) + min;
	}
	
	/**
	 * Scales nextFloat, which lies in [0, 1), onto the span, so the result can equal min but never
	 * reaches max; min 2, max 4 and a draw of 0.25 give 2.5.
	 */
	static public float getRandomFloat(float min, float max) {
	    
	    Random rand = new Random();
	    
	    return min + (rand.nextFloat() * (max - min));
	}
	
	/**
	 * Pixel size of the display as filled by init. These are static, so the instance getters and
	 * setters below read and write this one shared value.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	/**
	 * Density flags set by the switch in init; init only ever sets one of them to true and never
	 * clears any.
	 */
	public static boolean isXxxhdpi = false;
	public static boolean isXxhdpi = false;
	public static boolean isXhdpi = false;
	public static boolean isTvdpi = false;
	public static boolean isHdpi = false;
	public static boolean isMdpi = false;
	public static boolean isSldpi = false;
	/**
	 * isTablet is true when the configuration's screen layout size is large or xlarge;
	 * isLargeScreen or isXLargeScreen records which of the two it was.
	 */
	public static boolean isTablet = false;
	public static boolean isLargeScreen = false;
	public static boolean isXLargeScreen = false;
	public static boolean isBarraBottom = false;
	public static SharedPreferences prefsPuleva;
	/**
	 * densityDpi reported for the display by the last init call.
	 */
	static int inScreenDensity;
	
	/**
	 * Context passed to init; it must be a MainActivity, because init casts it to reach the window
	 * manager.
	 */
	Context c;
	
	/**
	 * Typefaces kept per instance, unlike the static screen fields; each stays null until its
	 * setter is called.
	 */
	Typeface tipoAller;
	Typeface tipoAlertLight;
	Typeface tipoGrobold;
	
	public static String expansionFilePath = "";

	public AppUtils(){
		
		
	}
	
	public int getScreenWidth() {
		return this.screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return this.screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	/**
	 * True only when init saw the 640 dpi XXXHIGH density.
	 */
	public boolean isEspecialXXXhdpi() {
		return isXxxhdpi;
	}

	public boolean isXxxhdpi() {
		return isXxhdpi || isXhdpi ;
	}

	public boolean isXxhdpi() {
		return isXxhdpi;
	}

	
	public boolean isXhdpi() {
		return isXhdpi;
	}


	public boolean isHdpi() {
		return isHdpi;
	}


	public boolean isMdpi() {
		return isMdpi;
	}


	public boolean isSldpi() {
		return isSldpi;
	}


	/**
	 * Returns the preferences opened by init; this is null before the first init call.
	 */
	public SharedPreferences getSharedPreferences(){
		return prefsPuleva;
	}

    @SuppressLint("NewApi") public void init(Context con){
    	c = con;
    	AppUtils.prefsPuleva = c.getSharedPreferences("MisPreferenciasPuleva3", Context.MODE_PRIVATE);
    	
    	// Masking with SCREENLAYOUT_SIZE_MASK keeps only the size class, so the comparison ignores
    	// the other layout bits. Normal and small sizes fall to the else branch and clear
    	// isTablet.
    	if ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
    	{
    		isTablet = true;
    		isLargeScreen = true;
    		Log.v("Screen", "isLargeScreen");
    	}else if ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
    	{
    		isTablet = true;
    		isXLargeScreen = true;
    		Log.v("Screen", "isXLargeScreen");
    	}else{
    		isTablet = false;
    	}
    	
    	DisplayMetrics metrics = new DisplayMetrics();
    	
    	// On API 17 and above getRealMetrics reports the full display, including system bars.
    	// Older versions use getMetrics, which can report a smaller area. The cast throws
    	// ClassCastException if the context is not a MainActivity.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { 
    		((MainActivity)c).getWindowManager().getDefaultDisplay().getRealMetrics(metrics); 
    	} else{
    		((MainActivity)c).getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	}
    	inScreenDensity = metrics.densityDpi;
    	
    	Log.v("Density","Screen density= "+inScreenDensity);
    	Log.i("Density","Screen density " + inScreenDensity);

    		
    	// These assignments write the static fields, so the new size is seen by all instances.
    	this.screenWidth =  metrics.widthPixels;
    	this.screenHeight = metrics.heightPixels;
    	
    	Log.v("Density","Screen density width= "+screenWidth);
    	Log.v("Density","Screen density heightPixels= "+screenHeight);
    	Log.v("Screen","metrics.densityDpi= "+metrics.densityDpi);
    	Log.i("Density","Screen density width= "+screenWidth);
    	Log.i("Density","Screen density heightPixels= "+screenHeight);

    	// Maps densityDpi onto the flags. 420 and 560 dpi share the isXxhdpi flag with the 480 dpi
    	// XXHIGH case.
    	switch(metrics.densityDpi){
    	case DisplayMetrics.DENSITY_MEDIUM:
    		isMdpi = true;
    		Log.v("Screen","isMdpi");
    		break;
    	case DisplayMetrics.DENSITY_HIGH:
    		isHdpi = true;
    		Log.v("Screen","isHdpi");
    		break;
    	case DisplayMetrics.DENSITY_LOW:
    		isSldpi = true;
    		Log.v("Screen","isSldpi");
    		break;
    	case DisplayMetrics.DENSITY_XHIGH:
    		isXhdpi = true;
    		Log.v("Screen","isXhdpi");
    		break;
    	case DisplayMetrics.DENSITY_TV:
    		isTvdpi = true;
    		Log.v("Screen","isTvdpi");
    		break;
    	case DisplayMetrics.DENSITY_420:
    		isXxhdpi = true;
    		Log.v("Screen","420");
    		break;
    	case DisplayMetrics.DENSITY_XXHIGH:
    		isXxhdpi = true;
    		Log.v("Screen","isXxhdpi");
    		break;
    	case DisplayMetrics.DENSITY_560:
    		isXxhdpi = true;
    		Log.v("Screen","isXxhdpi");
    		break;
    	case DisplayMetrics.DENSITY_XXXHIGH:
    		isXxxhdpi = true;
    		Log.v("Screen","isXxhdpi");
    		break;
    	// Any density without its own case, such as 280 or 400 dpi, is treated as hdpi.
    	default:
    		isHdpi = true;
    		break;
    	}
    	
    }
    
    public Typeface getTipoAlertLight() {
        return tipoAlertLight;
      }
      
    public void setTipoAlertLight(Typeface l) {
    	tipoAlertLight = l;
      } 
    
    public Typeface getTipoAller() {
        return tipoAller;
      }
      
    public void setTipoAller(Typeface l) {
    	tipoAller = l;
      } 
    
    public Typeface getTipoGrobold() {
        return tipoGrobold;
      }
      
    public void setTipoGrobold(Typeface l) {
    	tipoGrobold = l;
      } 
       
    
    /**
     * Uses the system density rather than an activity's resources and truncates toward zero: 10 dp
     * at density 2.625 gives 26.25, and so 26 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
    
    /**
     * Walks the tree depth first. Every child except a SeekBar gets setEnabled(enable), and each
     * nested ViewGroup is toggled itself before its own children are visited. vg itself is left
     * unchanged.
     */
    public static void disableEnableControls(boolean enable, ViewGroup vg){
        for (int i = 0; i < vg.getChildCount(); i++){
            View child = vg.getChildAt(i);
            if(!(child instanceof SeekBar)){
                child.setEnabled(enable);
            }
            if (child instanceof ViewGroup){
                disableEnableControls(enable, (ViewGroup)child);
            }
        }
    }
    
    private String phoneType= "";
    
    
    /**
     * Clears the background and its callback, empties ImageViews, then recurses into the children
     * and detaches them.
     */
    @SuppressLint("NewApi") public static void unbindDrawables(View view) {
        // Errors while clearing this view are swallowed, so the recursion below still runs for its
        // children.
        try{
            if (view.getBackground() != null) {
            	try{
	            	Log.v("Unbind", "view.getBackground()");
	                // Clearing the callback first means the drawable no longer points back to the
	                // view.
	                view.getBackground().setCallback(null);

					// setBackground exists from API 16; older versions use setBackgroundDrawable.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						view.setBackground(null);
					} else {
						view.setBackgroundDrawable(null);
					}
            	}catch(NoSuchMethodError e){

            	}
            }
            if (view instanceof ImageView) {
            	((ImageView)view).setImageBitmap(null);
            	((ImageView)view).setImageDrawable(null);
            }
        }catch(Exception ee){
        	
        }
        // Children are unbound before removeAllViews, because once they are removed getChildAt can
        // no longer reach them.
        if (view instanceof ViewGroup) {
        	for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
        	
        	// AdapterView throws UnsupportedOperationException from removeAllViews, so its
        	// children are unbound but not removed.
        	if (!(view instanceof AdapterView)) {
        		((ViewGroup) view).removeAllViews();
        	}

        }
    }
    
    /**
     * Parses fecha as a number, divides it by 10,000,000 and uses the whole part as epoch
     * milliseconds. It returns those milliseconds as a string with no decimals:
     * '12345678900000000' becomes 1234567890.0 and so '1234567890'. A non-numeric fecha throws
     * NumberFormatException, and a null fecha throws NullPointerException.
     */
    @SuppressLint("SimpleDateFormat") public static String getTimeStamp(String fecha){
        Calendar c = Calendar.getInstance();
        
    	Double value = Double.valueOf(fecha);
    	value = value /10000000;
    	
    	Log.v("Record", "Fecha value= "+value);
    	
    	c.setTimeInMillis(value.longValue());
    	
    	Log.v("Record", "Fecha value.longValue()= "+value.longValue());

    	// The Calendar and Timestamp round trip keeps the same millisecond count, so the result
    	// equals the truncated value.
    	Date currentTimestamp = new Timestamp(c.getTime().getTime());
    	
    	double k =  currentTimestamp.getTime();
        return String.format(Locale.getDefault(), "%.0f", k);
    }

    /**
     * Returns the current time in seconds with three decimals, which is millisecond precision, for
     * example 1234567890.123. The default locale chooses the decimal separator, so some locales
     * give a comma.
     */
    @SuppressLint("SimpleDateFormat") public static String getTimeStamp(){
        Calendar c = Calendar.getInstance();

    	Date currentTimestamp = new Timestamp(c.getTime().getTime());
    	
    	double k =  (double) currentTimestamp.getTime()/1000;
        return String.format(Locale.getDefault(), "%.3f", k);
    }
    
    /**
     * Returns the current time in whole seconds. %.0f rounds half up, so 1234567890.5 seconds
     * gives '1234567891'.
     */
    @SuppressLint("SimpleDateFormat") public static String getTimeStamp(int qtt){
        Calendar c = Calendar.getInstance();
        Date currentTimestamp = new Timestamp(c.getTime().getTime());
    	
    	double k =  (double) currentTimestamp.getTime()/1000;
        return String.format(Locale.getDefault(), "%.0f", k);
    }
}
