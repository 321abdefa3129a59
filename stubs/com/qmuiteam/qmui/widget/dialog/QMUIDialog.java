/*
 * Stand-in for QMUI 1.x's dialog and its builders (com.qmuiteam.qmui.widget.dialog.QMUIDialog;
 * Maven Central only has the androidx 2.x line, which lacks them). A plain Dialog whose content is
 * built in code: a title TextView, then the builder's content (a message, a list of radio buttons
 * or check boxes, or an EditText), then a row of action Buttons, so every choice is a view that can
 * be found by its text and clicked.
 */
package com.qmuiteam.qmui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.ArrayList;
import java.util.List;

public class QMUIDialog extends Dialog {

    public QMUIDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Common part of the builders; the setters return the concrete builder so calls chain.
     */
    @SuppressWarnings("unchecked")
    public static abstract class QMUIDialogBuilder<T extends QMUIDialogBuilder> {
        protected final Context mContext;
        private String mTitle;
        private boolean mCanceledOnTouchOutside = true;
        private final List<QMUIDialogAction> mActions = new ArrayList<>();

        public QMUIDialogBuilder(Context context) {
            mContext = context;
        }

        public T setTitle(String title) {
            mTitle = title;
            return (T) this;
        }

        public T setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            mCanceledOnTouchOutside = canceledOnTouchOutside;
            return (T) this;
        }

        public T addAction(CharSequence str, QMUIDialogAction.ActionListener listener) {
            // prop 0: a plain action
            return addAction(0, str, 0, listener);
        }

        public T addAction(int iconRes, CharSequence str, int prop, QMUIDialogAction.ActionListener listener) {
            mActions.add(new QMUIDialogAction(iconRes, str, prop, listener));
            return (T) this;
        }

        public QMUIDialog create() {
            QMUIDialog dialog = new QMUIDialog(mContext);
            int padding = QMUIDisplayHelper.dp2px(mContext, 16);
            LinearLayout root = new LinearLayout(mContext);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(padding, padding, padding, padding);
            if (mTitle != null) {
                TextView title = new TextView(mContext);
                title.setText(mTitle);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                root.addView(title);
            }
            onCreateContent(dialog, root);
            if (!mActions.isEmpty()) {
                LinearLayout actions = new LinearLayout(mContext);
                actions.setOrientation(LinearLayout.HORIZONTAL);
                actions.setGravity(Gravity.END);
                for (int i = 0; i < mActions.size(); i++) {
                    actions.addView(mActions.get(i).buildButton(mContext, dialog, i));
                }
                root.addView(actions);
            }
            dialog.setContentView(root);
            dialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
            return dialog;
        }

        protected abstract void onCreateContent(QMUIDialog dialog, LinearLayout parent);
    }

    public static class MessageDialogBuilder extends QMUIDialogBuilder<MessageDialogBuilder> {
        private CharSequence mMessage;

        public MessageDialogBuilder(Context context) {
            super(context);
        }

        public MessageDialogBuilder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        @Override
        protected void onCreateContent(QMUIDialog dialog, LinearLayout parent) {
            if (mMessage != null) {
                TextView message = new TextView(mContext);
                message.setText(mMessage);
                parent.addView(message);
            }
        }
    }

    public static class EditTextDialogBuilder extends QMUIDialogBuilder<EditTextDialogBuilder> {
        private final EditText mEditText;

        public EditTextDialogBuilder(Context context) {
            super(context);
            mEditText = new EditText(context);
        }

        public EditTextDialogBuilder setDefaultText(CharSequence text) {
            mEditText.setText(text);
            return this;
        }

        public EditTextDialogBuilder setInputType(int inputType) {
            mEditText.setInputType(inputType);
            return this;
        }

        public EditText getEditText() {
            return mEditText;
        }

        @Override
        protected void onCreateContent(QMUIDialog dialog, LinearLayout parent) {
            parent.addView(mEditText);
        }
    }

    /**
     * Builders whose content is a list of items, one checkable view per item.
     */
    public static abstract class MenuBaseDialogBuilder<T extends QMUIDialogBuilder> extends QMUIDialogBuilder<T> {
        protected CharSequence[] mItems = new CharSequence[0];
        protected DialogInterface.OnClickListener mListener;
        protected final List<CompoundButton> mItemViews = new ArrayList<>();

        public MenuBaseDialogBuilder(Context context) {
            super(context);
        }

        @SuppressWarnings("unchecked")
        public T addItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            mItems = items;
            mListener = listener;
            return (T) this;
        }

        @Override
        protected void onCreateContent(final QMUIDialog dialog, LinearLayout parent) {
            LinearLayout list = new LinearLayout(mContext);
            list.setOrientation(LinearLayout.VERTICAL);
            mItemViews.clear();
            for (int i = 0; i < mItems.length; i++) {
                final int index = i;
                CompoundButton item = createItemView(i);
                item.setText(mItems[i]);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClick(index);
                        if (mListener != null) {
                            mListener.onClick(dialog, index);
                        }
                    }
                });
                mItemViews.add(item);
                list.addView(item);
            }
            ScrollView scroll = new ScrollView(mContext);
            scroll.addView(list);
            parent.addView(scroll);
        }

        protected abstract CompoundButton createItemView(int index);

        protected abstract void onItemClick(int index);
    }

    public static class CheckableDialogBuilder extends MenuBaseDialogBuilder<CheckableDialogBuilder> {
        private int mCheckedIndex = -1;

        public CheckableDialogBuilder(Context context) {
            super(context);
        }

        public CheckableDialogBuilder setCheckedIndex(int checkedIndex) {
            mCheckedIndex = checkedIndex;
            return this;
        }

        @Override
        protected CompoundButton createItemView(int index) {
            RadioButton item = new RadioButton(mContext);
            item.setChecked(index == mCheckedIndex);
            return item;
        }

        @Override
        protected void onItemClick(int index) {
            mCheckedIndex = index;
            for (int i = 0; i < mItemViews.size(); i++) {
                mItemViews.get(i).setChecked(i == index);
            }
        }
    }

    public static class MultiCheckableDialogBuilder extends MenuBaseDialogBuilder<MultiCheckableDialogBuilder> {
        private int[] mCheckedItems = new int[0];

        public MultiCheckableDialogBuilder(Context context) {
            super(context);
        }

        public MultiCheckableDialogBuilder setCheckedItems(int[] checkedItems) {
            mCheckedItems = checkedItems;
            return this;
        }

        /**
         * The checked items, in list order.
         */
        public int[] getCheckedItemIndexes() {
            if (mItemViews.isEmpty()) {
                return mCheckedItems;
            }
            List<Integer> checked = new ArrayList<>();
            for (int i = 0; i < mItemViews.size(); i++) {
                if (mItemViews.get(i).isChecked()) {
                    checked.add(i);
                }
            }
            int[] indexes = new int[checked.size()];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = checked.get(i);
            }
            return indexes;
        }

        @Override
        protected CompoundButton createItemView(int index) {
            CheckBox item = new CheckBox(mContext);
            for (int checked : mCheckedItems) {
                if (checked == index) {
                    item.setChecked(true);
                }
            }
            return item;
        }

        @Override
        protected void onItemClick(int index) {
            // the check box has already toggled itself
        }
    }
}
