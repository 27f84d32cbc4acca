/*
 * A plain EditText subclass; its one constructor takes the attribute set so layouts can inflate
 * it.
 */
package tw.renlanex.agent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The pay-password field of wallet_pay.
 */
public class MNPasswordEditText extends EditText {

    public MNPasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
