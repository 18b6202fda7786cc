package com.teldefen.mdimobilelib.views.revealmenu;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.MdiColorInfo;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * This class represents a list of menu items for the reveal menu and listens and handles user interaction
 * with the click items.
 */
public class MdiRevealMenuFragment extends ListFragment implements AdapterView.OnItemClickListener {
	/**
	 * Store the current application package name.
	 */
	public static String appPackageName;
	
	/**
	 * Stores the current submenu.
	 */
	private MdiRevealMenuFragment _subMenu = null;
	
	/**
	 * Stores the current parent menu.
	 */
	private MdiRevealMenuFragment _parent = null;
	
	/**
	 * Stores a reference to the parent container view.
	 */
	public MdiRevealMenu parentContainer = null;
	
	/**
	 * Stores the xml data of the menu fragment.
	 */
	private XmlDom _xmlData;
	
	/**
	 * True for submenus.
	 */
	public boolean isSubMenu;
	
	/**
	 * Holds the menu filter; items with a different non-empty filter attribute are hidden.
	 */
	private String _filter;
	
	/**
	 * Stores the adapter of the current button menu items.
	 */
	public ButtonListAdapter bla;
	
	/**
	 * Stores the background color objects.
	 */
	public MdiColorInfo bgColor = null;
	
	/**
	 * Stores the selected background color of a menu cell.
	 */
	public MdiColorInfo selectedBgColor;
	
	/**
	 * Stores the text color of a menu item.
	 */
	public MdiColorInfo cellTextColor;
	
	/**
	 * Stores the background color of a menu cell.
	 */
	public MdiColorInfo cellBgColor = null;
	
	/**
	 * Stores the separator color between the menu items.
	 */
	public MdiColorInfo separatorColor;
	
	/**
	 * Stores the logout button banner color.
	 */
	public int logOutColor = Color.parseColor("#6a0b12");
	
	/**
	 * Stores the size of the text label for a menu item.
	 */
	public float cellFontSize;
	
	/**
	 * Stores the style of the text label for a menu item.
	 */
	public int cellFontStyle;
	
	/**
	 * Stores the font name of the text label for a menu item.
	 */
	public String cellFontName;
	
	/**
	 * Stores the background color of the reveal menu/action bar.
	 */
	public MdiColorInfo actionBarColor = null;
	
	/**
	 * Stores the foreground color of the reveal menu/action bar.
	 */
	public MdiColorInfo actionBarFontColor;
	
	/**
	 * Title of the action bar; submenus fall back to "Back" when it is empty.
	 */
	public String actionBarTitle = "";
	
	/**
	 * Holds the menu item elements of the current fragment.
	 */
	private List<XmlDom> _menuItems = null;
	
	/**
	 * Holds a reference to the font name of each button menu item.
	 */
	Typeface fontName = null;

	/**
	 * Number of root rows built for SCEL since the last reset; the selected row is highlighted
	 * only while it is above zero.
	 */
	int clickcount;

	/**
	 * Position of the selected menu item.
	 */
	public int mSelectedItem;

	/**
	 * Constructor for fragment.
	 */
	public MdiRevealMenuFragment() {
		// These defaults hold until parseConfiguration runs, and most are replaced there.
		clickcount=0;
		actionBarColor = new MdiColorInfo();
		actionBarColor.solidColor = Color.WHITE;
		bgColor = new MdiColorInfo();
		bgColor.solidColor = Color.WHITE;
		cellBgColor = new MdiColorInfo();
		cellBgColor.solidColor = Color.WHITE;
		cellFontSize = 14;
		cellFontStyle = Typeface.BOLD;
		cellFontName = "sans serif";
	}
	
	/**
	 * Initialize the fragment parameters during creation or reloading not through a parent.
	 * @param parent Parent container that holds the ListFragment view.
	 * @param xmlData The xml data which contains the menu items.
	 * @param filter The filter used to hide menu items.
	 * 
	 */
	public void init(MdiRevealMenu parent, XmlDom xmlData, String filter) {
		this.parentContainer = parent;
		this._xmlData = xmlData;
		isSubMenu = false;
		this._filter=filter;
		// For NM the root sets revealMenu false and submenus set it true. The adapter reads this
		// flag to decide whether to append the logo row, so it must be set before onViewCreated
		// builds the adapter.
		if(parentContainer.isNMLottery == true){
			parentContainer.revealMenu=false;
		}

		parseConfiguration();
		applyMenuFontName(parent,_xmlData);
	}
	
	/**
	 * Initialize the fragment parameters during creation or reloading through a parent.
	 * @param parent Parent container that holds the ListFragment view.
	 * @param parentFragment The previous ListFragment.
	 * @param xmlData The xml data which contains the menu items.
	 * @param filter The filter used to hide menu items.
	 * 
	 */
	public void init(MdiRevealMenu parent,MdiRevealMenuFragment parentFragment, XmlDom xmlData, String filter) {
		this.parentContainer = parent;
		isSubMenu = true;
		this._parent = parentFragment;
		this._xmlData = xmlData;
		this._filter=filter;
		if(parentContainer.isNMLottery == true){
			parentContainer.revealMenu=true;
		}

		parseConfiguration();
		// Submenus look up the font in the parent's XML, not in their own menu node.
		applyMenuFontName(parent,parentFragment._xmlData);
		
		
	}

	/**
	 * Apply the menu fonts (ttf) style if the ttf file exists
	 * @param parent Parent container that holds the ListFragment view.
	 * @param xmlData The xml data which contains the ttf file
	 * 
	 */
	public void applyMenuFontName(MdiRevealMenu parent,XmlDom xmlData) {
		InputStream ms = null;
		String fontName = null;
		try {
			fontName = xmlData.child("rightArea").child("menuItems").child("fontName").child("android").text();

		} catch (NullPointerException e) {
			MdiUtils.log(MdiRevealMenuFragment.this,
					"Menu Font Name : does not exit in config file under right menu ");
		}
		
		// Each lookup that finds a node overwrites the one before it, so leftArea/bottom wins over
		// leftArea, which wins over rightArea. A missing node makes child() return null, and the
		// chained call then throws; that exception is caught here.
		try {
			fontName = xmlData.child("leftArea").child("menuItems").child("fontName").child("android").text();

		} catch (NullPointerException e) {
			MdiUtils.log(MdiRevealMenuFragment.this,
					"Menu Font Name : does not exit in config file under left menu ");
		}
		
		try {
			fontName = xmlData.child("leftArea").child("bottom").child("menuItems").child("fontName").child("android").text();
		} catch (NullPointerException e) {
			MdiUtils.log(MdiRevealMenuFragment.this,
					"Menu Font Name : does not exit in config file under left menu ");
		}
		
		if (fontName != null) {
			// Opening and closing the asset only checks that "<fontName>.ttf" exists. A missing
			// file lands in the IOException fallback before createFromAsset is reached.
			try {
				ms = parent.getResources().getAssets()
						.open(fontName + ".ttf");
				ms.close();
				this.fontName = Typeface.createFromAsset(parent.getResources()
						.getAssets(), fontName + ".ttf");
				// A custom ttf is drawn NORMAL, while both fallbacks use BOLD. This runs after
				// parseConfiguration, so it overrides any fontStyle read from the XML.
				this.cellFontStyle=Typeface.NORMAL;
			} catch (IOException e1) {
				MdiUtils.log(MdiRevealMenuFragment.this,
						"Menu Font Name : ttf file mentioned in config file does not exit ");
				this.fontName = MdiUtils.fontNameToTypeFace("sans serif");
				this.cellFontStyle=Typeface.BOLD;
				e1.printStackTrace();
			}

		}else{
			this.fontName = MdiUtils.fontNameToTypeFace(cellFontName);
			this.cellFontStyle=Typeface.BOLD;
		}

		

	}
	
	/**
	 * Standard O/S lifecycle callback, Handles the on create functionality to 
	 * set the retaining of the fragment when moving the activity(excluding killing the 
	 * app entirely), retrieve and store the package name from the application context.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Retaining the instance keeps the parsed configuration and parent links across
		// configuration changes.
		setRetainInstance(true);
		Context context = getActivity().getApplicationContext();
		String pName = context.getPackageName();
		// The field is static, so the package name stored by the last created fragment is seen by
		// all instances.
		MdiRevealMenuFragment.appPackageName = pName;
	}
	
	/**
	 * Parse the menu items and theme info from the resource XML file and store them.
	 * Submenus take missing settings from their parent.
	 */
	private void parseConfiguration() {
		if (_xmlData == null)
			throw new AssertionError("XmlData is missing.");

		XmlDom leftArea = _xmlData.child("leftArea");
		if (leftArea == null)
			throw new AssertionError(
					"menu xml is missing required 'leftArea' subNode");

		XmlDom items = leftArea.child("menuItems");
		
		// Falls back to leftArea/bottom/menuItems when leftArea has no direct menuItems.
		if(items == null){
		items = leftArea.child("bottom").child("menuItems");
		}
		if (items == null)
			throw new AssertionError(
					"menu->sideArea xml is missing required 'menuItems' subNode");

		XmlDom _bgColor = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData,
				"bottom", "bgColor");
		// The bottom bgColor takes precedence over the leftArea one for the list background.
		if (_bgColor == null) {
			_bgColor = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData,
					"leftArea", "bgColor");
		}
		bgColor = MdiColorInfo.createFromXml(_bgColor);

		XmlDom _cellBgColor = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData,
				"menuItems", "bgColor");
		cellBgColor = MdiColorInfo.createFromXml(_cellBgColor);

		selectedBgColor = MdiColorInfo.createFromXml(items
				.child("selectedBgColor"));
		separatorColor = MdiColorInfo
				.createFromXml(items.child("separatorColor"));

		XmlDom _cellTextColor = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData,
				"menuItems", "fontColor");
		cellTextColor = MdiColorInfo.createFromXml(_cellTextColor);

		XmlDom _cellFontSize = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData,
				"menuItems", "fontSize");
		// The size comes from the XML first, then the parent. A root menu without fontSize keeps
		// the constructor default of 14. Float.parseFloat throws NumberFormatException on
		// non-numeric text.
		if (_cellFontSize != null) {
			this.cellFontSize = Float.parseFloat(_cellFontSize.text());
		} else if (_parent != null) {
			this.cellFontSize = _parent.cellFontSize;
		}
		
		XmlDom _cellFontStyle = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData,
				"menuItems", "fontStyle");
		if (_cellFontStyle != null) {
			this.cellFontStyle = MdiUtils.fontStyleNameToStyle(_cellFontStyle.text());
		} else if (_parent != null) {
			this.cellFontStyle = _parent.cellFontStyle;
		}

		XmlDom _actionBarColor = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData,
				"leftArea", "bgColor");
		actionBarColor = MdiColorInfo.createFromXml(_actionBarColor);
		XmlDom _actionBarFontColor = MdiUtils.xmlFindInSelfOrFirstParent(
				_xmlData, "leftArea", "fontColor");
		actionBarFontColor = MdiColorInfo.createFromXml(_actionBarFontColor);
		XmlDom _actionBarTitle = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData,
				"leftArea", "title");
		if (_actionBarTitle != null)
			actionBarTitle = _actionBarTitle.text();
		_menuItems = items.children("item");

		// Use filter attribute to clear out unnecessary items
		Iterator<XmlDom> iterator = _menuItems.iterator();
		while (iterator.hasNext()) {
			XmlDom item = iterator.next();
			if(_filter!=null){
				String filter=item.attr("filter");
				if( ( (!filter.equals(""))) && (filter!=null)){
					if (!filter.equals(_filter))
						iterator.remove();
				}
			}
		}
		// Only the root menu gets the debug entry, and only when BuildConfig DEBUG is true. It is
		// appended after filtering, so the filter never removes it.
		if (!isSubMenu) {
			if (((boolean) MdiUtils.getBuildConfigValue(
					parentContainer.getContext(), "DEBUG")) == true)
				_menuItems.add(parentContainer.getDebugMenu());
		}

		// This runs after all parsing, so only settings still null (or an empty title) come from
		// the parent. They share the parent's color objects rather than copies.
		if (isSubMenu) {
			_fillEmptyConfigFromParent();
		}
	}

	/**
	 * Fill empty submenu settings from the parent menu.
	 */
	private void _fillEmptyConfigFromParent() {
		if (_parent == null)
			throw new AssertionError(
					"menu xml is missing required 'leftArea' subNode");
		// An empty submenu title becomes "Back".
		if ("".equals(actionBarTitle)) {
			actionBarTitle = "Back";
		}
		if (bgColor == null)
			bgColor = _parent.bgColor;
		if (cellBgColor == null)
			cellBgColor = _parent.cellBgColor;
		if (selectedBgColor == null)
			selectedBgColor = _parent.selectedBgColor;
		if (separatorColor == null)
			separatorColor = _parent.separatorColor;
		if (cellTextColor == null)
			cellTextColor = _parent.cellTextColor;
		if (actionBarColor == null)
			actionBarColor = _parent.actionBarColor;
		if (actionBarFontColor == null)
			actionBarFontColor = _parent.actionBarFontColor;
	}

	/**
	 * Standard ListFragment lifecycle callback,
	 * Store a reference to the list view of the menu fragment, 
	 * populate the adapter with custom xml data and ensure the fragment is clickable based on the reveal menu.
	 * @param view The reveal menu navigation list.
	 * @param savedInstanceState The saved state of the fragment.
	 */
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		
		ListView lv = getListView();
		if (lv == null) return;
		if (_menuItems == null) return;

		applyTableTheme(lv);
		lv.setClickable(true);
		lv.setOnItemClickListener(this);
		bla = new ButtonListAdapter(this, android.R.layout.simple_list_item_1,
				_menuItems);
		setListAdapter(bla);
	}
	
	/**
	 * Copy colors(duplicate settings) from this fragment to another fragment.
	 * @param fragment The fragment that receives this fragment's colors.
	 */
	private void copyAppearance(MdiRevealMenuFragment fragment) {
		fragment.bgColor = bgColor.duplicate();
		fragment.cellBgColor = cellBgColor.duplicate();
		fragment.cellTextColor = cellTextColor.duplicate();
		fragment.selectedBgColor = selectedBgColor.duplicate();
		fragment.separatorColor = separatorColor.duplicate();
		fragment.actionBarColor = actionBarColor.duplicate();
		fragment.actionBarFontColor = actionBarFontColor.duplicate();
	}
	
	/**
	 * Opens a submenu from the main menu; handled by the Fragment class and performs menu
	 * transition animations.
	 */
	public void openSubMenu(MdiRevealMenuFragment subMenu) {
		// Ignores null and a request to reopen this same fragment.
		if (subMenu == null || subMenu == this)
			return;
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction
				.replace(parentContainer.menuLayout.getId(), subMenu);

		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// This back stack entry is what close(false) and gotoRoot pop to return to this menu.
		transaction.addToBackStack("RevealMenu");
		// commit() is scheduled rather than immediate. The action bar style below is therefore
		// applied from the submenu's parsed fields before its view exists.
		transaction.commit();
		
		subMenu.applyActionBarStyle();
		parentContainer.currentMenuFragment = subMenu;
	}
	
	/**
	 * Close the current menu and switch to a new parent menu depending on the specified boolean.
	 * @param changeToRootMenu True for the root menu.
	 */
	private void close(boolean changeToRootMenu){

		// The root switch does not pop the back stack here. It only restyles the action bar and
		// points currentMenuFragment at the parent.
		if (changeToRootMenu){
			_parent.applyActionBarStyle();
			parentContainer.currentMenuFragment = _parent;
		}else {
		
			if (isSubMenu && _parent != null) {
				getActivity().getFragmentManager().popBackStack();
				_parent.applyActionBarStyle();
				parentContainer.currentMenuFragment = _parent;
			}
		}
	}

	/**
	 * Walk up the menu hierachy and exit at the root menu
	 */
	public void gotoRoot()
	{
		// One back stack entry is popped per submenu level while walking up, so the number of pops
		// equals the depth of the current menu.
		if (_parent != null)
		{
			getActivity().getFragmentManager().popBackStack();
			_parent.gotoRoot();
		}else {
			applyActionBarStyle();
			parentContainer.currentMenuFragment = this;
		}
	}
	
	/**
	 * Apply the background and divider color and selection color of the list view items to
	 * match the current theme settings.
	 * @param view The reveal menu listview which houses the menu items.
	 */
	@SuppressLint("NewApi")
	private void applyTableTheme(View view) {
		view.setBackgroundDrawable(bgColor.getDrawable());

		if (view instanceof android.widget.ListView) {
			ListView listView = (ListView) view;
			listView.setDivider(new ColorDrawable(separatorColor.solidColor));
			// Divider height is in pixels, so dividers stay one pixel thick at any density.
			listView.setDividerHeight(1);
			listView.setSelector(selectedBgColor.getDrawable());
		}
	}

	/**
	 * Apply the background color of list view items to match the current theme settings.
	 * @param view The side menu listview which houses the menu items.
	 */
	@SuppressLint("NewApi")
	private void applyCellTheme(View view) {
		view.setBackgroundDrawable(cellBgColor.getDrawable());
	}
	
	/**
	 * Apply the logout background color to a list view item.
	 * @param view The side menu listview's logout button that houses the menu item.
	 */
	@SuppressLint("NewApi")
	private void applyLogoutTheme(View view) {
		view.setBackgroundColor(logOutColor);
	
	}

	/**
	 * Apply the text color and font style of list view items to match the current theme settings.
	 * @param textView The text view of a menu item.
	 */
	private void applyTextTheme(TextView textView) {
		textView.setTextColor(cellTextColor.solidColor);
		
		 
		Point pt=MdiUtils.getScreenSize(getActivity().getApplicationContext());
		 float scaleWidth=(pt.y)/1400.f;
		float finalFontSize=cellFontSize;
		
		MdiUtils.log(this, "Menu Font Scale: Screen height is " + pt.y);
		MdiUtils.log(this, "Menu Font Scale: Scale Factor is " + scaleWidth);
		MdiUtils.log(this, "Menu Font Scale: Final Font Size is " + finalFontSize);
		// The size is in SP, so 14 becomes 14sp and also follows the user's font-size setting.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,finalFontSize);
		textView.setTypeface(fontName, cellFontStyle);
		
	}
	
	/**
	 * Handles the currently clicked on navigation menu items: items with a submenu open it,
	 * other items return to the root menu and pass their linkUri to the delegate.
	 * @param l The list view of the menu.
	 * @param v The selected item.
	 * @param position The position of the item in the list.
	 * @param id The id of the row.
	 */
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		if (position < 0)
			return;

		XmlDom item = (XmlDom) l.getItemAtPosition(position);
		if (item.child("menu") != null) {		// Open submenu
			
			// For SCEL the clicked position is stored and the list redrawn so getView can
			// highlight that row.
			if (parentContainer.isSCELLottery == true){
			 bla.setSelectedItem(position);
			 bla.notifyDataSetChanged();
			}
			
			// The submenu fragment is created once and reused for every item that has a menu. init
			// is called again each time with the clicked item's menu node.
			if (_subMenu == null) {
				_subMenu = new MdiRevealMenuFragment();
				// copyAppearance calls duplicate() on all seven colors, so each of them must be
				// non-null in this fragment here.
				copyAppearance(_subMenu);
			}

			XmlDom menuNode = null;
			try {
				// The menu child is reparsed so the submenu gets its own root node. If parsing
				// fails, menuNode stays null and the submenu's parseConfiguration throws
				// AssertionError.
				menuNode = new XmlDom(item.child("menu").toString());
			} catch (SAXException e) {
				e.printStackTrace();
			}
			_subMenu.init(parentContainer, this, menuNode,this._filter);
			openSubMenu(_subMenu);
		
		} else {								// Execute link

		   
		   if (parentContainer.isSCELLottery == true){
			 bla.setSelectedItem(position);
			 bla.notifyDataSetChanged();
			}

			// A link chosen in a submenu first returns to the root, so the menu opens at its top
			// level next time.
			if (_parent != null)
				gotoRoot();
			
			this.parentContainer.showContent();
			
			getListView().clearChoices(); 
			getListView().requestLayout();
			
			// linkUri and label are passed on only when a delegate is set. By then the menu has
			// already switched back to the content.
			String linkUri = item.child("linkUri").text();
			if (parentContainer._delegate != null){
				Log.d("debug","MdiReveal Menu linkUri=="+linkUri+"label="+item.child("label").text());
				parentContainer._delegate.buttonEngaged(parentContainer,linkUri,item.child("label").text());
			}
		}
	}
			
	/**
	 * Navigate through the submenus changing the action bar style settings.
	 * @param goRoot True for root menu, false for submenus.
	 */
	public void navigateUp(boolean goRoot) {
		
		if (isSubMenu) {
			close(goRoot);
		}
	}
	
	/**
	 * Apply the style settings of the action bar (back icon, title and colors) for the current menu level.
	 */
	public void applyActionBarStyle() {
		// Without a custom action bar, nothing is styled at any menu level.
		if (parentContainer.customActionBar == null)
			return;
		
	
		if (!isSubMenu) {
			// INVISIBLE keeps the back icon's space so the NM title does not shift, whereas GONE
			// removes it.
			if(parentContainer.isNMLottery == true){
				parentContainer.backIcon.setVisibility(View.INVISIBLE);
				
			}else{
			parentContainer.backIcon.setVisibility(View.GONE);
			if (parentContainer.isSCELLottery == true){
				parentContainer.customActionBar.setBackgroundDrawable(parentContainer._actionBarColorOpen.getDrawable());
				parentContainer.scelCancelIcon.setVisibility(View.VISIBLE);
				}
			}
			parentContainer.resetTitle();

		} else {
			parentContainer.backIcon.setVisibility(View.VISIBLE);
			parentContainer.setTitle(actionBarTitle);
			if (parentContainer.isSCELLottery == true && isSubMenu == true){
				parentContainer.customActionBar.setBackgroundDrawable(selectedBgColor.getDrawable());
				parentContainer.scelCancelIcon.setVisibility(View.INVISIBLE);
				clickcount = 0;
			}	
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}

	/**
	 * Adapter for menu buttons.
	 */
	private class ButtonListAdapter extends ArrayAdapter<XmlDom> {

		XmlDom res = null;

		public ButtonListAdapter(MdiRevealMenuFragment parentMenu,
				int textViewResourceId, List<XmlDom> buttonEntries) {
			super(parentMenu.parentContainer.getContext(), textViewResourceId,
					buttonEntries = new ArrayList<XmlDom>(buttonEntries));

			this.parentMenu = parentMenu;
			
			// The logo item is appended to the adapter's own copy of the fragment's _menuItems, so a
			// view rebuilt for the retained fragment adds it once. The row is reachable through
			// getItemAtPosition in onItemClick as well.
			if(!parentContainer.revealMenu && parentContainer.isNMLottery)
			{
			        String tagName = "<label>" + TextUtils.htmlEncode(parentContainer.nmAppLogoName) + "</label>";
					String linkURl = "<linkUri>" + TextUtils.htmlEncode(parentContainer.nmAppLogoLinkUri) + "</linkUri>";
					String icon = "<icons>" + TextUtils.htmlEncode(parentContainer.nmAppLogoIcon) + "</icons>";
					String nmLotteryLogo =  "<item>" + tagName  + linkURl + icon + "</item>";
					
					Log.d("debug","ButtonList NMLottery ==" + nmLotteryLogo);
					try {
						res = new XmlDom(nmLotteryLogo);
					} catch (SAXException e) {
						e.printStackTrace();
					}
					
					buttonEntries.add(res);
		
			}
			
			this.buttonEntries = buttonEntries;
		}
		
		public void setSelectedItem(int position){
			mSelectedItem = position;
		}
		
		/**
		 * Populate the listview with the appropriate menu buttons and title and manages theming for each of the items.
		 * @param position The numbered menu position.
		 * @param convertView The current view layout.
		 * @param parent The viewgroup.
		 * @return The listview of the new menu item.
		 */
		@SuppressLint("ResourceType")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A new row layout is built on every call and convertView is never reused, so each
			// row's theme is applied fresh.
			RelativeLayout rt = new RelativeLayout(parent.getContext());
			
			// Padding values are in pixels, not dp.
			rt.setPadding(30, 0, 30, 0);

			parentMenu.applyCellTheme(rt);

			final XmlDom btnData = buttonEntries.get(position);

			ImageView imageView = null;
			if (btnData.child("icon") != null) {
				
				String iconFileName = btnData.child("icon").text(); 
				Bitmap icon = parentMenu.parentContainer
						.loadImage(iconFileName); 
				if (icon != null) {
					imageView = new ImageView(getContext());
					imageView.setImageBitmap(icon);
					imageView.setPadding(0, 0, 30, 0);

					// Ids 1 to 3 tag the icon, label and arrow. The label's RIGHT_OF rule depends
					// on the icon id being set.
					imageView.setId(1);

					RelativeLayout.LayoutParams rlt = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					rlt.addRule(RelativeLayout.CENTER_VERTICAL);
					rlt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					rt.addView(imageView, rlt);
				
				}
			}
			TextView text = new TextView(parent.getContext());
			// Every branch below sets the size again, so 12 never reaches the screen.
			text.setTextSize(12);
			text.setPadding(0,30,0, 30);
			
			if (parentContainer.isSCELLottery == true){
			
				if (isSubMenu == false){
				 // clickcount counts rows built on the root by this adapter, so a row built while
				 // the count is still zero is never highlighted.
				 if((position==mSelectedItem)&&(clickcount>0)) 
				 {
					  text.setTextColor(getContext().getResources().getColor(R.color.viewfinder_laser));
					  text.setTextSize(TypedValue.COMPLEX_UNIT_SP,cellFontSize);
			    	   text.setTypeface(fontName, cellFontStyle);
			    	   
				 }
				 else {
					  parentMenu.applyTextTheme(text); 
				 }
				 clickcount++;
			}
			else {
				parentMenu.applyTextTheme(text);
			}
			
			
			}else{
			parentMenu.applyTextTheme(text); 
			}

			RelativeLayout.LayoutParams rlt = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			int menuid = 2;
			
			// This runs after the text theme, so the logout color and white text override the
			// themed colors. The match ignores case, so "log out" also qualifies.
			if(btnData.child("label").text().equalsIgnoreCase("Log Out")){
				 parentMenu.applyLogoutTheme(rt);
				 text.setTextColor(Color.WHITE);
			}
			
			text.setText(btnData.child("label").text());

			text.setId(menuid);
			rlt.addRule(RelativeLayout.CENTER_VERTICAL);
		
			// Without an icon, a logout label is centered in the row and other labels align left.
			// With an icon, the label sits to its right.
			if (imageView == null) {
				if(btnData.child("label").text().equalsIgnoreCase("Log Out")){
					
					rlt.addRule(RelativeLayout.CENTER_IN_PARENT);
					
				}else {
				rlt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}
			} else {
				rlt.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
			}
			rt.addView(text, rlt);

			if (btnData.child("menu") != null) {
				TextView rightText = new TextView(parent.getContext());
				rightText.setTextSize(24);
				
				if(parentContainer.isSCELLottery == true){
					
					MdiRevealMenu.FontAwesomeManager.applyTypeFace(rightText,
							MdiRevealMenu.FontAwesomeManager.getTypeface(parentContainer.getContext(),
									"fontawesome-webfont.ttf"));
					rightText.setText(getString(R.string.fa_menuArrow_scel));
					rightText.setTextColor(cellTextColor.solidColor);
					
				}else {
				parentMenu.applyTextTheme(rightText);
				rightText.setText(">");
				}
			
				
				rightText.setId(3);

				RelativeLayout.LayoutParams rlt2 = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				rlt2.addRule(RelativeLayout.CENTER_VERTICAL);
				rlt2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rt.addView(rightText, rlt2);
			}
			
			// NM Lottery customization: show the logo image instead of a label
			if(parentContainer.isNMLottery == true){
				String tempString = "NMLotteryLogo";
				// A row is drawn as a logo only when its label is exactly "NMLotteryLogo". Its
				// image comes from the "icons" child, and the label text is cleared.
				if(btnData.child("label").text().equals(tempString)){
					
					
					String iconFileName = btnData.child("icons").text(); 
					Bitmap bMap = parentMenu.parentContainer
							.loadImage(iconFileName); 
					if (bMap != null) {
						final ImageView icon = new ImageView(getContext());
						icon.setImageBitmap(bMap);
						icon.setPadding(0, 10, 0, 0);

						rlt = new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
					
		                rlt.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, icon.getId());
		                rlt.addRule(RelativeLayout.CENTER_HORIZONTAL,icon.getId());
		    			rt.addView(icon, rlt);
						
					}
				
					text.setText("");
					
				}
			}
			
			return rt;
		}

		// Local Member
		private List<XmlDom> buttonEntries;
		private MdiRevealMenuFragment parentMenu;
	}
	
}
