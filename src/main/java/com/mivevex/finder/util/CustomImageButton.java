/*
 * Draws a caption over the normal image button: after the image is painted, the stored text is
 * wrapped into a centered block and drawn at a fixed offset, and each setter triggers a redraw.
 */
package com.mivevex.finder.util;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CustomImageButton extends ImageButton {
    /**
     * Defaults of empty text, color 0 and size 0 draw nothing visible until the setters are
     * called.
     */
    private String _text = "";
    private int _color = 0;
    private float _textsize = 0.0f;
    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        this._text = text;
        invalidate();
    }

    public void setColor(int color) {
        this._color = color;
        invalidate();
    }

    public void setTextSize(float textSize) {
    	this._textsize = textSize;
    	invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(_color);
        textPaint.setTextSize(_textsize);
        textPaint.setTextScaleX(0.7f);
        // Text wraps at a fixed 250-pixel width with no extra line spacing, whatever the view's
        // actual size.
        StaticLayout layout = new StaticLayout(_text,
         		 textPaint,
         		 250,
         		 Layout.Alignment.ALIGN_CENTER,
         		 1.0f,
         		 0.0f,
         		 false);
        
        // Saving and restoring keeps the translation from shifting anything drawn on the canvas
        // afterwards.
        canvas.save();
        canvas.translate(40, 100);
        layout.draw(canvas);        
        canvas.restore();
    }
}
