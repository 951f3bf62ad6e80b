/*
 * Creates or edits a child's profile. Name, birthday, gender and relation appear as rows prefilled
 * from intent extras, and each row opens its own picker or dialog that writes the chosen value
 * back into the row. The done button sends all the values to the server. If a kid id was passed
 * in, the request is a PUT to that kid's URL; otherwise a POST creates a new kid. submit reads the
 * values back from the row texts, except gender, whose server value is kept in the separate sex
 * field. On success the activity returns result code 1 and finishes; on an error response it stays
 * open.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.carbs.android.library.MDDialog;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.newadd.Exception.ExceptionUtils;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.utils.ClearEditText;
import com.brinotro.xdddev.jia.newadd.utils.Timerutils.PopBirthHelper;
import com.brinotro.xdddev.jia.newadd.view.ActionSheetDialog;
import com.brinotro.xdddev.jia.newadd.view.SuperTextView;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.PutRequest;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BabyEditActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
	@Bind(R.id.baby_edit_name)
	SuperTextView babyName;
	@Bind(R.id.baby_edit_bir)
	SuperTextView babyBir;
	@Bind(R.id.baby_edit_sex)
	SuperTextView babySex;
	@Bind(R.id.baby_edit_real)
	SuperTextView babyReal;
	@Bind(R.id.baby_edit_icon)
	SuperTextView babyIcon;
	@Bind(R.id.baby_edit_done)
	TextView babyEditDone;

	private Button btnDone;

	/**
	 * onCreate replaces these empty defaults with the intent extras, so each one is null when its
	 * extra is absent.
	 */
	private String edit_kid_name = "";
	private String edit_kid_sex = "";
	private String edit_kid_bir = "";
	private String edit_kid_relation = "";
	private String edit_kid_id = "";
	/**
	 * Birthday in seconds since the epoch, refreshed from the birthday row text on each done tap.
	 */
	private long mBirthday;

	private ClearEditText cetEditName;
	private PopBirthHelper popBirthHelper;
	/**
	 * sex is the value sent as gender (male, female or secret), and sexShow is the label shown in
	 * the gender row. They start at secret and its label and always change together.
	 */
	private String sex = "secret";
	private String sexShow = "保密";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baby_edit);
		ButterKnife.bind(this);
		edit_kid_name = getIntent().getStringExtra("EDIT_KID_NAME");
		edit_kid_sex = getIntent().getStringExtra("EDIT_KID_SEX");
		edit_kid_bir = getIntent().getStringExtra("EDIT_KID_BIR");
		edit_kid_relation = getIntent().getStringExtra("EDIT_KID_RELATION");
		edit_kid_id = getIntent().getStringExtra("EDIT_KID_ID");
		// setView must run after the extras are read, because it prefills the rows from them; the
		// row and done listeners are attached afterwards.
		setView();
		setClick();
		submit();
	}

	private void submit() {
		babyEditDone.setOnClickListener(new View.OnClickListener() {
			private String url;

			@Override
			public void onClick(View v) {
				try {
					// If the row text does not parse, the exception is printed, mBirthday keeps
					// its last value (0 before any successful parse), and the request is still
					// sent.
					mBirthday = ConverToDate(babyBir.getRightText());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// No kid id yet: create a new kid, otherwise update the existing one
				if (edit_kid_id == null || edit_kid_id.equals("")) {
					// Inside this listener, "this" is the listener object, so the listener becomes
					// the request tag. Both branches send the same parameters: name and relation
					// straight from the row texts, birthday as a decimal string of seconds, an
					// empty avatar URL, gender from sex, lunar fixed at "0", and the auth header
					// from AccountDao.
					OkHttpUtils.post(NewUrls.NEW_POST_KIDS).tag(this).params("name", babyName.getRightText())
							.params("birthday", mBirthday + "").params("avatarUrl", "")
							.params("gender", sex).params("relation", babyReal.getRightText())
							.params("lunar", "0").headers("Authorization", AccountDao.getAuthHeader())
							.execute(new StringCallback() {
								@Override
								public void onError(boolean isFromCache, Call call, @Nullable Response response,
										@Nullable Exception e) {
									super.onError(isFromCache, call, response, e);
									// With no response there is no body to read, so only the base
									// error handling runs.
									if (response == null) {
										return;
									}
									ResponseBody body = response.body();
									try {
										// The error body is read fully as text and handed,
										// together with the babyBir view, to
										// ExceptionUtils.fromJsonUtils. The screen stays open so
										// the user can try again.
										String string = body.string().toString();
										ExceptionUtils.fromJsonUtils(babyBir, string);
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}

								@Override
								public void onResponse(boolean isFromCache, String s, Request request,
										@Nullable Response response) {
									setResult(1);
									finish();
								}
							});

				} else {
					// The PUT goes to the kids URL, then "/", then the kid id. Its callbacks
					// mirror the POST ones: on success it returns result 1 and finishes, and on
					// error it passes the body to ExceptionUtils.
					PutRequest request = OkHttpUtils.put(NewUrls.NEW_PUT_KIDS + "/" + edit_kid_id)
							.tag(this).params("name", babyName.getRightText()).params("birthday", mBirthday + "")
							.params("avatarUrl", "").params("gender", sex).params("relation", babyReal.getRightText())
							.params("lunar", "0").headers("Authorization", AccountDao.getAuthHeader());
					request.execute(new StringCallback() {
						@Override
						public void onResponse(boolean isFromCache, String s, Request request,
								@Nullable Response response) {
							setResult(1);
							finish();
						}

						@Override
						public void onError(boolean isFromCache, Call call, @Nullable Response response,
								@Nullable Exception e) {
							super.onError(isFromCache, call, response, e);
							if (response == null) {
								return;
							}
							ResponseBody body = response.body();
							try {
								String string = body.string().toString();
								ExceptionUtils.fromJsonUtils(babyBir, string);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					});
				}
			}
		});
	}

	private void setView() {
		TitleActionBar mTitleActionBar = (TitleActionBar) findViewById(R.id.baby_title);
		mTitleActionBar.setTitleActionBarListener(this);
		// The left button of this bar is handled in onActionButtonClicked, which closes the
		// screen.
		mTitleActionBar.setTitleActionBar(3, "返回", 0, "宝贝资料设置", null);
		babyName.setLeftString("宝宝姓名").setRightIcon(getResources().getDrawable(R.drawable.common_arrow))
				.setRightString(edit_kid_name);
		// Any value other than male or female shows and sends secret. A null or empty extra leaves
		// the secret defaults as they are.
		if (edit_kid_sex != null && !edit_kid_sex.isEmpty()) {
			if (edit_kid_sex.equals("male")) {
				sexShow = "男";
				sex = "male";
			} else if (edit_kid_sex.equals("female")) {
				sexShow = "女";
				sex = "female";
			} else {
				sexShow = "保密";
				sex = "secret";
			}
		}
		babySex.setLeftString("宝宝性别").setRightIcon(getResources().getDrawable(R.drawable.common_arrow))
				.setRightString(sexShow);
		babyReal.setLeftString("与宝宝关系").setRightIcon(getResources().getDrawable(R.drawable.common_arrow))
				.setRightString(edit_kid_relation);
		babyBir.setLeftString("宝宝生日").setRightIcon(getResources().getDrawable(R.drawable.common_arrow))
				.setRightString(edit_kid_bir);
		babyIcon.setLeftString("设置头像").setRightIcon(getResources().getDrawable(R.drawable.common_arrow));
	}

	private void setClick() {
		setBabyName();
		setBabyBir();
		setBabySex();
		setBabyRelation();
	}

	private void setBabyRelation() {
		babyReal.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
			public void onSuperTextViewClick() {
				super.onSuperTextViewClick();
				// Only two relations can be picked here. The prefilled relation from the intent
				// can be any string, and it is sent unchanged unless the user picks again.
				new ActionSheetDialog(BabyEditActivity.this).builder().setCancelable(false).setCanceledOnTouchOutside(
						false).addSheetItem("爸爸", ActionSheetDialog.SheetItemColor.Blue,
								new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										babyReal.setRightString("爸爸");
									}
								}).addSheetItem("妈妈", ActionSheetDialog.SheetItemColor.Blue,
										new ActionSheetDialog.OnSheetItemClickListener() {
											@Override
											public void onClick(int which) {
												babyReal.setRightString("妈妈");
											}
										}).show();
			}
		});
	}

	private void setBabySex() {
		babySex.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
			public void onSuperTextViewClick() {
				super.onSuperTextViewClick();
				new ActionSheetDialog(BabyEditActivity.this).builder().setCancelable(false).setCanceledOnTouchOutside(
						false).addSheetItem("男", ActionSheetDialog.SheetItemColor.Blue,
								new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										// Each item sets the displayed label and the sex value
										// together, so what the row shows always matches what
										// submit sends.
										babySex.setRightString("男");
										sex = "male";
									}
								}).addSheetItem("女", ActionSheetDialog.SheetItemColor.Blue,
										new ActionSheetDialog.OnSheetItemClickListener() {
											@Override
											public void onClick(int which) {
												babySex.setRightString("女");
												sex = "female";
											}
										}).addSheetItem("保密", ActionSheetDialog.SheetItemColor.Blue,
												new ActionSheetDialog.OnSheetItemClickListener() {
													@Override
													public void onClick(int which) {
														babySex.setRightString("保密");
														sex = "secret";
													}
												}).show();
			}
		});
	}

	private void setBabyBir() {
		babyBir.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
			public void onSuperTextViewClick() {
				super.onSuperTextViewClick();
				// A new helper is created on each tap, using the application context. Its OK
				// callback writes the chosen string into the birthday row, which submit later
				// parses with ConverToDate.
				popBirthHelper = new PopBirthHelper(XddApp.context);
				popBirthHelper.setOnClickOkListener(new PopBirthHelper.OnClickOkListener() {
					@Override
					public void onClickOk(String birthday) {
						babyBir.setRightString(birthday);
					}
				});
				popBirthHelper.show(babyBir);
			}
		});
	}

	private void setBabyName() {
		babyName.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
			public void onSuperTextViewClick() {
				super.onSuperTextViewClick();
				new MDDialog.Builder(BabyEditActivity.this, -1)
						.setContentView(R.layout.baby_name_update)
						.setTitle("取个名字吧").setContentViewOperator(new MDDialog.ContentViewOperator() {
							@Override
							public void operate(View contentView) {

							}
						})
						.setBackgroundCornerRadius(5)
						.setWidthMaxDp(400)
						.setPositiveButtonMultiListener(new MDDialog.OnMultiClickListener() {
							@Override
							public void onClick(View clickedView, View contentView) {
								// The name field is looked up in the dialog's content view at
								// confirm time, and its current text becomes the name row, even
								// when it is empty.
								cetEditName = (ClearEditText) contentView.findViewById(R.id.cet_edit_name);
								babyName.setRightString(cetEditName.getText().toString());
							}
						})
						.setNegativeButtonMultiListener(new MDDialog.OnMultiClickListener() {

							@Override
							public void onClick(View clickedView, View contentView) {
								// Declining leaves the name row unchanged and only shows a hint.
								Snackbar.make(babyBir, "给取个名字吧~", Snackbar.LENGTH_SHORT).show();
							}
						})
						.create()
						.show();
			}
		});
	}

	/**
	 * Parses yyyy-MM-dd text in the default time zone and returns whole seconds; for example, a
	 * parsed time of 86,400,000 ms becomes 86400. If the text does not start with that pattern,
	 * parse throws, and the caller catches it.
	 */
	public long ConverToDate(String strDate) throws Exception {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.parse(strDate).getTime() / 1000;
	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		// Only the left title button is handled; it closes the screen without sending anything.
		switch (clicked) {
		case LEFT:
			finish();
			break;

		default:
			break;
		}
	}
}
