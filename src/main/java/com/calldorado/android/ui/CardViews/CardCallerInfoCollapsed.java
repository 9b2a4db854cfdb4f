/*
 * Fills in the collapsed caller-info strip whose child views already exist inside the passed
 * baseMainLayout; this LinearLayout only acts as the binder and gets no children of its own. The
 * constructor stores its arguments and calls init, which looks up the containers and fills them in
 * a fixed order: app icon, phone icon, name text, then gradient background. The isSpam flag picks
 * the spam colours or the primary/secondary colours for both the phone icon and the background.
 * updateView can later replace the shown name.
 */
package com.calldorado.android.ui.CardViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import core.DebugLog;
import core.AppStrings;
import core.ViewUtils;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.R;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.contact.Contact;
import com.calldorado.android.ui.views.SvgFontView;

public class CardCallerInfoCollapsed extends LinearLayout {
	
	private static final String TAG = CardCallerInfoCollapsed.class.getSimpleName();
	private Context context;
	/**
	 * Every view is looked up in this layout, so it must already hold the mini app icon, spam
	 * icon, phone icon, name and underline-background ids before construction.
	 */
	private ViewGroup baseMainLayout;
	/**
	 * Incoming caller name; setContactName overwrites it with a fallback when it is empty or
	 * matches a default name.
	 */
	private String name;
	private boolean isSpam;
	
	// collapsed_view
	private TextView contactNameTV;
	private LinearLayout LinearLayoutBackground;
	private RelativeLayout appIconContainer;
	private RelativeLayout spamIconContainer;
	private RelativeLayout phoneIconContainer;
	
	/**
	 * Receives the tap on the phone icon; it must be non-null by the time the icon is clicked.
	 */
	private CardCallerInfo.AcContentViewListener acListener;


	
	public CardCallerInfoCollapsed(ViewGroup baseMainLayout, final Context context, boolean isSpam, String name, CardCallerInfo.AcContentViewListener acListener){
		super(context);
		
	  this.baseMainLayout = baseMainLayout;
	  this.context = context;
	  this.name = name;
	  this.isSpam = isSpam;
	  this.acListener = acListener;
	  
	  // Must run after all fields are assigned, since every set-up step reads context, isSpam,
	  // name or the containers.
	  init();
	  
		
		
	}
	
	private void init(){
		 
		// findViewById returns null for an id missing from baseMainLayout, and the later addView
		// or setText on that container would then throw.
		appIconContainer = (RelativeLayout)baseMainLayout.findViewById(R.id.app_icon_mini);
		spamIconContainer = (RelativeLayout)
				baseMainLayout.findViewById(R.id.contact_spam_mini);
		phoneIconContainer = (RelativeLayout)baseMainLayout.findViewById(R.id.phone_icon_mini);
		contactNameTV = (TextView)baseMainLayout.findViewById(R.id.contact_name_mini);
		LinearLayoutBackground = (LinearLayout)baseMainLayout.findViewById(R.id.ll_underline_bg);
		
		setAppIcon();
		setPhoneIcon();
		setContactName();
		setBackgroundDrawable();
	
	}
	
	private void setBackgroundDrawable() {
		

		if (!isSpam) {
			// With RIGHT_LEFT the first colour sits at the right edge and fades to the second
			// colour at the left.
			GradientDrawable lGradientDraw = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
					new int[]{
							XMLAttributes.getInstance(context).getPrimaryColor(),
							XMLAttributes.getInstance(context).getSecondaryColor()
					});
			LinearLayoutBackground.setBackgroundDrawable(lGradientDraw);
		}
		
		else {

			GradientDrawable lGradientDraw = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
					new int[]{
							XMLAttributes.getInstance(context).getSpamColorStart(),
							XMLAttributes.getInstance(context).getSpamColorEnd()
					});
			LinearLayoutBackground.setBackgroundDrawable(lGradientDraw);
		}
	
	}
	
	private void setContactName(){
		
	  // A null or empty name, or one equal to either default name ignoring case, takes the else
	  // branch; for example, an empty string shows the spam name when isSpam is true.
	  if (!TextUtils.isEmpty(name) &&
				!name.equalsIgnoreCase(AppStrings.getInstance(context).defaultName)
				&& !name.equalsIgnoreCase(AppStrings.getInstance(context).defaultNameAlt)) {
			contactNameTV.setText(name);
		} else {
		  
		  if(isSpam){
		    
		    name = AppStrings.getInstance(context).spamName;
		  
      } else {
		    // \p{P} removes every Unicode punctuation character, so a value such as "A.B" would
		    // display as "AB".
		    name = AppStrings.getInstance(context).defaultName.replaceAll("\\p{P}", "");
      }
			contactNameTV.setText(name);
		}
		
		
		
	}
	
	private void setPhoneIcon(){
	    SvgFontView compIcon = new SvgFontView(context);
        compIcon.setIcon("\uE91E");

        DebugLog.d(TAG, "isSpam = " + isSpam);
        if (isSpam) {
            if ("mainflavor".equalsIgnoreCase("cia")) {
                compIcon.setTextColor(XMLAttributes.getInstance(context).getSpamIconColor());
            } else {
                DebugLog.d(TAG, "isSpam1 = " + isSpam);
                compIcon.setTextColor(XMLAttributes.getInstance(context).getSpamColorStart());
            }
        } else {
            // A non-empty custom colour string is parsed with Color.parseColor; if parsing throws,
            // the default SMS icon colour is used, and a null or empty string falls through to the
            // primary colour.
            String callIconColor = CalldoradoApplication.getInstance(context).getConfig().getCustomSmsIconColor();
            if (callIconColor != null && !callIconColor.isEmpty()){
                try {
                    int actionIconColorParsed = Color.parseColor(callIconColor);
                    compIcon.setTextColor(actionIconColorParsed);
                } catch(Exception e){
                    DebugLog.e(TAG, "Failed to parse custom contactview sms icon color. Reverting back to default.");
                    compIcon.setTextColor(XMLAttributes.getInstance(context).getDefaultSmsIconColor());
                }
            } else {
                DebugLog.d(TAG, "isSpam2 = " + isSpam);
                compIcon.setTextColor(XMLAttributes.getInstance(context).getPrimaryColor());
            }
        }

        compIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                acListener.onContentClick();

            }
        });

        ViewUtils.applyStyle(context, compIcon, true);

        // Each construction adds one more icon view, so building a second instance on the same
        // baseMainLayout leaves two icons in the container.
        phoneIconContainer.addView(compIcon);
	}
	
	/**
	 * Adds a size-20 spam glyph tinted with the spam start colour, and only when isSpam is true.
	 */
	private void setSpamImage(){
		
		if (isSpam) {
			

			DebugLog.d(TAG, "SPAM");
			
			SvgFontView spamIcon = new SvgFontView(context, "\uE905");
			spamIcon.setColor(XMLAttributes.getInstance(context).getSpamColorStart());
			spamIcon.setSize(20);
			spamIconContainer.addView(spamIcon);
			
			
			
		}
			
	}

	
	private void setAppIcon(){
	

		DebugLog.d(TAG, "addAppIcon()");
		
		XMLAttributes att = XMLAttributes.getInstance(context);
		
		ImageView iconImageView = new ImageView(context);
		
		// The icon is a fixed 25 dp square, converted to pixels for the current screen density.
		RelativeLayout.LayoutParams iconlp = new RelativeLayout.LayoutParams(
				ViewUtils.dpToPx(25, context),
				ViewUtils.dpToPx(25, context));
		iconImageView.setLayoutParams(iconlp);
		
		if (att.isCustomIcon()) {
			
			// getIdentifier returns 0 when no drawable has that name, and then no icon view is
			// added.
			int custom = getResources().getIdentifier(
					att.getIconName(), "drawable",
					context.getPackageName());
			
			if (custom!=0) {
				DebugLog.d(TAG, "adding icon to contentView1");
				iconImageView.setImageResource(custom);
				
				appIconContainer.addView(iconImageView);
			} 
			
		} else {
			
			try {
				DebugLog.d(TAG, "adding icon to contentView2");
				// Null bytes throw on .length and are caught below; an empty array decodes to a
				// null bitmap and fails the length check, so the container stays empty.
				byte[] appIconBytes = XMLAttributes.getInstance(context).getAppIconBytes();
				Bitmap appIcon = BitmapFactory.decodeByteArray(appIconBytes, 0, appIconBytes.length);
				iconImageView.setImageBitmap(appIcon);
				
				if (appIconBytes.length > 0) {
					appIconContainer.addView(iconImageView);
				}
			} catch (NullPointerException npe) {
				DebugLog.e(TAG,"app_icon bitmap is missing!");
			}
		}
	
	}
	

	
	/**
	 * Only the shown text changes: the spam colours and the stored name field stay as set at
	 * construction, and an empty but non-null name is still applied.
	 */
	public void updateView(Contact contact){

		if (contact.getName() != null) {
			contactNameTV.setText(contact.getName());
		}
    
  }
	
	/**
	 * Builds an 8 dp tall, full-width strip with the shadow drawable; the caller must attach it.
	 */
	private LinearLayout getShadowBelowLayout() {
		
		LinearLayout ll = new LinearLayout(context);
		LayoutParams llParams = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				ViewUtils.dpToPx(8, context));
		ll.setLayoutParams(llParams);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundResource(R.drawable.shadow_below);
		
		return ll;
	}
}
