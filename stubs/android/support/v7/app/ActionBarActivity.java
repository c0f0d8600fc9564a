package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v7.widget.Toolbar;

/**
 * Stand-in for the support library's ActionBarActivity: an Activity whose support action bar is
 * the framework's own.
 */
public class ActionBarActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * This returns the framework ActionBar, where the support library returns its own ActionBar
     * type.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
