/*
 * A custom button view for the device list. It draws a scanner icon, a title, a status indicator
 * image and a status text, all created in code as four child views. setStatus maps each Status
 * value to a text resource and an indicator drawable, and keeps the value for getStatus. onMeasure
 * caps the status text so it fits beside the icon, the indicator and the margins. onLayout then
 * positions all four children by hand: title and status text are stacked and centred vertically,
 * the indicator sits left of the status text, and the icon sits to the left of the whole column.
 */
package jp.co.garmevia.cotm.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.widget.TextViewCompat;

/**
 * 機器リスト画面に表示されるButtonのView
 *
 */
public class ScannerButton extends ViewGroup {

    private ImageView mIcon;
    private TextView mTitle;
    private ImageView mStatusIndicator;
    private TextView mStateText;

    /**
     * The value held in mStatus is null until setStatus is first called.
     */
    public enum Status {
        STATE_DISCONNECTED,
        STATE_USED,
        STATE_CONNECTED,
        STATE_NONE,
    }

    private Status mStatus;

    /**
     * Only the (Context, AttributeSet) constructor exists, which is the one layout inflation uses.
     */
    public ScannerButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        mIcon = new ImageView(context);
        mIcon.setScaleType(ImageView.ScaleType.CENTER);
        mIcon.setImageResource(R.drawable.ic_scanner);
        addView(mIcon);
        mTitle = new TextView(context);
        TextViewCompat.setTextAppearance(mTitle, context, R.style.AppFont_Small);
        addView(mTitle);
        mStatusIndicator = new ImageView(context);
        mStatusIndicator.setImageResource(R.drawable.ic_state_connected);
        addView(mStatusIndicator);
        mStateText = new TextView(context);
        TextViewCompat.setTextAppearance(mStateText, context, R.style.AppFont_Medium);
        addView(mStateText);

        // Makes the whole group receive clicks and focus rather than its children.
        setClickable(true);
        setFocusable(true);
    }

    public void setText(CharSequence text) {
        mTitle.setText(text);
    }

    /**
     * ScannerButtonの状態を設定
     *
     * @param status 状態
     */
    public void setStatus(Status status) {
        switch(status) {
            case STATE_DISCONNECTED:
                mStateText.setText(R.string.top_state_disconnected);
                mStatusIndicator.setImageResource(R.drawable.ic_state_disconnected);
                break;
            case STATE_USED:
                mStateText.setText(R.string.top_state_used);
                mStatusIndicator.setImageResource(R.drawable.ic_state_used);
                break;
            case STATE_CONNECTED:
                mStateText.setText(R.string.top_state_connected);
                mStatusIndicator.setImageResource(R.drawable.ic_state_connected);
                break;
            case STATE_NONE:
                mStateText.setText(R.string.top_state_none);
                // Resource id 0 clears the indicator image, so STATE_NONE shows text only.
                mStatusIndicator.setImageResource(0);
                break;
            default:
                break;
        }
        mStatus = status;
    }

    /**
     * ScannerButtonの状態を取得
     *
     * @return 状態
     */
    public Status getStatus() {
        return mStatus;
    }

    // 子Viewを計測: 状態テキストはアイコンと余白を除いた幅に収める
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The sizes from both specs are taken as this view's own size, whatever their mode.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(w, h);

        float density = getResources().getDisplayMetrics().density;

        // The margin is 4% of the width, the same value onLayout computes.
        int cellmargin = (w * 4/100);

        int spec_w = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
        int spec_h = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
        mIcon.measure(spec_w, spec_h);
        spec_w = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
        spec_h = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
        mTitle.measure(spec_w, spec_h);

        spec_w = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
        spec_h = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
        mStatusIndicator.measure(spec_w, spec_h);

        // The status text gets whatever width is left after two cell margins, the icon, the 20 dp
        // icon gap, the indicator and the 4 dp indicator gap. The dp values are rounded to pixels
        // with +0.5. Example: w = 1000, density 2, icon 100, indicator 24 gives 1000 − 40 − 100 −
        // 40 − 24 − 8 − 40 = 748 px.
        spec_w = MeasureSpec.makeMeasureSpec(w - cellmargin - mIcon.getMeasuredWidth()
                - (int)((20.0f * density) + 0.5f) - mStatusIndicator.getMeasuredWidth()
                - (int)((4.0f * density) + 0.5f) - cellmargin, MeasureSpec.AT_MOST);
        spec_h = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
        mStateText.measure(spec_w, spec_h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        float density = getResources().getDisplayMetrics().density;

        int indicatormargin = (int)((4.0f * density) + 0.5f);
        int iconmargin = (int)((20.0f * density) + 0.5f);
        int cellmargin = (w * 4/100);

        int icon_width = mIcon.getMeasuredWidth();
        int icon_height = mIcon.getMeasuredHeight();

        int title_width = mTitle.getMeasuredWidth();
        int title_height = mTitle.getMeasuredHeight();

        int text_width = mStateText.getMeasuredWidth();
        int text_height = mStateText.getMeasuredHeight();

        int iconstatus_height = mStatusIndicator.getMeasuredHeight();
        int iconstatus_width = mStatusIndicator.getMeasuredWidth();

        // The text column starts 9% of the width left of centre. For w = 1000 that is 500 − 90 =
        // 410.
        int indicator_left = w / 2 - w * 9 / 100;
        int max_indicator_left = w - (iconstatus_width + indicatormargin
                + text_width + cellmargin);
        // The column is pulled left when needed so the status text still ends one cell margin
        // before the right edge. Example: w = 1000, indicator 24, margin 8, text 600, cell margin
        // 40 gives a maximum of 328, which replaces 410.
        if(indicator_left > max_indicator_left) {
            indicator_left = max_indicator_left;
        }

        // Centres the title and status text as one block. Example: h = 200, title 40, text 50
        // gives label_top 55 and text_top 95.
        int label_top = (h - (title_height + text_height)) / 2;
        int label_left = indicator_left;
        mTitle.layout(label_left, label_top,
                label_left + title_width, label_top + title_height);

        int text_top = label_top + title_height;
        int text_left = label_left + iconstatus_width + indicatormargin;
        mStateText.layout(text_left, text_top,
                text_left + text_width, text_top + text_height);

        // Centres the indicator on the status text row. With text height 50 and indicator height
        // 24 in the example above, the indicator top is 95 + 13 = 108.
        int istatus_top = text_top + (text_height - iconstatus_height) / 2;
        int istatus_left = indicator_left;

        mStatusIndicator.layout(istatus_left, istatus_top,
                istatus_left + iconstatus_width, istatus_top + iconstatus_height);

        // The icon's right edge is 20 dp left of the text column, and the icon is centred on the
        // full height.
        int icon_right = label_left - iconmargin;
        int icon_top = (h - icon_height) / 2;
        mIcon.layout(icon_right - icon_width, icon_top,
                icon_right, icon_top + icon_height);
    }
}
