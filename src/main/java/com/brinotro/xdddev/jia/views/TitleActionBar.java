/*
 * Builds a fixed-height bar in code from three tappable areas in a RelativeLayout: a left and a
 * right button, each holding an icon and a text of which at most one is shown, and a centred title
 * with an optional icon. init creates every view once and hides them. setTitleActionBar and the
 * setters then switch the children between VISIBLE, INVISIBLE and GONE, while the two side layouts
 * only ever become VISIBLE or INVISIBLE. Each area's click goes through notifyClicked to the
 * single listener as LEFT, MIDDLE or RIGHT. buildTitleMenu lazily creates one MagicMenu and an
 * arrow whose direction follows the menu's open state, and the menu methods act only once it
 * exists.
 */
package com.brinotro.xdddev.jia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.ui.widget.ShapeIconDrawable;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.widget.MagicMenu;
import com.brinotro.xdddev.jia.ui.widget.TitleBarPopupWindow;

/**
 * The title bar of the screens: a left button (back text or an icon), the title in the middle and
 * a right button (text or icon). Clicks are reported as LEFT, MIDDLE or RIGHT. The middle can
 * open a drop-down menu built with buildTitleMenu.
 */
public class TitleActionBar extends RelativeLayout {

	public enum TitleButton {
		LEFT, MIDDLE, RIGHT
	}

	/**
	 * At most one listener is held; setting a new one replaces the old.
	 */
	public interface TitleActionBarListener {
		void onActionButtonClicked(TitleButton clicked);
	}

	// Type 3 has only the left button; 1 (and 4, the tab pages' bar whose left icon is the menu)
	// show both sides.
	private static final int TYPE_LEFT_ONLY = 3;

	private static final int TITLE_TEXT_SIZE_SP = 18;
	private static final int BUTTON_TEXT_SIZE_SP = 15;
	/**
	 * Used as the height forced in onMeasure and as each side button's minimum width, so an
	 * icon-only side button is a square touch area.
	 */
	private static final int BAR_HEIGHT_DP = 48;

	private LinearLayout mLeftLayout;
	private ImageView mLeftIcon;
	private TextView mLeftText;
	private LinearLayout mMiddleLayout;
	private TextView mTitleText;
	private ImageView mMiddleIcon;
	private LinearLayout mRightLayout;
	private ImageView mRightIcon;
	private TextView mRightText;

	private TitleActionBarListener mListener;
	/**
	 * Checked in the right click listener as well as through setEnabled, because performClick
	 * reaches a listener even on a disabled view.
	 */
	private boolean mRightClickable = true;

	/**
	 * Null until the first buildTitleMenu. Every menu method checks it, and setTitleActionBar
	 * shows the arrow only once it is set.
	 */
	private MagicMenu mMenu;
	/**
	 * Created together with mMenu and placed in mMiddleIcon. The menu's status listener flips this
	 * same instance, so the icon must keep holding it.
	 */
	private ArrowDrawable mMenuArrow;
	// Kept for getMenuFocus while no menu is built.
	private int mMenuFocus = -1;

	public TitleActionBar(Context context) {
		super(context);
		init(context);
	}

	public TitleActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TitleActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Called from every constructor. All sizes go through dp so they scale with screen density.
	 */
	private void init(Context context) {
		setBackgroundColor(getResources().getColor(R.color.common_theme_color));
		setMinimumHeight(dp(BAR_HEIGHT_DP));
		int padding = dp(6);

		mLeftLayout = createButtonLayout(context);
		mLeftIcon = createIcon(context);
		mLeftText = createButtonText(context);
		// Only the text form of the left button shows the chevron; the icon form has none.
		mLeftText.setCompoundDrawablesWithIntrinsicBounds(new ChevronDrawable(dp(10), dp(16), dp(2)), null, null, null);
		mLeftText.setCompoundDrawablePadding(dp(4));
		mLeftLayout.addView(mLeftIcon);
		mLeftLayout.addView(mLeftText);
		RelativeLayout.LayoutParams leftLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		leftLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftLp.addRule(RelativeLayout.CENTER_VERTICAL);
		// Left, right, then middle. This order makes the right layout child index 1, which
		// Screens.clickTitleRight relies on, and draws the title above the side buttons.
		addView(mLeftLayout, leftLp);

		mRightLayout = createButtonLayout(context);
		mRightIcon = createIcon(context);
		mRightText = createButtonText(context);
		mRightLayout.addView(mRightIcon);
		mRightLayout.addView(mRightText);
		RelativeLayout.LayoutParams rightLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rightLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightLp.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(mRightLayout, rightLp);

		mMiddleLayout = new LinearLayout(context);
		mMiddleLayout.setOrientation(LinearLayout.HORIZONTAL);
		mMiddleLayout.setGravity(Gravity.CENTER);
		mMiddleLayout.setPadding(padding, 0, padding, 0);
		mTitleText = new TextView(context);
		mTitleText.setTextColor(Color.WHITE);
		mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SIZE_SP);
		mTitleText.setSingleLine(true);
		mTitleText.setEllipsize(TextUtils.TruncateAt.END);
		// The title may not run under the side buttons, whatever their width.
		mTitleText.setMaxWidth(getResources().getDisplayMetrics().widthPixels / 2);
		mMiddleIcon = createIcon(context);
		mMiddleIcon.setPadding(dp(4), 0, 0, 0);
		mMiddleLayout.addView(mTitleText);
		mMiddleLayout.addView(mMiddleIcon);
		RelativeLayout.LayoutParams midLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		midLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(mMiddleLayout, midLp);

		mLeftLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyClicked(TitleButton.LEFT);
			}
		});
		// The middle click only reports MIDDLE; opening the menu is left to showMenu.
		mMiddleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyClicked(TitleButton.MIDDLE);
			}
		});
		mRightLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A disabled right button swallows the click.
				if (mRightClickable) {
					notifyClicked(TitleButton.RIGHT);
				}
			}
		});

		// Everything starts hidden until setTitleActionBar chooses what each side shows.
		mLeftIcon.setVisibility(View.GONE);
		mLeftText.setVisibility(View.GONE);
		mMiddleIcon.setVisibility(View.GONE);
		mRightIcon.setVisibility(View.GONE);
		mRightText.setVisibility(View.GONE);
		mLeftLayout.setVisibility(View.INVISIBLE);
		mRightLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * For example, wrap_content inside a 600px parent arrives as AT_MOST 600 and is measured at
	 * exactly dp(48), which is 144px at density 3. match_parent or a fixed height arrives as
	 * EXACTLY and is kept.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Under wrap_content the bar keeps its standard height instead of shrinking to the text.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(dp(BAR_HEIGHT_DP), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Clicks made before a listener is set are dropped.
	 */
	private void notifyClicked(TitleButton button) {
		if (mListener != null) {
			mListener.onActionButtonClicked(button);
		}
	}

	private LinearLayout createButtonLayout(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(dp(12), 0, dp(12), 0);
		layout.setMinimumWidth(dp(BAR_HEIGHT_DP));
		// StateListDrawable uses the first entry that matches, and the empty state set matches
		// every state. The pressed entry must therefore come first, or its translucent black
		// highlight would never show.
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0x33000000));
		bg.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
		layout.setBackgroundDrawable(bg);
		return layout;
	}

	private ImageView createIcon(Context context) {
		ImageView icon = new ImageView(context);
		// CENTER_INSIDE only scales down, so icons are fitted within 32dp per side but never
		// enlarged.
		icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		icon.setAdjustViewBounds(true);
		icon.setMaxHeight(dp(32));
		icon.setMaxWidth(dp(32));
		return icon;
	}

	private TextView createButtonText(Context context) {
		TextView text = new TextView(context);
		text.setTextColor(Color.WHITE);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, BUTTON_TEXT_SIZE_SP);
		text.setSingleLine(true);
		text.setGravity(Gravity.CENTER_VERTICAL);
		return text;
	}

	/**
	 * Rounds to the nearest pixel: at density 1.75, dp(6) is 10.5 + 0.5 = 11.0, giving 11; at 1.5,
	 * dp(10) is 15.0 + 0.5, giving 15.
	 */
	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setTitleActionBarListener(TitleActionBarListener listener) {
		mListener = listener;
	}

	public void setTitleActionBar(int type, String leftText, int leftImgRes, String title, String rightText) {
		// Shorthand with no middle or right icon; the left icon is still honoured.
		setTitleActionBar(type, leftText, leftImgRes, title, 0, rightText, 0);
	}

	/**
	 * Resource ids of 0 or below (callers pass -1 too) mean "no icon". An icon wins over the text
	 * on the same side.
	 */
	public void setTitleActionBar(int type, String leftText, int leftImgRes, String title, int midImgRes,
			String rightText, int rightImgRes) {
		if (leftImgRes > 0) {
			mLeftIcon.setImageResource(leftImgRes);
			mLeftIcon.setVisibility(View.VISIBLE);
			mLeftText.setVisibility(View.GONE);
			mLeftLayout.setVisibility(View.VISIBLE);
		} else if (leftText != null) {
			mLeftText.setText(leftText);
			mLeftText.setVisibility(View.VISIBLE);
			mLeftIcon.setVisibility(View.GONE);
			mLeftLayout.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE, so the title stays centred.
			mLeftLayout.setVisibility(View.INVISIBLE);
		}

		setMiddleText(title);
		// An explicit middle icon wins over the menu arrow. Once the menu exists, calls without
		// one put the arrow back.
		if (midImgRes > 0) {
			mMiddleIcon.setImageResource(midImgRes);
			mMiddleIcon.setVisibility(View.VISIBLE);
		} else if (mMenu != null) {
			mMiddleIcon.setImageDrawable(mMenuArrow);
			mMiddleIcon.setVisibility(View.VISIBLE);
		} else {
			mMiddleIcon.setVisibility(View.GONE);
		}

		// Both right children are reset first, so content from an earlier call or from
		// setRightText never lingers.
		mRightIcon.setVisibility(View.GONE);
		mRightText.setVisibility(View.GONE);
		boolean hasRight = false;
		// With type 3, any right text or icon passed in is ignored and the right side stays
		// INVISIBLE.
		if (type != TYPE_LEFT_ONLY) {
			if (rightImgRes > 0) {
				mRightIcon.setImageResource(rightImgRes);
				mRightIcon.setVisibility(View.VISIBLE);
				hasRight = true;
			} else if (rightText != null) {
				mRightText.setText(rightText);
				mRightText.setVisibility(View.VISIBLE);
				hasRight = true;
			}
		}
		mRightLayout.setVisibility(hasRight ? View.VISIBLE : View.INVISIBLE);
		// Every call re-enables the right button, so a caller that wants it disabled must call
		// setRightButtonClickable(false) afterwards.
		setRightButtonClickable(true);
	}

	public void setMiddleText(String title) {
		// Does not undo the two-line mode that the subtitle overload sets.
		mTitleText.setText(title == null ? "" : title);
	}

	/**
	 * The subtitle goes on a second, smaller line under the title.
	 */
	public void setMiddleText(String title, String subTitle) {
		// For title "Tasks" and subtitle "3 new", start is 5 and the text becomes "Tasks\n3 new"
		// of length 11. The span from 5 to 11 shrinks the line break and subtitle to 70%. A null
		// or empty subtitle leaves the title alone.
		SpannableStringBuilder text = new SpannableStringBuilder(title == null ? "" : title);
		if (!TextUtils.isEmpty(subTitle)) {
			int start = text.length();
			text.append('\n').append(subTitle);
			text.setSpan(new RelativeSizeSpan(0.7f), start, text.length(), 0);
		}
		mTitleText.setSingleLine(false);
		mTitleText.setMaxLines(2);
		mTitleText.setText(text);
	}

	public void setRightButtonClickable(boolean clickable) {
		// Changes only how the right button looks and reacts, not whether it is shown.
		mRightClickable = clickable;
		mRightLayout.setEnabled(clickable);
		mRightText.setEnabled(clickable);
		// Dimmed while disabled, so the user can tell it will not react.
		float alpha = clickable ? 1f : 0.4f;
		mRightText.setAlpha(alpha);
		mRightIcon.setAlpha(alpha);
	}

	/**
	 * A right button with neither text nor icon stays hidden, so no invisible button can be hit.
	 */
	public void setRightVisible(boolean visible) {
		// After setTitleActionBar with type 3, both right children are GONE, so
		// setRightVisible(true) keeps the layout INVISIBLE.
		boolean hasContent = mRightIcon.getVisibility() == View.VISIBLE
				|| mRightText.getVisibility() == View.VISIBLE;
		mRightLayout.setVisibility(visible && hasContent ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Takes View.VISIBLE, INVISIBLE or GONE. GONE keeps the space, so the title does not move.
	 */
	public void setRightVisible(int visibility) {
		// Any value other than VISIBLE hides the right side.
		setRightVisible(visibility == View.VISIBLE);
	}

	public void setRightText(String text) {
		// Shows the right side regardless of the bar's type and leaves the clickable state as it
		// was.
		mRightText.setText(text);
		mRightText.setVisibility(View.VISIBLE);
		mRightIcon.setVisibility(View.GONE);
		mRightLayout.setVisibility(View.VISIBLE);
	}

	public void setRightImage(int resId) {
		// Like setRightText, but the resource is used without the > 0 check of setTitleActionBar.
		mRightIcon.setImageResource(resId);
		mRightIcon.setVisibility(View.VISIBLE);
		mRightText.setVisibility(View.GONE);
		mRightLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the drop-down menu that opens under the bar. A small arrow next to the title shows
	 * that it can be opened, and points up while the menu is open.
	 */
	public void buildTitleMenu(BaseActivity activity, String[] labels,
			TitleBarPopupWindow.MenuItemOnClickListener listener, int focus) {
		// The menu, its arrow and the status listener are created only on the first call. Later
		// calls reuse them and replace only the items and the click listener.
		if (mMenu == null) {
			mMenu = new MagicMenu(activity, this);
			mMenuArrow = new ArrowDrawable(dp(10), dp(6));
			mMenu.setStatusChangeListener(new TitleBarPopupWindow.MenuStatusChangeListener() {
				@Override
				public void onMenuStatusChanged(TitleBarPopupWindow popupwindow, boolean open) {
					mMenuArrow.setPointUp(open);
				}
			});
		}
		// A negative focus becomes 0. mMenuFocus is then read back from the menu, so a position
		// given to setMenuFocus before this call is overwritten.
		mMenu.setItems(labels, focus < 0 ? 0 : focus);
		mMenu.setItemOnClickListener(listener);
		mMenuFocus = mMenu.getFocusedPosition();
		// Shows the arrow at once, without waiting for the next setTitleActionBar.
		mMiddleIcon.setImageDrawable(mMenuArrow);
		mMiddleIcon.setVisibility(View.VISIBLE);
	}

	public void showMenu() {
		// Does nothing before buildTitleMenu, while already open, or while the menu reports itself
		// disabled.
		if (mMenu != null && !mMenu.isOpened() && !mMenu.isDisabled()) {
			mMenu.open();
		}
	}

	public void hideMenu() {
		if (mMenu != null && mMenu.isOpened()) {
			mMenu.close();
		}
	}

	public int getMenuFocus() {
		// Returns -1 before any menu is built, unless setMenuFocus gave a position.
		return mMenu != null ? mMenu.getFocusedPosition() : mMenuFocus;
	}

	public void setMenuFocus(int position) {
		// Stored even without a menu, so getMenuFocus can return it until buildTitleMenu
		// overwrites it.
		mMenuFocus = position;
		if (mMenu != null) {
			mMenu.setFocus(position);
		}
	}

	/**
	 * The "<" drawn in front of a text left button.
	 */
	private static class ChevronDrawable extends ShapeIconDrawable {

		ChevronDrawable(int width, int height, int stroke) {
			super(width, height);
			// mPaint and mPath are not declared here; they come from ShapeIconDrawable.
			mPaint.setColor(Color.WHITE);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(stroke);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
		}

		@Override
		public void draw(Canvas canvas) {
			Rect b = getBounds();
			// The round caps and join reach half a stroke past the path, so insetting by a full
			// stroke keeps them inside the bounds. With a 4px stroke, they reach 2px past the path
			// against a 4px inset.
			float inset = mPaint.getStrokeWidth();
			mPath.reset();
			// Top right, then the middle of the left edge, then bottom right: an open angle
			// pointing left.
			mPath.moveTo(b.right - inset, b.top + inset);
			mPath.lineTo(b.left + inset, b.exactCenterY());
			mPath.lineTo(b.right - inset, b.bottom - inset);
			canvas.drawPath(mPath, mPaint);
		}
	}

	/**
	 * The small triangle beside a title that opens a menu.
	 */
	private static class ArrowDrawable extends ShapeIconDrawable {
		private boolean mPointUp;

		ArrowDrawable(int width, int height) {
			super(width, height);
			mPaint.setColor(Color.WHITE);
			mPaint.setStyle(Paint.Style.FILL);
		}

		void setPointUp(boolean up) {
			mPointUp = up;
			// Asks whatever view holds this drawable to redraw, so the arrow turns as soon as the
			// menu opens or closes.
			invalidateSelf();
		}

		@Override
		public void draw(Canvas canvas) {
			Rect b = getBounds();
			mPath.reset();
			// Up puts the base along the bottom edge and the apex at the top centre; down mirrors
			// it. The path is closed and filled.
			if (mPointUp) {
				mPath.moveTo(b.left, b.bottom);
				mPath.lineTo(b.right, b.bottom);
				mPath.lineTo(b.exactCenterX(), b.top);
			} else {
				mPath.moveTo(b.left, b.top);
				mPath.lineTo(b.right, b.top);
				mPath.lineTo(b.exactCenterX(), b.bottom);
			}
			mPath.close();
			canvas.drawPath(mPath, mPaint);
		}
	}
}
