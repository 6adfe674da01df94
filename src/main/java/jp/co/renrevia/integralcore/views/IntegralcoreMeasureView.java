/*
 * A View that calls Integralcore.send with its context when built through the one- or two-argument
 * constructors. Android uses those for creation in code and for inflation from XML. The three- and
 * four-argument constructors do not send. The size and draw overrides only defer to View, so it
 * draws nothing of its own. The permission annotations state that callers need internet and
 * network-state access.
 */
package jp.co.renrevia.integralcore.views;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.annotation.RequiresPermission;
import android.util.AttributeSet;
import android.view.View;

import jp.co.renrevia.integralcore.Integralcore;

/**
 * 計測用View
 */
public class IntegralcoreMeasureView extends View {

    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
    public IntegralcoreMeasureView(Context context) {
        super(context);
        // getContext() returns the context just handed to super, so the send uses the caller's
        // context.
        Integralcore.send(getContext());
    }

    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
    public IntegralcoreMeasureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Integralcore.send(getContext());
    }

    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
    public IntegralcoreMeasureView(Context context, AttributeSet attrs, int defStyle) {
        // Unlike the two constructors above, this path does not call Integralcore.send.
        super(context, attrs, defStyle);
    }
    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IntegralcoreMeasureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Restricted to API 21 and later by the TargetApi mark, and it also does not send.
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
