// Stand-in for the support library's AlertDialog: the same dialog and builder as c and c.a, under their plain names.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends c {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends c.a {
        public Builder(Context context) {
            super(context);
        }
    }
}
