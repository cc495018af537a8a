// Stand-in for the support library's FragmentActivity: only the members this app calls, doing the real work.
package android.support.v4.app;

import android.app.Activity;

/**
 * An Activity whose retained non-configuration instance is the one the subclass gives from
 * {@link #onRetainCustomNonConfigurationInstance()}, as in the support library.
 */
public class FragmentActivity extends Activity {

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // The object is returned unwrapped, unlike the library, which wraps it.
        return onRetainCustomNonConfigurationInstance();
    }

    /** The object to keep across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
