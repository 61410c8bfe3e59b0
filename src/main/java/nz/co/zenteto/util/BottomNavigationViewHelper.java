package nz.co.zenteto.util;

import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationViewHelper {

    public static void disableShiftMode(BottomNavigationView view) {

        // Takes the view's first child and casts it to a BottomNavigationMenuView; a view whose
        // first child is some other type throws a ClassCastException.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
    }
}
