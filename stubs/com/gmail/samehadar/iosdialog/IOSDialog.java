// Stand-in for the iOS-style loading dialog library (com.gmail.samehadar.iosdialog), which no
// package registry here serves: a small dialog with a spinner and the title, nothing more.
package com.gmail.samehadar.iosdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Builds a no-title dialog whose centered vertical box holds a spinner above the builder's title
 * text, tinted only when a nonzero color resource was set.
 */
public class IOSDialog extends Dialog {

    private IOSDialog(Builder builder) {
        super(builder.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(builder.context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(48, 48, 48, 48);
        box.addView(new ProgressBar(builder.context));
        TextView title = new TextView(builder.context);
        title.setText(builder.title);
        if (builder.titleColorRes != 0) {
            title.setTextColor(builder.context.getColor(builder.titleColorRes));
        }
        box.addView(title);
        setContentView(box);
    }

    public static class Builder {
        private final Context context;
        private String title = "";
        private int titleColorRes;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitleColorRes(int titleColorRes) {
            this.titleColorRes = titleColorRes;
            return this;
        }

        public IOSDialog build() {
            return new IOSDialog(this);
        }
    }
}
