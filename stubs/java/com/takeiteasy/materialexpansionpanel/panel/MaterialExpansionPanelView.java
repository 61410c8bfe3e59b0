// Stand-in for the unserved library Material expansion panel (com.takeiteasy.materialexpansionpanel),
// written from the app's calls: a collapsible panel with a title row (tapping it toggles), a one-line
// subtitle that previews the content while collapsed, a content area (a content text plus any child
// views given in the layout) and a button row that closes the panel.
package com.takeiteasy.materialexpansionpanel.panel;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialExpansionPanelView extends LinearLayout {

    private TextView titleView;
    private TextView subTitleView;
    private TextView indicatorView;
    private LinearLayout contentLayout;
    private TextView contentTextView;
    private LinearLayout buttonLayout;

    private boolean expanded = true;
    private boolean showButtons = true;
    private boolean showSubTitle = true;
    private boolean marginAdjustment = true;
    private int collapsedTopMargin = -1;
    private int collapsedBottomMargin;

    public MaterialExpansionPanelView(Context context) {
        super(context);
        init(context);
    }

    public MaterialExpansionPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        int padding = dp(16);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setPadding(padding, padding, padding, padding);
        header.setClickable(true);
        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        });

        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        subTitleView = new TextView(context);
        subTitleView.setSingleLine(true);
        subTitleView.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(titleView);
        titles.addView(subTitleView);
        header.addView(titles, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        indicatorView = new TextView(context);
        indicatorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        header.addView(indicatorView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(VERTICAL);
        contentLayout.setPadding(padding, 0, padding, padding);
        contentTextView = new TextView(context);
        contentTextView.setVisibility(GONE);
        contentLayout.addView(contentTextView);

        buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(HORIZONTAL);
        buttonLayout.setPadding(padding, 0, padding, padding);
        Button closeButton = new Button(context);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapse();
            }
        });
        buttonLayout.addView(closeButton);

        super.addView(header, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        super.addView(contentLayout, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        super.addView(buttonLayout, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateState();
    }

    /**
     * Child views given in a layout go into the content area, below the content text.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (contentLayout == null) {
            super.addView(child, index, params);
        } else {
            contentLayout.addView(child, index < 0 ? -1 : index + 1, params);
        }
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setContentText(String text) {
        contentTextView.setText(text);
        contentTextView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        subTitleView.setText(text);
        updateState();
    }

    /**
     * When on, an expanded panel gets extra space above and below it.
     */
    public void enableMarginAdjustment(boolean enable) {
        marginAdjustment = enable;
        updateMargins();
    }

    public void hideButtons() {
        showButtons = false;
        updateState();
    }

    public void hideSubTitle() {
        showSubTitle = false;
        updateState();
    }

    public void collapse() {
        expanded = false;
        updateState();
    }

    public void expand() {
        expanded = true;
        updateState();
    }

    private void updateState() {
        contentLayout.setVisibility(expanded ? VISIBLE : GONE);
        buttonLayout.setVisibility(expanded && showButtons ? VISIBLE : GONE);
        subTitleView.setVisibility(!expanded && showSubTitle && subTitleView.length() > 0 ? VISIBLE : GONE);
        indicatorView.setText(expanded ? "\u25B2" : "\u25BC");
        updateMargins();
    }

    private void updateMargins() {
        if (!(getLayoutParams() instanceof MarginLayoutParams)) {
            return;
        }
        MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
        if (collapsedTopMargin == -1) {
            collapsedTopMargin = params.topMargin;
            collapsedBottomMargin = params.bottomMargin;
        }
        int extra = marginAdjustment && expanded ? dp(16) : 0;
        params.topMargin = collapsedTopMargin + extra;
        params.bottomMargin = collapsedBottomMargin + extra;
        setLayoutParams(params);
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
