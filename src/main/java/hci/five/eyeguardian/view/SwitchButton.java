package hci.five.eyeguardian.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import hci.five.eyeguardian.R;

/**
 * On/off switch: the state drawable fills the frame and shows the checked state, and the slider
 * sits at the right when on and at the left when off. Only a click tells the listener;
 * setChecked changes the state quietly.
 */
public class SwitchButton extends CompoundButton {

    private Drawable sliderDrawable;
    private OnCheckedChangeListener listener;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton);
        setBackground(typedArray.getDrawable(R.styleable.SwitchButton_stateDrawable));
        sliderDrawable = typedArray.getDrawable(R.styleable.SwitchButton_sliderDrawable);
        // The TypedArray must be recycled, and only after both drawables have been read from it.
        typedArray.recycle();
        // Without this, a touch never reaches performClick.
        setClickable(true);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // Kept in this class instead of handed to CompoundButton, which is why setChecked notifies
        // nobody.
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // super toggles the checked state first, so the listener receives the new state.
        boolean handled = super.performClick();
        if (listener != null) {
            listener.onCheckedChanged(this, isChecked());
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sliderDrawable != null) {
            int size = getHeight();
            // The slider is a square as tall as the view. At 120 × 40 it spans 80 to 120 when on
            // and 0 to 40 when off.
            int left = isChecked() ? getWidth() - size : 0;
            sliderDrawable.setBounds(left, 0, left + size, size);
            sliderDrawable.draw(canvas);
        }
    }
}
