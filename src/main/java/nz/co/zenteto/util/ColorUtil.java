/*
 * Decides whether a color is dark by turning its red, green and blue channels into a weighted
 * brightness and treating darkness of 0.5 or more as dark.
 */
package nz.co.zenteto.util;

import android.graphics.Color;

public class ColorUtil {

    public  static boolean isColorDark(int color){
        // Brightness uses weights 0.299, 0.587 and 0.114 over 255: white gives darkness 0 (light),
        // black gives 1 (dark), and pure red gives about 0.70 (dark).
        double darkness = 1-(0.299* Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
        if(darkness<0.5){
            return false;
        }else{
            return true;
        }

    }
}
