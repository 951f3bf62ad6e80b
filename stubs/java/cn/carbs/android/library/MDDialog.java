// Stand-in for the MDDialog library: a builder-made dialog on android.app.AlertDialog with a
// content view inflated from a layout, an optional title and positive/negative buttons.
package cn.carbs.android.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class MDDialog {

    private final AlertDialog mDialog;
    private final int mWidth;
    private final int mWidthMaxPx;

    private MDDialog(AlertDialog dialog, int width, int widthMaxPx) {
        mDialog = dialog;
        mWidth = width;
        mWidthMaxPx = widthMaxPx;
    }

    public void show() {
        mDialog.show();
        applyWidth();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    // The window width can only be set once the dialog is shown, else show() resets it.
    private void applyWidth() {
        Window window = mDialog.getWindow();
        if (window == null) {
            return;
        }
        int screenWidth = mDialog.getContext().getResources().getDisplayMetrics().widthPixels;
        int width;
        if (mWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
            width = screenWidth;
        } else if (mWidth > 0) {
            width = mWidth;
        } else if (mWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            // 0 keeps the width the dialog theme gives the window.
            return;
        }
        if (mWidthMaxPx > 0 && width > mWidthMaxPx) {
            width = mWidthMaxPx;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        window.setAttributes(params);
    }

    /** Called once with the inflated content view when the dialog is created. */
    public interface ContentViewOperator {
        void operate(View contentView);
    }

    /** Button click that also hands over the dialog's content view. */
    public interface OnMultiClickListener {
        void onClick(View clickedView, View contentView);
    }

    public static class Builder {

        private final Context mContext;
        private final int mWidth;
        private final int mWindowAnimations;

        private int mContentLayoutId;
        private ContentViewOperator mOperator;
        private CharSequence mTitle;
        private boolean mShowTitle = true;
        private boolean mShowButtons = true;
        private View.OnClickListener mPositiveListener;
        private View.OnClickListener mNegativeListener;
        private OnMultiClickListener mPositiveMultiListener;
        private OnMultiClickListener mNegativeMultiListener;
        private int mCornerRadiusDp = -1;
        private int mWidthMaxDp;

        private MDDialog mDialog;

        /**
         * @param width window width in px, or ViewGroup.LayoutParams.MATCH_PARENT / WRAP_CONTENT;
         *              0 keeps the dialog's default width
         */
        public Builder(Context context, int width) {
            this(context, width, 0);
        }

        /** @param windowAnimations style resource of the window enter/exit animations, 0 for none */
        public Builder(Context context, int width, int windowAnimations) {
            mContext = context;
            mWidth = width;
            mWindowAnimations = windowAnimations;
        }

        public Builder setContentView(int layoutResId) {
            mContentLayoutId = layoutResId;
            return this;
        }

        public Builder setContentViewOperator(ContentViewOperator operator) {
            mOperator = operator;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setShowTitle(boolean showTitle) {
            mShowTitle = showTitle;
            return this;
        }

        public Builder setShowButtons(boolean showButtons) {
            mShowButtons = showButtons;
            return this;
        }

        public Builder setPositiveButton(View.OnClickListener listener) {
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(View.OnClickListener listener) {
            mNegativeListener = listener;
            return this;
        }

        public Builder setPositiveButtonMultiListener(OnMultiClickListener listener) {
            mPositiveMultiListener = listener;
            return this;
        }

        public Builder setNegativeButtonMultiListener(OnMultiClickListener listener) {
            mNegativeMultiListener = listener;
            return this;
        }

        public Builder setBackgroundCornerRadius(int radiusDp) {
            mCornerRadiusDp = radiusDp;
            return this;
        }

        public Builder setWidthMaxDp(int widthMaxDp) {
            mWidthMaxDp = widthMaxDp;
            return this;
        }

        /** The dialog made by the last {@link #create()}, or null before it. */
        public MDDialog getDialog() {
            return mDialog;
        }

        public MDDialog create() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            final View contentView = mContentLayoutId != 0
                    ? LayoutInflater.from(builder.getContext()).inflate(mContentLayoutId, null)
                    : null;
            if (contentView != null) {
                builder.setView(contentView);
            }
            if (mShowTitle && mTitle != null) {
                builder.setTitle(mTitle);
            }
            if (mShowButtons) {
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        View clicked = ((AlertDialog) dialog).getButton(which);
                        if (mPositiveListener != null) {
                            mPositiveListener.onClick(clicked);
                        }
                        if (mPositiveMultiListener != null) {
                            mPositiveMultiListener.onClick(clicked, contentView);
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        View clicked = ((AlertDialog) dialog).getButton(which);
                        if (mNegativeListener != null) {
                            mNegativeListener.onClick(clicked);
                        }
                        if (mNegativeMultiListener != null) {
                            mNegativeMultiListener.onClick(clicked, contentView);
                        }
                    }
                });
            }
            AlertDialog dialog = builder.create();

            float density = mContext.getResources().getDisplayMetrics().density;
            Window window = dialog.getWindow();
            if (window != null) {
                if (mCornerRadiusDp >= 0) {
                    GradientDrawable shape = new GradientDrawable();
                    shape.setColor(themeBackgroundColor(dialog.getContext()));
                    shape.setCornerRadius(mCornerRadiusDp * density);
                    int inset = (int) (16 * density);
                    window.setBackgroundDrawable(new InsetDrawable(shape, inset, inset, inset, inset));
                }
                if (mWindowAnimations != 0) {
                    window.setWindowAnimations(mWindowAnimations);
                }
            }
            if (mOperator != null && contentView != null) {
                mOperator.operate(contentView);
            }
            mDialog = new MDDialog(dialog, mWidth, (int) (mWidthMaxDp * density));
            return mDialog;
        }

        // Keeps the dialog theme's background colour so its text colours stay readable.
        private static int themeBackgroundColor(Context themed) {
            TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
            try {
                return a.getColor(0, Color.WHITE);
            } finally {
                a.recycle();
            }
        }
    }
}
