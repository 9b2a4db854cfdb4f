/*
 * Builds one contact card row for a call screen. The row holds a round avatar, a name line, an
 * underlined formatted number, an optional call duration line, and two icons pinned to the bottom
 * corners. The constructor stores every input and converts the icon sizes to pixels, then init
 * runs setViews. setViews looks the number up in the device contacts and picks one of four avatar
 * styles: spam, business, photo, or initials/placeholder. It then adds the text column, the
 * save/edit icon and the SMS icon, in that order. Later, updateView can change the save/edit icon
 * and the name in place, through the fields that setViews kept.
 */
package com.calldorado.android.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import util.ImageSize;
import util.LetterAvatar;
import util.Logger;
import util.PlaceholderStrings;
import util.ViewUtil;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.contact.Contact;
import com.calldorado.android.contact.ContactApi;
import com.calldorado.android.ui.views.CircleImageView;
import com.calldorado.android.ui.views.CircleRelativeViewgroup;
import com.calldorado.android.ui.views.CustomRatingBar;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.data.Search;
import com.squareup.picasso.Picasso;

public class ContactView40 extends RelativeLayout {

	private static final String TAG = "ContactView40";

	private boolean isSearch;
	private boolean isInContacts;
	private String callType;
	private String name;
	private String number;
	private boolean isBusiness;
	private long callDuration = 0;
	private int rating;
	private final boolean manualSearch;
	/**
	 * Checked before isBusiness in setViews, so a caller flagged as spam gets the spam avatar and
	 * spam colours even when it is also a business.
	 */
	private boolean isSpam;
	private Context context;

	/**
	 * Holds 30dp as whole pixels, rounded up, or 0 without a context. It is the width of every
	 * corner icon and, halved, the size of the small icon before the number.
	 */
	private int LOGO_DIMENS;

	/**
	 * Holds 5dp in pixels. It is used as the right margin of each icon and as the gap between the
	 * small icon and the number.
	 */
	private int ICON_PADDING_RIGHT;

	private int ICON_PADDING_LEFT;
	private CustomRatingBar bannerRatingBar;

	private HeaderView.IconBackListener iconBackListener;

	/**
	 * Kept as a field, not a local, because updateView replaces its text after the layout is
	 * built.
	 */
	private TextView nameTv;
	/**
	 * Kept so updateView can change the icon, listener and colour of the existing view without
	 * building a new one.
	 */
	private SvgFontView saveEditFontView;
	/**
	 * Counts taps on the app icon in debug mode. It lives on the instance, so the count survives
	 * between separate clicks.
	 */
	private int debugCounter = 0;
	private Search search;
	private AcContentViewListener acContentViewListener;

	public ContactView40(Context context, String cType, String name, String number, boolean isBusiness,
						 long callDuration, int rating, boolean manualSearch, boolean isSpam, boolean isSearch, Search search,
						 boolean isInContacts
			, AcContentViewListener acContentViewListener, HeaderView.IconBackListener iconBackListener) {
		super(context);
		this.context = context;
		callType = cType;
		this.name = name;
		this.number = number;
		this.isBusiness = isBusiness;
		this.callDuration = callDuration;
		this.rating = rating;
		this.manualSearch = manualSearch;
		this.isSpam = isSpam;
		this.isSearch = isSearch;
		this.isInContacts = isInContacts;
		this.search = search;
		this.acContentViewListener = acContentViewListener;
		this.iconBackListener = iconBackListener;

		// Example: on a density 1.5 screen, 30dp becomes 45.0px, so LOGO_DIMENS is 45. Each 5dp
		// padding becomes 7.5px, which ceil rounds up to 8.
		LOGO_DIMENS = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				30, context.getResources().getDisplayMetrics())) : 0;
		ICON_PADDING_RIGHT = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				5, context.getResources().getDisplayMetrics())) : 0;
		ICON_PADDING_LEFT = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				5, context.getResources().getDisplayMetrics())) : 0;

		// Must run last, because setViews reads every field assigned above, including the pixel
		// sizes.
		init();
	}

	private void init() {
		this.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Only horizontal padding is set (5dp on each side), so the row height comes from its
		// tallest child.
		this.setPadding(ViewUtil.dpToPx(5, context), ViewUtil.dpToPx(0, context), ViewUtil.dpToPx(5, context), ViewUtil.dpToPx(0, context));

		setViews();

	}

	/**
	 * Builds the whole view tree in one pass. A horizontal row holds the avatar and a vertical
	 * text column. The row is added to this RelativeLayout, and the two corner icons are placed on
	 * top of it.
	 */
	private void setViews() {
		LinearLayout contentView1 = new LinearLayout(context);

		contentView1.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams contentViewLP1 = new
				RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The -1 is RelativeLayout.TRUE, which turns the vertical-centring rule on.
		contentViewLP1.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		// The 20dp right margin keeps the text column from running to the view's right edge.
		contentViewLP1.setMargins(0, 0, ViewUtil.dpToPx(20, context), 0);

		int circleImageSizePx = ViewUtil.dpToPx(62, context);
		LinearLayout.LayoutParams circleImageViewLP1 = new LinearLayout.LayoutParams(circleImageSizePx, circleImageSizePx);
		// The 40dp left margin matches the footprint of the save/edit icon at the bottom-left: 5dp
		// left margin, 30dp width and 5dp right margin. The avatar therefore starts just past that
		// icon.
		circleImageViewLP1.setMargins(ViewUtil.dpToPx(40, context), 0, ViewUtil.dpToPx(10, context), 0);
		circleImageViewLP1.gravity = Gravity.CENTER_VERTICAL;
		CircleImageView circleImageView1 = new CircleImageView(context);

		// With no number given, the default number from the current call info is used. This number
		// feeds both the contact lookup and the formatted number text.
		if (number == null) {
			number = CalldoradoApplication.getInstance(context).getCallInfo().getDefaultNumber();
		}

		// A null result means the number is not in the device contacts. That leaves contactUri
		// null, which decides both the business branch and whether a photo is tried.
		Contact result = ContactApi.getApi()
				.getContactByPhone(context, number);
		Uri contactUri = null;

		if (result != null) {
			contactUri = ContentUris.withAppendedId
					(ContactsContract.Contacts.CONTENT_URI,
							result.getId());
		}
		LinearLayout contentView2Vertical = new LinearLayout(context);
		contentView2Vertical.setOrientation(LinearLayout.VERTICAL);
		contentView2Vertical.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams contentView2LP1 = new
				LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contentView2LP1.gravity = Gravity.CENTER_VERTICAL;

		Bitmap contactBitmap = null;
		CircleRelativeViewgroup contentView1RelativeViewgroup;

		// Spam wins over every other style. The circle is filled with the spam colour and a glyph
		// bitmap is drawn on it. No wrapper viewgroup is used, so the border code below applies.
		if (isSpam) {
			Logger.debug(TAG, "SPAM");
			circleImageView1.setFillColor(XMLAttributes.getInstance(context)
					.getSpamCircleFillColor());
			SvgFontView warningFontView = new SvgFontView(context, "\ue905");
			warningFontView.setColor(Color.WHITE);
			warningFontView.setSize(80);
			int paddingPx = context != null ? (int) Math.ceil(TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							10, context.getResources().getDisplayMetrics())) : 0;

			// The bottom padding is twice the other sides (20dp against 10dp), which pushes the
			// glyph upward inside the bitmap.
			warningFontView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx+paddingPx);

			circleImageView1.setImageBitmap(ViewUtil.toBitmap(warningFontView));


			// This overwrites name, so the name line below shows the spam placeholder instead of
			// any name passed in.
			name = PlaceholderStrings.getInstance(context).spamName;
			contentView1RelativeViewgroup = null;
		} else if
		(isBusiness && contactUri == null) {
			Logger.debug(TAG, "isBusiness && contactUri==null");
			// The avatar is nested in this circular viewgroup, and the viewgroup is added to the
			// row instead. Because of that, the white or configured border below is not applied in
			// this branch.
			CircleRelativeViewgroup circleRelativeLayout = new CircleRelativeViewgroup
					(context);
			circleRelativeLayout.setCircleRadius(28);

			circleRelativeLayout.setFillColor(XMLAttributes.getInstance(context)
					.getBusinessCircleFillColor());


			circleImageView1.setcXY(2.6f);

			SvgFontView buildingfontView = new SvgFontView(context, "\ue923");
			buildingfontView.setDrawAsCircle(true);
			buildingfontView.setSize(60);
			buildingfontView.setColor(Color.WHITE);

			RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout
					.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
					.WRAP_CONTENT);
			iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			// Math.ceil rounds toward positive infinity, so a negative value shrinks in size. On a
			// density 1.5 screen, -7dp is -10.5px, which becomes -10. The negative margins push
			// the glyph past the bottom-right edge of its parent.
			int buildingIconOffsetPx = context != null ? (int) Math.ceil(TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							-7, context.getResources().getDisplayMetrics())) : 0;
			iconLayoutParams.setMargins(0, 0, buildingIconOffsetPx, buildingIconOffsetPx);

			circleImageView1.setImageBitmap(ViewUtil.toBitmap(buildingfontView));

			circleRelativeLayout.addView(circleImageView1, iconLayoutParams);

			contentView1RelativeViewgroup = circleRelativeLayout;
		} else {


			// The photo stream is read only to learn whether a usable photo exists. The decoded
			// bitmap is not displayed itself.
			if (contactUri != null) {
				Logger.debug(TAG, "contactUri!=null");
				InputStream photoStream = null;
				try {
					photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context
							.getContentResolver(), contactUri);
					contactBitmap = BitmapFactory.decodeStream(photoStream);
				} catch (SQLiteException e) {
					contactBitmap = null;
				} finally {
					// The stream is closed in finally so a decode failure cannot leave it open. A
					// close failure is ignored because the bitmap has already been decoded.
					if (photoStream != null) {
						try {
							photoStream.close();
						} catch (IOException ignored) {
						}
					}
				}
			}

			Logger.debug(TAG, "contact bmp = " + contactBitmap);
			if (contactBitmap != null) {
				Logger.debug(TAG, "contactUri!=null");
				circleImageView1.setVisibility(View.VISIBLE);

				// Picasso loads the photo again from the contact URI. It resizes to a square of
				// ImageSize.getImageSize pixels and fills the avatar asynchronously.
				Picasso.with(context).load(contactUri).resize(ImageSize.getImageSize(context),
						ImageSize.getImageSize(context)).into(circleImageView1);

			} else {
				// The fill is made transparent so only the placeholder glyph or the letter avatar
				// shows inside the circle.
				circleImageView1.setFillColor(Color.TRANSPARENT);


				// An empty name, or a name equal to the unknown or private placeholder ignoring
				// case, gets the generic grey placeholder glyph instead of initials.
				if (TextUtils.isEmpty(name) || name.equalsIgnoreCase(PlaceholderStrings
						.getInstance(context).unknownName) || name
						.equalsIgnoreCase(PlaceholderStrings.getInstance(context)
								.privateName)) {
					Logger.debug(TAG, "Display unknown placeholder image");
					SvgFontView ruv = new SvgFontView(context, "\ue911");

					ruv.setColor(Color.parseColor("#A4A4A4"));
					ruv.setSize(80);

					int PADDING_PX = context != null ? (int) Math.ceil(TypedValue
							.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
									20, context.getResources().getDisplayMetrics())) : 0;

					ruv.setPadding(PADDING_PX, PADDING_PX, PADDING_PX, PADDING_PX);
					// The avatar height is shrunk to 33dp and its width set to match parent for
					// the placeholder glyph. This overrides the 62dp square set in
					// circleImageViewLP1.
					ViewUtil.setViewSize(circleImageView1, LayoutParams.MATCH_PARENT, ViewUtil.dpToPx(33,
							context));
					circleImageView1.setImageBitmap(ViewUtil.toBitmap(ruv));
				} else if (!TextUtils.isEmpty(name)) {
					String firstName = "";
					String lastName = "";
					// Only the first and last tokens count. "Anna Maria Berg" gives first "Anna"
					// and last "Berg". "Cher" gives only a first name. Repeated spaces create
					// empty tokens, but the last token is still used.
					String[] splittedName = name.split(" ");

					for (int i = 0; i < splittedName.length; i++) {
						if (splittedName.length == 1) {
							firstName = splittedName[0];
							lastName = "";
						} else {
							firstName = splittedName[0];
							lastName = splittedName[splittedName.length - 1];
						}
					}
					Logger.debug(TAG, "Firstname: " + firstName);
					Logger.debug(TAG, "Lastname: " + lastName);

					String avatarText = "";
					// Takes the first character of each part. "Anna Maria Berg" becomes "AB" and
					// "Cher" becomes "C". An empty part adds nothing, so " Cher" (leading space)
					// becomes "C" from the last part.
					avatarText += !TextUtils.isEmpty(firstName) ? firstName.substring(0, 1) : "";
					avatarText += !TextUtils.isEmpty(lastName) ? lastName.substring(0, 1) : "";

					// Builds a 70dp circular drawable with the initials in 26dp condensed text.
					// The colour comes from the placeholder text colour attribute.
					Drawable letterAvatar = LetterAvatar.getInstance()
							.newBuilder()
							.size(ViewUtil.dpToPx(70, this.context))
							.height(ViewUtil.dpToPx(70, this.context))
							.textColor(XMLAttributes.getInstance(this.context).getPlaceholderTextColor())
							.typeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL))
							.fontSize(ViewUtil.dpToPx(26, this.context))
							.circle()
							.build()
							.create(avatarText);

					circleImageView1.setImageDrawable(letterAvatar);
				}

			}
			contentView1RelativeViewgroup = null;
		}
		// Only the business branch sets the wrapper viewgroup. Every other branch adds the bare
		// avatar with a 1dp border.
		if (contentView1RelativeViewgroup != null) {
			contentView1.addView(contentView1RelativeViewgroup, circleImageViewLP1);

		} else {
			Logger.debug(TAG, "handling circle1");
			String borderColor = CalldoradoApplication.getInstance(context).getConfig().getCircleBorderColor();
			// A configured border colour is used when present. A colour string that
			// Color.parseColor rejects is caught, and the border falls back to white.
			if (borderColor != null && !borderColor.isEmpty()) {
				try {
					circleImageView1.setBorderColor(Color.parseColor(borderColor));
				} catch (Exception e) {
					Logger.error(TAG, "Failed to parse custom circle image border color. Reverting back to default.");
					circleImageView1.setBorderColor(Color.WHITE);
				}
			} else {
				circleImageView1.setBorderColor(Color.WHITE);
			}
			circleImageView1.setBorderWidth(ViewUtil.dpToPx(1, context));
			contentView1.addView(circleImageView1, circleImageViewLP1);

		}

		// These params are shared by the name line and the duration line, so both get the same
		// 20dp right margin.
		LinearLayout.LayoutParams nameTextViewLP1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
				.WRAP_CONTENT);
		nameTextViewLP1.setMargins(0, 0, ViewUtil.dpToPx(20, context), 0);
		nameTv = new TextView(context);

		nameTv.setMaxLines(1);
		nameTv.setEllipsize(TextUtils.TruncateAt.END);

		if (isSpam) {
			nameTv.setTextColor(XMLAttributes.getInstance(context)
					.getSpamTextColor());
		} else {
			nameTv.setTextColor(XMLAttributes.getInstance(context)
					.getTextColor());
		}
		nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context)
				.getNameTextSize());
		nameTv.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
		// A small negative top padding pulls the name up toward the line above: 1dp for
		// businesses, 3dp otherwise.
		if (isBusiness) {
			nameTv.setPadding(0, -ViewUtil.dpToPx(1, getContext()), 0, 0);

		} else {
			nameTv.setPadding(0, -ViewUtil.dpToPx(3, getContext()), 0, 0);
		}
		// Uses the same placeholder test as the avatar branch. Real names are shown as they are,
		// and placeholder or empty names fall back to the unknown text.
		if (!TextUtils.isEmpty(name) && !name.equalsIgnoreCase(PlaceholderStrings
				.getInstance(context).unknownName) && !name.equalsIgnoreCase(PlaceholderStrings
				.getInstance(context).privateName)) {
			nameTv.setText(name);
		} else {
			// Removes every Unicode punctuation character from the unknown placeholder, so
			// "Unknown!" would be shown as "Unknown".
			nameTv.setText(PlaceholderStrings.getInstance(context).unknownName.replaceAll("\\p{P}",
					""));
		}


		contentView2Vertical.addView(nameTv, nameTextViewLP1);

		LinearLayout numberInfoHorizontal = new LinearLayout(context);
		LinearLayout.LayoutParams numberInfoHorizontalLP = new LinearLayout.LayoutParams(LayoutParams
				.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		numberInfoHorizontal.setOrientation(LinearLayout.HORIZONTAL);

		SvgFontView dialPhoneFontView = new SvgFontView(context);
		// The small icon before the number is half the logo size. A 45px logo gives 22px, after
		// truncation by the int cast.
		LinearLayout.LayoutParams dialPhoneFontViewLP1 = new
				LinearLayout.LayoutParams((int) (LOGO_DIMENS * 0.5), (int) (LOGO_DIMENS * 0.5));
		dialPhoneFontViewLP1.gravity = Gravity.CENTER_VERTICAL;
		dialPhoneFontViewLP1.setMargins(0, 0, ICON_PADDING_RIGHT, 0);
		dialPhoneFontView.setLayoutParams(dialPhoneFontViewLP1);
		dialPhoneFontView.setClickable(false);
		dialPhoneFontView.setSize(15);
		dialPhoneFontView.setGravity(Gravity.CENTER);
		dialPhoneFontView.setIcon("\ue91b");
		if (isSpam) {
			if ("calldorado".equalsIgnoreCase("cia")) {
				dialPhoneFontView.setTextColor
						(XMLAttributes.getInstance(context).getSpamSmsIconColor());
			} else
				dialPhoneFontView.setTextColor
						(XMLAttributes.getInstance(context).getSpamIconColor());

		} else {
			String smsIconColor = CalldoradoApplication.getInstance(context)
					.getConfig().getSmsIconColor();

			// Uses the configured colour when one is set. An unparsable value falls back to the
			// plain text colour, and no value at all uses the default icon colour.
			if (smsIconColor != null && !smsIconColor.isEmpty()) {
				try {
					dialPhoneFontView.setTextColor(Color.parseColor(smsIconColor));
				} catch (Exception e) {
					Logger.error(TAG, "Failed to parse custom " +
							"contactview sms icon color. Reverting back to default.");
					dialPhoneFontView.setTextColor(XMLAttributes.getInstance(context)
							.getTextColor());
				}
			} else {
				dialPhoneFontView.setTextColor(XMLAttributes.getInstance(context)
						.getDefaultIconColor());
			}
		}


		ViewUtil.styleView(context, dialPhoneFontView, true);
		numberInfoHorizontal.addView(dialPhoneFontView);

		TextView numberTextView = new TextView(context);
		// Zero width with weight 1 lets the number take all the row width left after the small
		// icon.
		LinearLayout.LayoutParams numberTextViewLP1 = new LinearLayout.LayoutParams(0, LayoutParams
				.WRAP_CONTENT, 1);
		if (isSpam) {
			numberTextView.setTextColor(XMLAttributes.getInstance(context)
					.getSpamTextColor());
		} else {
			numberTextView.setTextColor(XMLAttributes.getInstance(context)
					.getTextColor());
		}
		numberTextView.setAlpha(0.8f);
		numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context)
				.getSecondaryTextSize());
		numberTextView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

		// The Search object is passed along so the formatter can use search data when it builds
		// the number text.
		String numberString = ViewUtil.getFormattedNumber(context, number, search);

		SpannableString spannableString = new SpannableString(numberString);
		// The underline spans the whole formatted string, from 0 to its length.
		spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
		numberTextView.setText(spannableString);
		numberTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (acContentViewListener != null) {

				}
			}
		});
		ViewUtil.styleView(context, numberTextView, true);

		numberInfoHorizontal.addView(numberTextView, numberTextViewLP1);
		contentView2Vertical.addView(numberInfoHorizontal, numberInfoHorizontalLP);

		// The duration line is added only outside search mode. In search mode the text column has
		// two lines instead of three.
		if (!isSearch) {
			TextView callDurationTextView = new TextView(context);
			if (isSpam) {
				callDurationTextView.setTextColor(XMLAttributes.getInstance(context)
						.getSpamTextColor());
			} else {
				callDurationTextView.setTextColor(XMLAttributes.getInstance(context)
						.getTextColor());
			}

			callDurationTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context)
					.getSecondaryTextSize());
			callDurationTextView.setTypeface(Typeface.create("sans-serif-condensed", Typeface
					.NORMAL));


			try {
				// The long is cast to int before use. Zero or negative durations skip formatting
				// and leave the text empty, though the line is still added.
				int callDurationInteger = (int) callDuration;
				Logger.debug(TAG, "callDurationInteger = " + callDurationInteger);
				if (callDurationInteger > 0) {

					// Example: 3725 seconds gives 1 hour, a remainder of 125, 2 minutes and 5
					// seconds, shown as "01:02:05". Hours do not wrap at 24, so 90000 seconds
					// shows "25:00:00".
					int hours = callDurationInteger / 3600;
					int remainder = callDurationInteger % 3600;
					int minutes = remainder / 60;
					int seconds = remainder % 60;

					String callDurationFormatted;


					callDurationFormatted = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" +
							String.format("%02d", seconds);
					callDurationTextView.setText(callDurationFormatted);
				}
			} catch (Exception e) {
				callDurationTextView.setText("");
			}
			callDurationTextView.setAlpha(0.7f);

			contentView2Vertical.addView(callDurationTextView, nameTextViewLP1);
		}

		// The text column is added after the avatar, so it sits to the avatar's right in the
		// horizontal row.
		contentView1.addView(contentView2Vertical, contentView2LP1);

		this.addView(contentView1, contentViewLP1);

		// The icons are added after the content row, so they are drawn above it in the bottom
		// corners of this RelativeLayout.
		addSaveEditIcon();
		addSmsIcon();
	}

	/**
	 * Adds the app logo. It uses a drawable resource when the attributes say so, otherwise it
	 * decodes bitmap bytes from the attributes. Either way, the image view gets a click listener.
	 */
	private void addAppIcon() {
		Logger.debug(TAG, "addAppIcon()");
		XMLAttributes xmlAttributes = XMLAttributes.getInstance(context);
		ImageView appIconImageView = new ImageView(context);

		if (xmlAttributes.isAppIconResource()) {

			// getIdentifier returns 0 when no drawable has that name, and then nothing is added.
			int appIconDrawable = getResources().getIdentifier(xmlAttributes.getAppIconName(),
					"drawable", context.getPackageName());

			if (appIconDrawable != 0) {
				Logger.debug(TAG, "adding icon to contentView1");
				appIconImageView.setImageResource(appIconDrawable);
				FrameLayout.LayoutParams appIconLP = new FrameLayout.LayoutParams(LOGO_DIMENS, LOGO_DIMENS);
				appIconLP.gravity = Gravity.LEFT | Gravity.TOP;
				appIconLP.gravity = Gravity.CENTER_VERTICAL;

				appIconLP.setMargins(ICON_PADDING_LEFT, 0, ICON_PADDING_RIGHT, 0);
				addView(appIconImageView, appIconLP);
			}
		} else {

			try {
				Logger.debug(TAG, "adding icon to contentView2");

				// Null bytes raise a NullPointerException at .length, which is caught and logged.
				// The click listener below is still attached to the image view, even though that
				// view was not added.
				byte[] decodedString = XMLAttributes.getInstance(context)
						.getAppIconBytes();
				appIconImageView.setImageBitmap(BitmapFactory.decodeByteArray
						(decodedString, 0, decodedString.length));

				// The byte-decoded logo is drawn at 70 percent of the logo size, so a 45px logo
				// becomes 31px, and FIT_XY stretches it to fill that box.
				FrameLayout.LayoutParams appIconLP = new FrameLayout.LayoutParams((int) (LOGO_DIMENS * 0.7), (int) (LOGO_DIMENS * 0.7));
				appIconLP.gravity = Gravity.LEFT | Gravity.TOP;
				appIconLP.setMargins(ICON_PADDING_LEFT, 0, ICON_PADDING_RIGHT, 0);
				appIconImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				// An empty array decodes to no bitmap, so the view is added only when there is at
				// least one byte.
				if (decodedString.length > 0)
					addView(appIconImageView, appIconLP);
			} catch (NullPointerException e) {
				Logger.error(TAG, "app_icon bitmap is missing!");
			}
		}


		// The config is read once here and captured by the listener, so later config changes are
		// not seen by this listener.
		final ClientConfig config = CalldoradoApplication.getInstance(context).getConfig();
		appIconImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// In debug mode every second tap opens the debug menu
				if (config.isDebugMode()) {
					debugCounter++;
					if (debugCounter == 2) {
						debugCounter = 0;
						iconBackListener.openDebugMenu();
					}
				} else {
					// Outside debug mode, a tap counts as back navigation only while the view is
					// in search mode. Otherwise the tap does nothing.
					if (isSearch) {
						iconBackListener.onBackClicked();
					}
				}
			}

		});

	}

	/**
	 * Adds the save/edit contact icon
	 */
	private void addSaveEditIcon() {

		saveEditFontView = new SvgFontView(context);
		// The save/edit icon box is LOGO_DIMENS wide and 40dp tall, pinned to the bottom-left with
		// a 5dp bottom margin.
		RelativeLayout.LayoutParams iconRL1 = new RelativeLayout.LayoutParams
				(LOGO_DIMENS, context != null ? (int) Math
						.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
								, 40, context.getResources().getDisplayMetrics())) : 0);
		iconRL1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		iconRL1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		iconRL1.setMargins(ICON_PADDING_LEFT, 0, ICON_PADDING_RIGHT, context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				5, context.getResources().getDisplayMetrics())) : 0);
		saveEditFontView.setLayoutParams(iconRL1);
		saveEditFontView.setClickable(true);
		saveEditFontView.setSize(26);
		saveEditFontView.setGravity(Gravity.CENTER);

		// Contacts already saved get one glyph and numbers not in contacts get another. The
		// listener and colour rules are the same in both branches.
		if (isInContacts) {

			saveEditFontView.setIcon("\ue920");
			saveEditFontView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (acContentViewListener != null) {

					}
				}
			});

			//save contacts icontextcolor
			if (isSpam) {
				if ("calldorado".equalsIgnoreCase("cia")) {
					saveEditFontView.setTextColor
							(XMLAttributes.getInstance(context).getSpamSmsIconColor());
				} else
					saveEditFontView.setTextColor
							(XMLAttributes.getInstance(context).getSpamIconColor());
			} else {
				// The save/edit icon uses the configured SMS icon colour, so both corner icons
				// share one configured colour.
				String saveContactIconColor =
						CalldoradoApplication.getInstance(context).getConfig()
								.getSmsIconColor();
				if (saveContactIconColor != null && !saveContactIconColor.isEmpty()) {
					try {
						saveEditFontView.setTextColor(Color.parseColor(saveContactIconColor));
					} catch (Exception e) {
						Logger.error(TAG, "Failed to parse custom " +
								"contactview save/edit icon color. Reverting back to default.");
						saveEditFontView.setTextColor(XMLAttributes.getInstance(context)
								.getTextColor());
					}
				} else {
					saveEditFontView.setTextColor(XMLAttributes.getInstance(context)
							.getDefaultIconColor());
				}
			}

		} else {

			saveEditFontView.setIcon("\ue921");
			saveEditFontView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (acContentViewListener != null) {

					}
				}
			});
			if (isSpam) {
				if ("calldorado".equalsIgnoreCase("cia")) {
					saveEditFontView.setTextColor
							(XMLAttributes.getInstance(context).getSpamSmsIconColor());
				} else
					saveEditFontView.setTextColor
							(XMLAttributes.getInstance(context).getSpamIconColor());
			} else {
				String saveContactIconColor =
						CalldoradoApplication.getInstance(context).getConfig()
								.getSmsIconColor();
				if (saveContactIconColor != null && !saveContactIconColor.isEmpty()) {
					try {
						saveEditFontView.setTextColor(Color.parseColor(saveContactIconColor));
					} catch (Exception e) {
						Logger.error(TAG, "Failed to parse custom " +
								"contactview save/edit icon color. Reverting back to default.");
						saveEditFontView.setTextColor(XMLAttributes.getInstance(context)
								.getTextColor());
					}
				} else {
					saveEditFontView.setTextColor(XMLAttributes.getInstance(context)
							.getDefaultIconColor());
				}
			}

		}

		ViewUtil.styleView(context, saveEditFontView, true);
		this.addView(saveEditFontView);

	}

	/**
	 * Adds the SMS icon
	 */
	private void addSmsIcon() {

		// Mirrors the save/edit icon: same 40dp-tall box and margins, but pinned bottom-right. Its
		// colour follows the same spam, configured and default rules.
		SvgFontView smsFontView = new SvgFontView(context);
		RelativeLayout.LayoutParams iconRL1 = new RelativeLayout.LayoutParams
				(LOGO_DIMENS, context != null ? (int) Math.
						ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								40, context.getResources().getDisplayMetrics())) : 0);
		iconRL1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		iconRL1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		iconRL1.setMargins(ICON_PADDING_LEFT, 0, ICON_PADDING_RIGHT, context != null ? (int) Math.
				ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						5, context.getResources().getDisplayMetrics())) : 0);
		smsFontView.setLayoutParams(iconRL1);
		smsFontView.setClickable(true);
		smsFontView.setSize(30);
		smsFontView.setGravity(Gravity.CENTER);
		smsFontView.setIcon("\ue906");
		smsFontView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (acContentViewListener != null) {

				}
			}
		});


		if (isSpam) {
			if ("calldorado".equalsIgnoreCase("cia")) {
				smsFontView.setTextColor
						(XMLAttributes.getInstance(context).getSpamSmsIconColor());
			} else
				smsFontView.setTextColor
						(XMLAttributes.getInstance(context).getSpamIconColor());
		} else {
			String smsIconColor =
					CalldoradoApplication.getInstance(context).getConfig().getSmsIconColor();
			if (smsIconColor != null && !smsIconColor.isEmpty()) {
				try {
					smsFontView.setTextColor(Color.parseColor(smsIconColor));
				} catch (Exception e) {
					Logger.error(TAG, "Failed to parse custom contactview sms icon color. " +
							"Reverting back to default.");
					smsFontView.setTextColor(XMLAttributes.getInstance(context)
							.getTextColor());
				}
			} else {
				smsFontView.setTextColor(XMLAttributes.getInstance(context)
						.getDefaultIconColor());
			}
		}

		ViewUtil.styleView(context, smsFontView, true);
		this.addView(smsFontView);

	}

	/**
	 * Builds a settings icon in the top-right. Its colour is spam-based or the plain text colour,
	 * with no configured override.
	 */
	private void addSettingsIcon() {

		SvgFontView settingsFontView = new SvgFontView(context);
		FrameLayout.LayoutParams iconFL1 = new FrameLayout.LayoutParams
				(LOGO_DIMENS, context != null ? (int) Math.
						ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								40, context.getResources().getDisplayMetrics())) : 0);
		iconFL1.gravity = Gravity.TOP | Gravity.RIGHT;
		// The negative top margin of 5dp in pixels lifts the icon slightly above the top edge of
		// its parent.
		iconFL1.setMargins(ICON_PADDING_LEFT, -(context != null ? (int) Math.
				ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						5, context.getResources().getDisplayMetrics())) : 0), ICON_PADDING_RIGHT, 0);
		settingsFontView.setLayoutParams(iconFL1);
		settingsFontView.setClickable(true);
		settingsFontView.setSize(30);
		settingsFontView.setGravity(Gravity.CENTER);
		settingsFontView.setIcon("\ue93c");
		settingsFontView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (acContentViewListener != null) {

				}
			}
		});


		if (isSpam) {
			if ("calldorado".equalsIgnoreCase("cia")) {
				settingsFontView.setTextColor
						(XMLAttributes.getInstance(context).getSpamSmsIconColor());
			} else
				settingsFontView.setTextColor
						(XMLAttributes.getInstance(context).getSpamIconColor());
		} else {

			settingsFontView.setTextColor(XMLAttributes.getInstance(context)
					.getTextColor());
		}

		ViewUtil.styleView(context, settingsFontView, true);
		this.addView(settingsFontView);

	}

	/**
	 * Switches the save icon to the edit icon and shows the contact's name.
	 *
	 * @param contact representing the updated data
	 */
	public void updateView(Contact contact) {

		saveEditFontView.setIcon("\ue920");
		saveEditFontView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (acContentViewListener != null) {

				}
			}
		});


		//save contacts icontextcolor
		if (isSpam) {
			if ("calldorado".equalsIgnoreCase("cia")) {
				saveEditFontView.setTextColor
						(XMLAttributes.getInstance(context).getSpamSmsIconColor());
			} else
				saveEditFontView.setTextColor
						(XMLAttributes.getInstance(context).getSpamIconColor());
		} else {
			String saveContactIconColor =
					CalldoradoApplication.getInstance(context).getConfig().getSmsIconColor();
			if (saveContactIconColor != null && !saveContactIconColor.isEmpty()) {
				try {
					saveEditFontView.setTextColor(Color.parseColor(saveContactIconColor));
				} catch (Exception e) {
					Logger.error(TAG, "Failed to parse custom " +
							"contactview save/edit icon color. Reverting back to default.");
					saveEditFontView.setTextColor(XMLAttributes.getInstance(context)
							.getTextColor());
				}
			} else {
				saveEditFontView.setTextColor(XMLAttributes.getInstance(context)
						.getDefaultIconColor());
			}
		}

		// A null contact name leaves the current name text in place. contact itself must not be
		// null.
		if (contact.getName() != null) {
			nameTv.setText(contact.getName());

		}
	}


	/**
	 * Has no methods. Only the null checks in the click listeners read it.
	 */
	public interface AcContentViewListener {
	}

}
