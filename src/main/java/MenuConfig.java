/*
 * Reads up to five menu entries (name, link, an optional numeric priority and an optional icon
 * image) from application properties into a static Hashtable, then serves links by index and icons
 * by priority. initialize must be called with a non-null Destructor before getItemLink,
 * getItemIcon or openLink, because items and midlet both start null. hasItems and readProperty
 * also go through midlet.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class MenuConfig {

	/**
	 * Keys take the form "menu-item-N-name", "-link", "-prio" and "-icon". Every value is a String
	 * except "-icon", which holds an Image.
	 */
	private static Hashtable items;
	private static Destructor midlet=null;

	public static void initialize(Destructor midlet){
		// A null argument changes nothing. Items load only on the first call with a non-null
		// argument; later calls only replace midlet.
		if(midlet==null)
			return;
		MenuConfig.midlet=midlet;
		if(items==null){
			items=new Hashtable();
			loadItems();
		}
	}

	private static int loadItems(){
		int count;
		for(count=0;count<5;count++){
			String name=readProperty("menu-item-"+String.valueOf(count)+"-name");
			String link=readProperty("menu-item-"+String.valueOf(count)+"-link");
			// An entry is stored only when both its name and its link exist, so the numbering can
			// have gaps. For example, a missing link for item 2 leaves keys only for 0, 1, 3 and
			// 4.
			if(name!=null&&link!=null){
				items.put("menu-item-"+String.valueOf(count)+"-name",name);
				items.put("menu-item-"+String.valueOf(count)+"-link",link);
				String prio;
				if((prio=readProperty("menu-item-"+String.valueOf(count)+"-prio"))!=null){
					// only a numeric priority is kept: getItemIcon compares it as a number
					try{
						Integer.parseInt(prio);
						items.put("menu-item-"+String.valueOf(count)+"-prio",prio);
					}catch(Exception ex){}
				}
				String icon;
				if((icon=readProperty("menu-item-"+String.valueOf(count)+"-icon"))!=null){
					try{
						// The icon property is a resource path relative to the jar root. If the
						// image fails to load, the entry simply has no icon.
						items.put("menu-item-"+String.valueOf(count)+"-icon",Image.createImage("/"+icon));
					}catch(Exception ex){}
				}
			}
	    
		}
		return	count;
	}
	/**
	 * This checks the properties directly, not items. Before initialize, readProperty catches the
	 * failed lookup and returns null, so this returns false.
	 */
	public static boolean hasItems()
	{
		for(int i=0;i<5;i++)
			if(readProperty("menu-item-"+String.valueOf(i)+"-link")!=null)
				return	true;
		return	false;
	}
	public static String getItemLink(int menuIndex){
		// The index is masked to its low byte, so 257 looks up item 1. An absent item gives null.
		return	(String)items.get("menu-item-"+String.valueOf(menuIndex&0xFF)+"-link");
	}
	public static Image getItemIcon(int priority){
		// items are numbered 0 to 4 and may have gaps; the priority is the -prio value
		for(int i=0;i<5;i++)
			if(items.get("menu-item-"+String.valueOf(i)+"-prio")!=null&&Integer.parseInt((String)items.get("menu-item-"+String.valueOf(i)+"-prio"))==priority)
				return	(Image)items.get("menu-item-"+String.valueOf(i)+"-icon");
		return	null;
	}
	private static String readProperty(String key){
	    // An empty key or the string "null" yields null, and so does any exception from the
	    // lookup.
	    if(key!=null&&!key.equals("")&&!key.equals("null")){
		try{return	midlet.getAppProperty(key);}catch(Exception ex){return null;}
	    }
	    return null;
	}

	public static void openLink(String link){
		// The app is destroyed only when platformRequest returns true. A false result or an
		// exception leaves the app running.
		try{if(midlet.platformRequest(link))			{midlet.destroyApp(false);return;}}catch(Exception ex){}return;
	}
}
