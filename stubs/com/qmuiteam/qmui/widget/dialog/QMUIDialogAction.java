/*
 * Stand-in for QMUI 1.x's dialog action (com.qmuiteam.qmui.widget.dialog.QMUIDialogAction; Maven
 * Central only has the androidx 2.x line): one button of a QMUIDialog.
 */
package com.qmuiteam.qmui.widget.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

public class QMUIDialogAction {
    /**
     * A destructive action; its button text is red.
     */
    public static final int ACTION_PROP_NEGATIVE = 2;

    public interface ActionListener {
        void onClick(QMUIDialog dialog, int index);
    }

    private final int iconRes;
    private final CharSequence text;
    private final int prop;
    private final ActionListener listener;

    QMUIDialogAction(int iconRes, CharSequence text, int prop, ActionListener listener) {
        this.iconRes = iconRes;
        this.text = text;
        this.prop = prop;
        this.listener = listener;
    }

    Button buildButton(Context context, final QMUIDialog dialog, final int index) {
        Button button = new Button(context);
        button.setText(text);
        if (iconRes != 0) {
            button.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        }
        if (prop == ACTION_PROP_NEGATIVE) {
            button.setTextColor(Color.RED);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(dialog, index);
                }
            }
        });
        return button;
    }
}
