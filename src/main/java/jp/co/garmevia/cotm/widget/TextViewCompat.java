/*
 * Applies a text appearance style to a TextView through the Context overload before API 23 and
 * through the resource-only overload from API 23 on.
 */
package jp.co.garmevia.cotm.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.TextView;

public class TextViewCompat {
    /**
     * TextViewにアピアランスをセットする
     * @param textView
     * @param context
     * @param resid
     */
    public static void setTextAppearance(TextView textView, Context context, int resid) {
        // Build.VERSION_CODES.M is API 23; on that path the context argument is not used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setTextAppearance_EarlierThan23(textView, context, resid);
        } else {
            setTextAppearance_23OrLater(textView, resid);
        }
    }

    /**
     * TextViewにアピアランスをセットする
     * @param textView
     * @param context
     * @param resid
     */
    @SuppressWarnings("deprecation")
    private static void setTextAppearance_EarlierThan23(TextView textView, Context context, int resid) {
        textView.setTextAppearance(context, resid);
    }

    /**
     * TextViewにアピアランスをセットする
     * @param textView
     * @param resid
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void setTextAppearance_23OrLater(TextView textView, int resid) {
        textView.setTextAppearance(resid);
    }
}
