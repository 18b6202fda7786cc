/*
 * Builds a sliding side menu for an activity and drives a custom action bar whose look switches
 * between a closed and an open style. The constructor sets per-package flags, parses the XML
 * config into closed-state styling (rightArea) and open-state styling (leftArea), and inflates an
 * action bar layout chosen by those flags. It then attaches the menu and loads its items through
 * updateMenuItems, which swaps in a fresh MdiRevealMenuFragment. The open/close callbacks and
 * toggle rerun _applyActionBarStyle, which reads isMenuShowing to pick the style set and, on
 * close, pops the menu fragment's back stack. Taps on the bar are debounced into navigateUp and
 * also counted toward a hidden debug-menu gesture reported through the delegate.
 */
package com.teldefen.mdimobilelib.views.revealmenu;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.util.XmlDom;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.teldefen.mdimobilelib.MdiColorInfo;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One object is the sliding menu, its own open/close listener and the click listener for every
 * action bar control it wires up, so all state changes funnel back into _applyActionBarStyle.
 */
public class MdiRevealMenu extends SlidingMenu implements SlidingMenu.OnOpenListener, SlidingMenu.OnOpenedListener, SlidingMenu.OnCloseListener, SlidingMenu.OnClosedListener, View.OnClickListener {
	
	/**
	 * Set together with currentMenuFragment by updateMenuItems to the newly added fragment; the
	 * two start out the same.
	 */
	public MdiRevealMenuFragment topMenuFragment;
	/**
	 * Read by navigateUp to decide whether a submenu level can be left, and by
	 * _applyActionBarStyle to clear that fragment's back stack when the menu closes.
	 */
	public MdiRevealMenuFragment currentMenuFragment;
	protected Activity _mainActivity;
	/**
	 * May be null for the open/close notifications, which check it; the home-icon and debug-tap
	 * paths call it without a check.
	 */
	protected IMdiRevealMenuDelegate _delegate;
	/**
	 * Chooses the image source in loadImage: true decodes app resources, false decodes files under
	 * _imageFolder.
	 */
	private Boolean _loadImagesFromRes;
	public LinearLayout menuLayout;
	private XmlDom _xmlData;
	private String _filter;
	private File _imageFolder;
	private ActionBar _actionBar;
	public View customActionBar;
    public   ImageView ncelIcon;
    public   ImageView homeIcon;
	public   TextView customActionBarTextView;
	public   ImageButton menuIcon;
    public   ImageButton backIcon;
    public   ImageView  lotteryIcon;
    public   ImageView  headerImage;
    public   RelativeLayout cloudPageLay;
    public   TextView msgBox;
    public   TextView badgeNumber;
    public   ImageView mdIcon;
    public   ImageView ndIcon;
    public   ImageView scelIcon;
    public   ImageView scelCancelIcon;
    public   String nmAppLogoName;
    public   String nmAppLogoLinkUri;
    public   String nmAppLogoIcon;
    /**
     * These Boolean flags stay null until getPackageName runs; unboxing a null in the if tests
     * would throw, so that call must precede any read.
     */
    public  Boolean isNCLottery;
    public  Boolean isMDLottery;
    public  Boolean isNMLottery;
    public  Boolean isNDLottery;
    public  Boolean isNYLottery;
    public  Boolean isSCELLottery;
    public  Boolean isGALottery;
    public  Boolean isPRLottery;
    public String bgColor;
    public String fontColor;
     public  static String appPackageName;
    public Menu _actionBarMenu;
	private int _debugClickCount = 0;
	private Long _lastDebugClickTime;
	private int _debugClickThreshold = 1300; // maximum number of milliseconds allowed between taps
	private int _debugNumClicksNeeded = 5;
	private MdiColorInfo _actionBarColor = null;
	private int _actionBarFontColor = Color.BLACK;
	private int _actionBarMenuIconColor = Color.BLACK;
	private int _actionBarCloseIconColor = Color.BLACK;
    
    /**
     * The colour fields without the Open suffix hold the closed-state style from rightArea; the
     * Open ones hold the open-state style from leftArea.
     */
    public MdiColorInfo _actionBarColorOpen = null;
    private int _actionBarFontColorOpen = Color.BLACK;
	private float _actionBarFontSize = 18;
	private String _actionBarFontAlignment = "center";
	private String _actionBarFontName = "Default";
	private String _actionBarFontStyle = "bold";
	private String _actionBarTitle = "";
	private float _actionBarFontSizeOpen = 18;
	private String _actionBarFontAlignmentOpen = "center";
	private String _actionBarFontNameOpen = "Default";
	private String _actionBarFontStyleOpen = "bold";
	private String _actionBarTitleOpen = "";
	/**
	 * Holds the single pending delayed navigateUp from a bar tap, so a newer tap can cancel it.
	 */
	private Handler _toggleTimeout;
	private XmlDom _debugMenu = null;
    boolean revealMenu;

	/**
	 * List of topItems item nodes; only element 0 of the derived link and icon lists is used, for
	 * the home icon.
	 */
	private List<XmlDom> _topItems = null;
    private ArrayList<String> topItemLinkList = new ArrayList<String>();
    private ArrayList<String> topItemIconList = new ArrayList<String>();

	

	/**
	 * The constructor order matters: flags before parsing, parsing before layout choice and
	 * styling, attachToActivity before updateMenuItems so the menu layout is placed into an
	 * attached menu.
	 */
	public MdiRevealMenu(Activity activity, XmlDom xmlData, Boolean loadImagesFromRes, IMdiRevealMenuDelegate delegate, String filter) {

		super(activity);

		_mainActivity = activity;
		_delegate = delegate;
		_loadImagesFromRes = loadImagesFromRes;
		_xmlData = xmlData;
		_filter = filter;
        // Stored in a static field, so the most recently constructed menu sets the value every
        // instance compares against.
        appPackageName=_mainActivity.getApplicationContext().getPackageName();

		// The debug menu XML is optional; if the raw resource cannot be found or parsed the
		// exception is printed and getDebugMenu returns null.
		try {
			int id = MdiUtils.getResourceIdByName(_mainActivity.getPackageName(), "raw", "debug_menu");
			_debugMenu = new XmlDom(_mainActivity.getResources().openRawResource(id));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Config images referenced by relative path are looked up in this folder when
		// _loadImagesFromRes is false.
		_imageFolder = new File(_mainActivity.getBaseContext().getFilesDir().getAbsolutePath() + "/mdiDynamicConfig");

		_actionBar = _mainActivity.getActionBar();

        LayoutInflater inflater = LayoutInflater.from(_mainActivity);
        customActionBar = inflater.inflate(R.layout.custom_actionbar, null);
        // Sets the isXXLottery flags from the package name; it must run before _parseConfigXml,
        // which reads isNMLottery.
        getPackageName();

        _parseConfigXml();

        // At most one flag can be true because each compares against a different package literal,
        // so this chain picks exactly one layout, falling back to the default custom_actionbar.
        if(isNCLottery){
            customActionBar = inflater.inflate(R.layout.newactionbar, null);
            ncelIcon=(ImageView)customActionBar.findViewById(R.id.ncel_icon);
            homeIcon=(ImageView)customActionBar.findViewById(R.id.home_icon);
            homeIcon.setOnClickListener(this);
            if(!topItemIconList.isEmpty()){
            // The home icon shows the first top item's icon when one is configured; if decoding
            // yields null the layout's own image stays.
            Bitmap topItemIcon= loadImage(topItemIconList.get(0));
                if(topItemIcon!=null)
                    homeIcon.setImageBitmap(topItemIcon);
            }
        }
        else if(isMDLottery){
            customActionBar = inflater.inflate(R.layout.md_custom_action_bar, null);
            mdIcon=(ImageView)customActionBar.findViewById(R.id.md_icon);
        }
		 else if(isNMLottery){
            customActionBar = inflater.inflate(R.layout.nm_custom_actionbar, null);
        }
        else if(isNDLottery){
            customActionBar = inflater.inflate(R.layout.nd_actionbar, null);
            ndIcon=(ImageView)customActionBar.findViewById(R.id.nd_icon);
            homeIcon=(ImageView)customActionBar.findViewById(R.id.home_icon);
            homeIcon.setOnClickListener(this);
        }
        else if(isNYLottery){
              customActionBar = inflater.inflate(R.layout.custom_actionbar_msgicon, null);
        }
        else if(isSCELLottery){
           customActionBar = inflater.inflate(R.layout.scel_customactionbar, null);
            scelIcon=(ImageView)customActionBar.findViewById(R.id.scel_icon);
            scelCancelIcon=(ImageView)customActionBar.findViewById(R.id.scel_cancel_icon);
       }
        else{
            customActionBar = inflater.inflate(R.layout.custom_actionbar, null);
        }


        // These lookups are shared by every layout variant, so each inflated layout is expected to
        // carry these ids.
        customActionBarTextView = (TextView) customActionBar.findViewById(R.id.title_text);
        menuIcon=(ImageButton)customActionBar.findViewById(R.id.reveal_icon);
        backIcon=(ImageButton)customActionBar.findViewById(R.id.back_icon);
        lotteryIcon=(ImageView)customActionBar.findViewById(R.id.lottery_logo);
        headerImage=(ImageView)customActionBar.findViewById(R.id.ga_headerimage);
        // Only the packages listed in isSalesforceApp get the message box and badge views, and the
        // same check guards every later use of cloudPageLay and msgBox.
        if(isSalesforceApp(appPackageName)) {
            cloudPageLay = (RelativeLayout) customActionBar.findViewById(R.id.cloudPage);
            msgBox = (TextView) customActionBar.findViewById(R.id.msg);
            badgeNumber = (TextView) customActionBar.findViewById(R.id.badger_unreadmsgcount);
            Typeface myTypeface = FontAwesomeManager.getTypeface(_mainActivity.getApplicationContext(), FONTAWESOME);
            FontAwesomeManager.applyTypeFace(findViewById(R.id.msg), myTypeface);
            msgBox.setTypeface(FontAwesomeManager.getTypeface(_mainActivity.getApplicationContext(), FONTAWESOME));
        }
        menuIcon.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        customActionBar.setOnClickListener(this);
        customActionBarTextView.setClickable(true);
        customActionBarTextView.setOnClickListener(this);
        // Hides the platform home, up and title elements so only the inflated custom view shows in
        // the bar.
        _actionBar.setDisplayShowHomeEnabled(false);
        _actionBar.setDisplayHomeAsUpEnabled(false);
        _actionBar.setDisplayShowTitleEnabled(false);
        _actionBar.setCustomView(customActionBar);
        _actionBar.setDisplayShowCustomEnabled(true);
        // Initial branding: GA shows its logo instead of the title; PR swaps in a header drawable
        // and hides the whole bar; SCEL stops whole-bar taps from toggling the menu.
        if(isGALottery){
            lotteryIcon.setVisibility(View.VISIBLE);
            customActionBarTextView.setVisibility(View.INVISIBLE);
        }
        else  if(isPRLottery){
            headerImage.setBackground(null);
            headerImage.setImageDrawable( getResources().getDrawable(R.drawable.pr_logo_header));
            headerImage.setVisibility(View.VISIBLE);
            lotteryIcon.setVisibility(View.GONE);
            customActionBarTextView.setVisibility(View.INVISIBLE);
            _actionBar.hide();
        }
        else if(isSCELLottery){
        customActionBar.setOnClickListener(null);
    }
        else if (!isCustomActionBar(appPackageName)){
            lotteryIcon.setVisibility(View.GONE);
            customActionBarTextView.setVisibility(View.VISIBLE);
        }


        final int id = MdiUtils.getResourceIdByName(_mainActivity.getPackageName(), "id", "wrapper");
        final MdiRevealMenu me = this;
        RelativeLayout appContainer = (RelativeLayout) _mainActivity.findViewById(id);
        // Hides the action bar whenever a view is added to the wrapper container and shows it
        // again when one is removed, so overlays in that container take the full screen.
        appContainer.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                me._actionBar.hide();
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                me._actionBar.show();
            }
        });
        // Parsing again after the layout was chosen refreshes all style fields immediately before
        // _applyActionBarStyle applies them.
        _parseConfigXml();
        _applyActionBarStyle();
        // NC, NM and ND open the menu from the right; every other package opens it from the left.
        if(isNCLottery ||isNMLottery ||isNDLottery){
            setMode(MODE_RIGHT);
        }
        else{
            setMode(MODE_LEFT);
        }
		setTouchModeAbove(TOUCHMODE_MARGIN);
		setShadowWidth(15);

		// set shadow
		int shadowDrawableId = MdiUtils.getResourceIdByName(activity.getPackageName(), "drawable", "shadow");
		if (shadowDrawableId > 0) {
			setShadowDrawable(shadowDrawableId);
		}

		setBehindOffset(120);
		setFadeDegree(.35f);
		setFadeEnabled(false);

		// Inserts the sliding menu around the activity content; updateMenuItems afterwards fills
		// the behind view.
		attachToActivity(activity, SLIDING_CONTENT);

		// Builds menuLayout on first call and installs the first menu fragment from the
		// constructor's XML.
		updateMenuItems(xmlData, _filter);

		setOnOpenListener(this);
		setOnOpenedListener(this);
		setOnCloseListener(this);
		setOnClosedListener(this);


	}

    /**
     * Reads rightArea and leftArea, which are required here (their fontColor and title too), and
     * fills each open-state value from leftArea or, when absent, from the closed-state value.
     */
    private void _parseConfigXml() {
        XmlDom rightArea = _xmlData.child("rightArea");
        XmlDom leftArea = _xmlData.child("leftArea");

        // This runs on every parse: twice in the constructor and again in each updateMenuItems.
        // The top item lists are refilled each time, so element 0 is the current first item.
        topItemIconList.clear();
        topItemLinkList.clear();
        XmlDom topItemsNode = _xmlData.child("topItems");
        if (topItemsNode != null) {
            _topItems = topItemsNode.children("item");
            for (XmlDom item : _topItems) {
                // An item without an icon adds no icon entry, so the icon and link lists can
                // differ in length and index 0 may belong to different items.
                if(item.child("icon")!=null) {
                    String topItemIcon = item.child("icon").text();
                    topItemIconList.add(topItemIcon);
                }
                String topItemLink = item.child("linkUri").text();
                topItemLinkList.add(topItemLink);
            }
        }
        _actionBarColor = MdiColorInfo.createFromXml(rightArea.child("bgColor"));
        _actionBarColorOpen = MdiColorInfo.createFromXml(leftArea.child("bgColor"));
        // Color.parseColor throws IllegalArgumentException on an unrecognised colour string, which
        // would abort construction.
        _actionBarFontColorOpen = Color.parseColor(leftArea.child("fontColor").text());
        _actionBarFontColor =Color.parseColor(rightArea.child("fontColor").text());
        bgColor=rightArea.child("bgColor").text();
        fontColor=rightArea.child("fontColor").text();
        Log.d("debug", "MdiRevealMenu bgColor =" +bgColor  +" fontColor =" + fontColor);
        // Only the NM package reads its logo name, link and icon from leftArea and clears
        // revealMenu.
        if(isNMLottery){
            revealMenu=false;
            nmAppLogoName=leftArea.child("appLogoName").text();
            nmAppLogoLinkUri=leftArea.child("appLogoLinkUri").text();
            nmAppLogoIcon=leftArea.child("appLogoicon").text();
            Log.d("debug", "MdiRevealMenu nmAppLogo =" + nmAppLogoName +"\n nmAppLogoLinkUri =" + nmAppLogoLinkUri +"\n nmAppLogoIcon=" +nmAppLogoIcon);
        }
        // Icon tint defaults to the font colour of the same state when no iconColor node exists.
        XmlDom rightIconColorNode = rightArea.child("iconColor");
        if (rightIconColorNode != null)
            _actionBarMenuIconColor = Color.parseColor(rightIconColorNode.text());
        else
            _actionBarMenuIconColor = _actionBarFontColor;

        XmlDom leftIconColorNode = leftArea.child("iconColor");
        if (leftIconColorNode != null)
            _actionBarCloseIconColor = Color.parseColor(leftIconColorNode.text());
        else
            _actionBarCloseIconColor = _actionBarFontColorOpen;

        _actionBarTitle=rightArea.child("title").text();

        if(leftArea.child("title")!=null)
            _actionBarTitleOpen=leftArea.child("title").text();
        else
            _actionBarTitleOpen=_actionBarTitle;

        XmlDom rightFontSizeNode = rightArea.child("fontSize");
        XmlDom leftFontSizeNode = leftArea.child("fontSize");
        // A left-only fontSize is shared by both states: left "20", right absent gives
        // _actionBarFontSize 20 and _actionBarFontSizeOpen 20; right "16", left absent gives 16
        // for both.
        if(leftFontSizeNode!=null && rightFontSizeNode==null)
            rightFontSizeNode=leftFontSizeNode;
        // With neither node present, both sizes keep their previous values (18 at construction).
        if (rightFontSizeNode != null)
            _actionBarFontSize =  Float.parseFloat(rightFontSizeNode.text());
        if (leftFontSizeNode != null)
            _actionBarFontSizeOpen = Float.parseFloat(leftFontSizeNode.text());
        else
            _actionBarFontSizeOpen = _actionBarFontSize;
        XmlDom rightFontAlignNode = rightArea.child("fontAlignment");
        if (rightFontAlignNode != null)
            _actionBarFontAlignment = rightFontAlignNode.text();
        XmlDom leftFontAlignNode = leftArea.child("fontAlignment");
        if (leftFontAlignNode != null)
            _actionBarFontAlignmentOpen = leftFontAlignNode.text();
        else
            _actionBarFontAlignmentOpen = _actionBarFontAlignment;

        // The font name comes from the tag named "android" rather than a child called fontName;
        // when the right one is missing the field keeps its last value.
        XmlDom rightFontNameNode = rightArea.tag("android");
        if (rightFontNameNode != null)
            _actionBarFontName = rightFontNameNode.text();
        XmlDom leftFontNameNode = leftArea.tag("android");
        if (leftFontNameNode != null)
            _actionBarFontNameOpen = leftFontNameNode.text();
        else
            _actionBarFontNameOpen = _actionBarFontName;

        XmlDom rightFontStyleNode = rightArea.tag("fontStyle");
        if (rightFontStyleNode != null)
            _actionBarFontStyle = rightFontStyleNode.text();

        XmlDom leftFontStyleNode = leftArea.tag("fontStyle");
        if (leftFontStyleNode != null)
            _actionBarFontStyleOpen = leftFontStyleNode.text();
        else
            _actionBarFontStyleOpen = _actionBarFontStyle;

    }

	/**
	 * Case-insensitive: "Left" gives LEFT, "RIGHT" gives RIGHT, and any other text, including
	 * "centre", gives CENTER; the argument must be non-null.
	 */
	private int _alignmentToGravity(String alignment) {
		String lowercase = alignment.toLowerCase();
		if (lowercase.equals("left")) {
			return Gravity.LEFT;
		} else if (lowercase.equals("right")) {
			return Gravity.RIGHT;
		} else {
		    return Gravity.CENTER;
        }
	}

	/**
	 * Reapplies all action bar visuals from the cached style fields according to isMenuShowing, so
	 * it must run after _parseConfigXml and again whenever the menu's state changes.
	 */
	private void _applyActionBarStyle() {

		if (customActionBar == null)
			return;
        // NC and ND keep their icons untinted; all others tint the menu and back icons with the
        // configured icon colours.
        if(!isNCLottery && !isNDLottery){
            menuIcon.setColorFilter(Color.argb(Color.alpha(_actionBarMenuIconColor), Color.red(_actionBarMenuIconColor), Color.green(_actionBarMenuIconColor), Color.blue(_actionBarMenuIconColor)));
            }
        if(!isNCLottery && !isNDLottery) {
            backIcon.setColorFilter(Color.argb(Color.alpha(_actionBarCloseIconColor), Color.red(_actionBarCloseIconColor), Color.green(_actionBarCloseIconColor), Color.blue(_actionBarCloseIconColor)));
        }
        float scale = MdiUtils.getScreenSize(_mainActivity.getApplicationContext()).y / 1400f;
        int scaleDirection = scale < 1 ? -1 : scale == 1 ? 0 : 1;
        if(isSalesforceApp(appPackageName)) {
            msgBox.setTextColor(_actionBarFontColor);
        }
        // Open state: leftArea colours, font and title, menu icon hidden, and per-package logos
        // replaced by the title text.
        if (isMenuShowing()) {
            if(isNCLottery){
                homeIcon.setVisibility(View.GONE);
                customActionBarTextView.setVisibility(View.VISIBLE);
                ncelIcon.setVisibility(View.GONE);
            }
            if(isMDLottery) {
                mdIcon.setVisibility(View.GONE);
                customActionBarTextView.setVisibility(View.VISIBLE);
            }
            // NM keeps the back icon's space with INVISIBLE, while others collapse it with GONE.
            if(isNMLottery) {
                backIcon.setVisibility(View.INVISIBLE);
            }
            else{
                backIcon.setVisibility(View.GONE);
            }
            customActionBar.setBackgroundDrawable(_actionBarColorOpen.getDrawable());
            customActionBarTextView.setTextColor(_actionBarFontColorOpen);
            customActionBarTextView.setTypeface(MdiUtils.fontNameToTypeFace(_actionBarFontNameOpen), MdiUtils.fontStyleNameToStyle(_actionBarFontStyleOpen));
            customActionBarTextView.setText(_actionBarTitleOpen);
            customActionBarTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, _actionBarFontSizeOpen);
            customActionBarTextView.setGravity(_alignmentToGravity(_actionBarFontAlignmentOpen));
            menuIcon.setVisibility(View.GONE);
            if(isSalesforceApp(appPackageName))
            cloudPageLay.setVisibility(View.GONE);
            if(isNDLottery){
                homeIcon.setVisibility(View.GONE);
                customActionBarTextView.setVisibility(View.VISIBLE);
                ndIcon.setVisibility(View.GONE);
            }
            if(isGALottery){
                lotteryIcon.setVisibility(View.GONE);
                headerImage.setVisibility(View.VISIBLE);
            }
            if(isSCELLottery){
               customActionBarTextView.setVisibility(View.VISIBLE);
                 scelIcon.setVisibility(View.INVISIBLE);
                scelCancelIcon.setVisibility(View.VISIBLE);
            }
            if(isPRLottery){
                headerImage.setVisibility(View.INVISIBLE);
                customActionBarTextView.setVisibility(View.VISIBLE);
            }
        } else {

			customActionBar.setBackgroundDrawable(_actionBarColor.getDrawable());
			customActionBarTextView.setTextColor(_actionBarFontColor);
			customActionBarTextView.setTypeface(MdiUtils.fontNameToTypeFace(_actionBarFontName), MdiUtils.fontStyleNameToStyle(_actionBarFontStyle));
			customActionBarTextView.setText(_actionBarTitle);
			customActionBarTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, _actionBarFontSize);
			customActionBarTextView.setGravity(_alignmentToGravity(_actionBarFontAlignment));
			menuIcon.setVisibility(View.VISIBLE);
            if(isSalesforceApp(appPackageName))
            cloudPageLay.setVisibility(View.VISIBLE);
            backIcon.setVisibility(View.GONE);
            if(isNCLottery){
                homeIcon.setVisibility(View.VISIBLE);
                ncelIcon.setVisibility(View.VISIBLE);
                customActionBarTextView.setVisibility(View.GONE);
            }
            if(isGALottery){
                customActionBarTextView.setVisibility(View.INVISIBLE);
                lotteryIcon.setVisibility(View.VISIBLE);
                headerImage.setVisibility(View.GONE);
            }

            if(isNDLottery){
                homeIcon.setVisibility(View.VISIBLE);
                ndIcon.setVisibility(View.VISIBLE);
                customActionBarTextView.setVisibility(View.GONE);
                // Set after the configured background above, so ND's closed bar is always white
                // whatever rightArea bgColor says.
                customActionBar.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            if(isMDLottery){
                mdIcon.setVisibility(View.VISIBLE);
                customActionBarTextView.setVisibility(View.GONE);
            }
            if(isSCELLottery){
                customActionBarTextView.setVisibility(View.GONE);
                scelIcon.setVisibility(View.VISIBLE);
                scelCancelIcon.setVisibility(View.INVISIBLE);
            }
            if(isPRLottery){
                headerImage.setBackground(null);
                headerImage.setImageDrawable( getResources().getDrawable(R.drawable.pr_logo_header));
                headerImage.setVisibility(View.VISIBLE);
                lotteryIcon.setVisibility(View.GONE);
                customActionBarTextView.setVisibility(View.INVISIBLE);
            }
			// return the menu to its top level by clearing its back stack
			if (currentMenuFragment != null) {
                currentMenuFragment.isSubMenu=false;
				// A fragment no longer attached has no manager, in which case nothing is popped.
				if (currentMenuFragment.getFragmentManager() != null) {
					int numEntries = currentMenuFragment.getFragmentManager().getBackStackEntryCount();
					// Issues one pop per entry counted now; each popBackStack call is queued, so
					// all of them run after this method returns, leaving the menu at its top level
					// for the next open.
					for (int i = 1; i<=numEntries; i++) {
						currentMenuFragment.getFragmentManager().popBackStack();
					}
				}
			}
		}

    }

	@SuppressLint("ResourceType")
	public void updateMenuItems(XmlDom xmlData, String filter) {
		_filter = filter;
		_xmlData = xmlData;
		_parseConfigXml();
        // The container is created and handed to setMenu once; later calls reuse it so its id
        // stays fixed for fragment lookups.
        if (menuLayout == null) {
			menuLayout = new LinearLayout(_mainActivity.getBaseContext());
			menuLayout.setId(49);
			menuLayout.setBackgroundColor(Color.BLACK);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			menuLayout.setLayoutParams(layoutParams);
			setMenu(menuLayout);
		}


		MdiRevealMenuFragment newFragment = new MdiRevealMenuFragment();
		FragmentManager fragmentManager = _mainActivity.getFragmentManager();
		// The named back stack entries are popped only while the window is shown; an immediate pop
		// on a hidden window is skipped.
		if (_mainActivity.getWindow().getDecorView().getRootView().isShown()) {
			 fragmentManager.popBackStackImmediate("RevealMenu", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		// The fragment is initialised with this menu before it is added, so it has its data before
		// the transaction runs.
		newFragment.init(this, _xmlData, _filter);
		FragmentTransaction fragTrans = _mainActivity.getFragmentManager().beginTransaction();
		// Any fragment already in the container is removed in the same transaction, so only the
		// new one remains.
		Fragment currentFrag = _mainActivity.getFragmentManager().findFragmentById(menuLayout.getId());
		if (currentFrag != null) {
			fragTrans.remove(currentFrag);
		}
		fragTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
		// commitAllowingStateLoss still throws IllegalStateException when the transaction cannot
		// be committed; then the method returns and both fragment fields keep pointing at the
		// previous fragment.
		try {
			fragTrans.add(menuLayout.getId(), newFragment);
			fragTrans.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
			return;
		}

		this.topMenuFragment = newFragment;
		currentMenuFragment = newFragment;

	}
	public static final String FONTAWESOME = "fontawesome-webfont.ttf";
	/**
	 * Loads the bundled icon font and applies it to text views.
	 */
	public static class FontAwesomeManager {
        /**
         * Creates a new Typeface from the asset on each call; no caching is done here.
         */
        public static Typeface getTypeface(Context context, String font) {
            return Typeface.createFromAsset(context.getAssets(), font);
        }
        /**
         * Walks the tree depth first: for a layout holding a TextView and a nested layout with two
         * more, all three TextViews get the typeface and non-text leaves are skipped.
         */
        public static void applyTypeFace(View v, Typeface tf) {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    applyTypeFace(vg.getChildAt(i), tf);
                }
            }
            else if (v instanceof TextView)
                ((TextView) v).setTypeface(tf);
        	}
	    }
	@Override
	public void toggle(boolean animate) {
		super.toggle(animate);
        if(isNCLottery ||isNMLottery ||isNDLottery)
        _applyActionBarStyle();
	}

	/**
	 * Returns null when the image cannot be decoded, which callers must check.
	 */
	public Bitmap loadImage(String path) {
		if (_loadImagesFromRes) {
			return _loadImageFromRes(path);
		} else {
			return _loadImageFromImageFolder(path);
		}
	}
    /**
     * Clears the menu content, queues one back stack pop and drops the fragment and activity
     * references; currentMenuFragment must be set when it is called.
     */
    public void Remove(){
menuLayout.removeAllViews();
        currentMenuFragment.getFragmentManager().popBackStack();
        topMenuFragment=null;
        currentMenuFragment=null;
        _mainActivity=null;
    }
	private Bitmap _loadImageFromRes(String path) {
		int resId = MdiUtils.getResIdFromImagePath(path, getContext(), _mainActivity.getApplicationContext().getPackageName());
		// BitmapFactory.decodeResource returns null when the resource cannot be decoded.
		return BitmapFactory.decodeResource(getResources(), resId);
	}

	private Bitmap _loadImageFromImageFolder(String path) {
		path = MdiUtils.getImageFullPath(path, _imageFolder, getContext().getApplicationContext());
		// The path is resolved against the dynamic config folder, and BitmapFactory.decodeFile
		// returns null for a missing or unreadable file.
		return BitmapFactory.decodeFile(path);
	}

	@Override
	public void onOpen() {
		_applyActionBarStyle();
	}

	@Override
	public void onClose() {
		// Restyles to the closed look before telling the delegate the menu will close.
		_applyActionBarStyle();
		if (_delegate != null) {
			_delegate.nativeShellMenuWillClose();
		}
	}

	/**
	 * Steps back one submenu level if the current fragment is inside a submenu; otherwise toggles
	 * the whole menu, which opens a closed menu or closes an open one.
	 */
	public void navigateUp(boolean forceImmediate) {

		if (currentMenuFragment != null && currentMenuFragment.isSubMenu) {
			currentMenuFragment.navigateUp(forceImmediate);
		} else {
			toggle();
		}
	}

	@Override
	public void onClosed() {
		if (_delegate != null) {
			_delegate.nativeShellMenuClosed();
		}
	}

	@Override
	public void onOpened() {
        // Same three packages as in toggle get a second restyle once the open animation finishes,
        // before the delegate hears the menu opened.
        if(isNCLottery ||isNMLottery ||isNDLottery)
		_applyActionBarStyle();
		if (_delegate != null) {
			_delegate.nativeShellMenuOpened();
		}
	}

	/**
	 * Temporary title; resetTitle restores the configured one for the current state.
	 */
	public void setTitle(String title) {
		customActionBarTextView.setText(title);
	}

	public void resetTitle() {
		if (isMenuShowing()) {
			customActionBarTextView.setText(_actionBarTitleOpen);
		} else {
			customActionBarTextView.setText(_actionBarTitle);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_icon) {
			navigateUp(false);
			return;
		}
		if (v.getId() == R.id.custom_actionbar || v.getId() == R.id.title_text || v.getId() == R.id.reveal_icon) {
			// Cancelling the pending run means several taps within 150 ms produce a single
			// navigateUp; taps further apart each toggle or go up a level.
			if (_toggleTimeout != null) {
				_toggleTimeout.removeCallbacksAndMessages(null);
				_toggleTimeout = null;
			}
			_toggleTimeout = new Handler();
			final MdiRevealMenu me = this;
			me._toggleTimeout.postDelayed(new Runnable() {
				@Override
				public void run() {
					me.navigateUp(false);
					me._toggleTimeout = null;
				}
			}, 150);

			// Called after _toggleTimeout is set, so its null guard always passes here.
			_checkDebugMenuTaps();
		}
	    if (v.getId() == R.id.home_icon) {
	        // launch home screen url
            if(!topItemLinkList.isEmpty()){
                // Reports the first top-item link with the label "Home"; with no top items nothing
                // happens.
                _delegate.buttonEngaged(this, topItemLinkList.get(0), "Home");
            }
        }
    }

	/**
	 * Counts bar taps no more than 1300 ms apart. The first tap ever only records its time, so the
	 * first gesture needs six quick taps: counts 1 to 5 on taps 2 to 6, firing on the sixth.
	 */
	private void _checkDebugMenuTaps() {
		if (_toggleTimeout == null)
			return;
		if (_lastDebugClickTime == null) {
			_lastDebugClickTime = System.currentTimeMillis();
			return;
		}
		long currentTime = System.currentTimeMillis();

		// compare difference
		long difference = currentTime - _lastDebugClickTime;
		// A slow tap restarts the count at 1, so after a pause five quick taps in all fire the
		// gesture: counts 1, 2, 3, 4, 5.
		if (difference < _debugClickThreshold) {
			_debugClickCount += 1;
			if (_debugClickCount >= _debugNumClicksNeeded) {
				_delegate.buttonEngaged(this, "showDebugMenu", "Debug Menu");
				// Reset to 0 after firing, so the next tap in the same quick run counts 1 and five
				// more taps are needed.
				_debugClickCount = 0;
			}
		} else {
			_debugClickCount = 1;
		}

		_lastDebugClickTime = currentTime;
	}

	/**
	 * Null when the debug_menu raw resource was missing or failed to parse in the constructor.
	 */
	public XmlDom getDebugMenu() {
		return _debugMenu;
	}
    /**
     * Despite its name this returns nothing; it sets every isXXLottery flag by case-insensitive
     * package comparison, leaving each one true or false and none null.
     */
    public void getPackageName(){
        String packageName = _mainActivity.getApplicationContext().getPackageName();
        Log.d("debug", "MdiRevealMenuPackageName==" + packageName);
        if(packageName.equalsIgnoreCase("com.teldefen.ncel")){
            isNCLottery=true;
        }
        else{
            isNCLottery=false;
        }
       if(packageName.equalsIgnoreCase("com.teldefen.nmlotteryrewards")){

            isNMLottery=true;
        }
        else{
            isNMLottery=false;
        }

        if(packageName.equalsIgnoreCase("com.teldefen.mdlottery")){

           isMDLottery=true;
        }
        else{
            isMDLottery=false;
        }
        if(packageName.equalsIgnoreCase("com.teldefen.galottery")){

           isGALottery=true;
        }
        else{
            isGALottery=false;
        }
        if(packageName.equalsIgnoreCase("com.dravotec.ndlottery")){

            isNDLottery=true;
        }
        else{
            isNDLottery=false;
        }
        if(packageName.equalsIgnoreCase("com.teldefen.nylottery")){

            isNYLottery=true;
        }
        else{
            isNYLottery=false;
        }
         if(packageName.equalsIgnoreCase("com.dravotec.scellottery")){

            isSCELLottery=true;
        }
        else{
            isSCELLottery=false;
        }
        if(packageName.equalsIgnoreCase("com.dravotec.prlottery")){

            isPRLottery=true;
        }
        else{
            isPRLottery=false;
        }
    }
    /**
     * Lists the packages whose own layout replaces the default logo/title handling; for the
     * default branch in the constructor the result only decides whether the logo is hidden.
     */
    private boolean isCustomActionBar(String packageName){
        if(packageName.equalsIgnoreCase("com.dravotec.ndlottery")){
            return true;
        }
        if(packageName.equalsIgnoreCase("com.teldefen.ncel")){
            return true;
        }
        if(packageName.equalsIgnoreCase("com.teldefen.mdlottery")){
            return true;
        }
        if(packageName.equalsIgnoreCase("com.teldefen.nmlotteryrewards")){
            return true;
        }
        if(packageName.equalsIgnoreCase("com.teldefen.nylottery")){
            return true;
        }
        if(packageName.equalsIgnoreCase("com.dravotec.scellottery")){
            return true;
        }
        else {
            return false;
        }
    }
     /**
      * Decides which packages have the message box and unread badge views; every access to those
      * views is guarded by this same check.
      */
     private boolean isSalesforceApp(String packageName){
        if(packageName.equalsIgnoreCase("com.dravotec.palottery")){
            return true;
        }
        if(packageName.equalsIgnoreCase("com.teldefen.azlottery")){
            return true;
        }
         if(packageName.equalsIgnoreCase("com.teldefen.mdlottery")){
           return true;
        }
         if(packageName.equalsIgnoreCase("com.teldefen.nmlotteryrewards")){
             return true;
         }
          if(packageName.equalsIgnoreCase("com.teldefen.nylottery")){
             return true;
         }
         if(packageName.equalsIgnoreCase("com.dravotec.scellottery")){
             return true;
         }
        else {
                return false;
            }
        }



}
