/*
 * Runs a MIDP weather application. The MIDlet builds the main canvas and its menu, loads five city
 * slots with one forecast task each, and sends every command through one listener that acts as a
 * state machine keyed by the screen field. Each screen replaces the shared Select and Back
 * commands and the shared form and list fields, and commandAction tells commands apart by
 * reference, so these fields must belong to the screen currently shown. Fetching, searching,
 * saving, feedback and update checks run on separate thread classes, which reach the private state
 * through the static accessors at the end. initScreens creates the canvas, settings and stores,
 * and nearly every other method dereferences them.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet is its own CommandListener for the canvas, lists and forms, so one commandAction call
 * serves every screen.
 */
public class Weather extends MIDlet implements CommandListener
{
	private EmptyCommandListener emptyListener=null;


	private Display display=null;

	private Command Back;
	private Command Select;
	private Command ExitCommand;
	private Command RefreshCommand;
	private Command CityCommand;
	private Command CitiesCommand;
	private Command AboutCommand;
	private Command HelpCommand;
	private Command OptionsCommand;
	private Command UpdateCommand;
	private Command LogCommand;
	private Command SendFeedback;
	/**
	 * Controls of the options form. They are rebuilt each time Options is opened and read back
	 * when Ok is chosen on screen 16.
	 */
	private ChoiceGroup autorefresh;
	private ChoiceGroup fontChoice;
	private ChoiceGroup variant;
	private ChoiceGroup units;
	private ChoiceGroup sounds;
	private ChoiceGroup hotkeys;
	private ChoiceGroup connectionChoice;
	private ChoiceGroup splashChoice;
	/**
	 * The form currently shown: an edit, search, feedback or options form, or a wait form while a
	 * thread works.
	 */
	private Form cityedit;
	private ChoiceGroup choiceGroup;
	/**
	 * Fields of the city edit form built for screen 8. The save thread reads them through the
	 * static getters below.
	 */
	private TextField lname;
	private TextField llat;
	private TextField llon;
	private TextField tz;
	private TextField dst;



    private WeatherCanvas weatherCanvas;
    private TextCanvas messageCanvas;
    private Thread t;
    private boolean refreshing=false;
    /**
     * Set only by destroyApp (initScreens clears it). Worker threads read it through isDestroyed.
     */
    private boolean destroyed=false;
    private UpdateChecker updateChecker;
    /**
     * State of the command state machine: 0 main, 3 search form, 4 replace slot, 6 city list, 7
     * message, 8 edit, 11 variant warning, 16 options, 17 feedback. setScreenState lets other
     * classes switch it.
     */
    private int screen=0;
    /**
     * List position preselected when the city list reopens. It is reset to 0 on Back.
     */
    private int lastCity=0;
    private int editedCity;
    /**
     * Set to this by initScreens. destroyApp uses it as the monitor whose waiting threads it
     * wakes.
     */
    private Weather parent;
    private boolean citiesEdited=false;

	/**
	 * One prefix per city slot, so index i matches slot i for i from 0 to NUM_CITIES-1.
	 */
	private static String slotPrefixes[]={"Main - ","#1 ","#2 ","#3 ","#4 "};

	/**
	 * Entry 0 is overwritten with the canvas short side on the first command. The others are the
	 * widths offered in the Variant option.
	 */
	private static int variantArray[]={0,96,120,128,176,220,240,320};

	/**
	 * Indexed by runCommand. initScreens fills slots 0 to 13, and slot 14 only in debug mode.
	 */
	private Command []commands=new Command[15];

	/**
	 * Highest variantArray index offered in the options list.
	 */
	private static int foundVariants=0;

   	private String message=null;

	private Player player;

	/**
	 * Held as Object and created by reflection, so devices without the location classes can still
	 * load this class.
	 */
	private Object locationWorker;

	/**
	 * Order matters: the canvas timer is stopped, destroyed is set and waiting threads on parent are
	 * woken before settings and forecasts are saved; the short sleeps give running workers time to
	 * see the flag.
	 */
	protected void destroyApp(boolean unconditional)
   	{

 		weatherCanvas.showMessage(null);
  		try
   		{
   			Thread.sleep(60);
   		} catch (Exception e) {

   		}

   		weatherCanvas.stopTimer();
   		destroyed=true;

   		synchronized(parent)
   		{
   			parent.notifyAll();
   		}

   		Settings.save();
		// cityTasks holds one Forecast per slot, in slot order.
		Forecast.saveForecasts(cityTasks);

		// logoCache stays null until the end of initScreens.
		if (null!=logoCache) logoCache.trim();

   		try
   		{
   			Thread.sleep(200);
   		} catch (Exception e) {

   		}

   		weatherCanvas.stopTimer();
	}

	private ResourceLoader loader;



   	/**
   	 * Shows a text resource with one back-type command labelled cmdLabel. On screen 7 that command
   	 * returns to showMain. The canvas gets the inverse of Settings.phoneFont.
   	 */
   	private void showMessage(String s,String cmdLabel)
   	{
   		// A fresh Back is made on every call. Since commandAction compares by reference, the field
   		// must hold the very command added below.
   		Back=new Command(cmdLabel,Command.BACK,0);
   		messageCanvas=new TextCanvas(this,s,!Settings.phoneFont,loader);
   		if (messageCanvas!=null)
   		{
   			// The main canvas timer stays stopped while another screen is visible. Only showMain
   			// restarts it.
   			weatherCanvas.stopTimer();
   			messageCanvas.setCommandListener(this);
   			messageCanvas.addCommand(Back);
   			display.setCurrent(messageCanvas);
   			messageCanvas.flushScreen();
   			screen=7;
   		} else showMain();
   	}

	private void showMain()
	{
		// The welcome text is shown only once. Its Back leads to showMain again, which then finds
		// firstRun false and shows the canvas.
		if (Settings.firstRun)
		{
			showMessage("welcome.txt","Ok");
			Settings.firstRun=false;
			// Marks settings as changed, so that the cleared flag can be kept.
			Settings.invalidate();
		} else
		{
			screen=0;
			display.setCurrent(weatherCanvas);
   			weatherCanvas.startTimer();
   			// The timer is started before refresh, so the canvas is animating when it repaints.
   			weatherCanvas.refresh();
		}
	}

	protected void startApp()
   	{

 		if (emptyListener==null) {
			emptyListener=EmptyCommandListener.getInstance();			
		}
	    // Records whether the BlackBerry UI class is present. The options form and splash handling
	    // branch on it.
	    Settings.blackberry=isUiAppPresent();
		searching=true;

		// display is null only on the first start. A resume after pauseApp goes straight to
		// showMain.
		if (null==display)
		{
   		display=Display.getDisplay(this);

	   		if (!Settings.blackberry)
   			{
	   			// Outside BlackBerry the splash runs on its own thread. initScreens later wakes
	   			// whatever waits on display.
	   			t=new Thread(new SplashCanvas(display,this,(byte)0));
    	   		t.start();
    	   	} else
    	   	{
	   			new SplashCanvas(display,this);
    	   	}
    	} else showMain();
   	}



	/**
	 * Fills the parallel static vectors cities and cityTasks, pairing slot i with record i+1. It
	 * returns true only when all NUM_CITIES entries were loaded. Otherwise it falls back to
	 * CityTime.loadCities.
	 */
	private boolean loadCities(RecordStore r)
   	{
   		boolean result=false;


   		// Clearing first keeps repeated calls from appending duplicate slots.
   		cities.removeAllElements();
   		cityTasks.removeAllElements();

   		if (r==null)
   		{
   			// With no store given, the RecordStorage helper must already hold at least NUM_CITIES
   			// "cities" records, and CityTime reads each by number.
   			if (RecordStorage.recordCount("cities")>=Weather.NUM_CITIES)
   			{
   				for (int i=0;i<NUM_CITIES;i++)
   				{
	   				CityTime c=new CityTime(i+1);
   					cities.addElement(c);
   					cityTasks.addElement(new Forecast(this,c,i+1));
   				}
   				result=true;
   			}
   		} else
   		{

   		try
   		{
   			if (r.getNumRecords()>=Weather.NUM_CITIES)
   			{
   				for (int i=0;i<NUM_CITIES;i++)
   				{
	   				int rn=i+1;
   					// RecordStore record IDs start at 1, so rn is one more than the slot index.
   					byte b[]=new byte[r.getRecordSize(rn)];
   					r.getRecord(rn,b,0);
  					// Records starting with 'T' or 'F' are decoded as UTF-8. Any other record uses
  					// the platform default encoding.
  					String c=b[0]=='T'||b[0]=='F'?new String(b,"UTF-8"):new String(b);
   					CityTime c1=new CityTime(c);
   					cities.addElement(c1);
   					cityTasks.addElement(new Forecast(this,c1,rn));

   				}
   				// An exception before this line leaves result false, and the slots added so far
   				// remain until the fallback runs.
   				result=true;
   			}
   		} catch (Exception e)
   		{
   		}
   		}

   		if (!result) CityTime.loadCities(this);
   		return result;
   	}

	protected void pauseApp()
	{
		weatherCanvas.stopTimer();
	}

	public Weather() {
   			loader=null;
   			cellInfo=null;
   			fetcher=null;
		}

	private static boolean searching;
	private CitySearch citySearch=null;
	private List citylist;


	/**
	 * Handles every command in three passes. The per-screen switch runs first. It may set
	 * cityList, which opens the edit form for the selected slot, or mainCommands, which runs the
	 * menu actions. Order matters: case 4 and case 8 rewrite their outcome into one of these later
	 * passes.
	 */
	public void commandAction(Command c, Displayable d)
	{
		// While this is set, runCommand ignores key-triggered commands, so a dispatch cannot nest
		// inside another.
		dispatchingCommand=true;
		weatherCanvas.stopTimer();

		if (null==updateChecker)
		{
			// The options list offers entries only up to foundVariants, so variantIndex indexes
			// variantArray; a stored value above that falls back to 0 (auto) before the checker is
			// built.
			int pixels=weatherCanvas.shortSide();
			variantArray[0]=pixels;

			// The loop keeps the smallest index whose width reaches the short side. With a side of
			// 176, i runs 6 to 1 and the last match is 4, so Options offers auto plus 96 to 176
			// px. If no width matches, foundVariants stays 6.
			foundVariants=6;
			for (int i=6;i>0;i--)
			{
				if (variantArray[i]>=pixels) foundVariants=i;
			}

			if (Settings.variantIndex>foundVariants) Settings.variantIndex=0;

			updateChecker=new UpdateChecker(variantArray[Settings.variantIndex],this);
		}

		// the main menu commands and the city list are shared by several screens
		boolean mainCommands=false;
		boolean cityList=false;

		switch(screen)
		{
			case 0: // main screen
				mainCommands=true;
				break;
			case 1: // server side city listings
				if (c==Back)
				{
					showMain();
				} else
				if (c==Select)
				{
					// The list shown is the search result list, so its index selects the search
					// result.
					citySearch.select(((List)display.getCurrent()).getSelectedIndex());
					Select=new Command("Replace",Command.OK,1);
					Back=new Command("Cancel",Command.BACK,2);
					citylist = new List("Change to "+citySearch.getSelected().getName(), Choice.IMPLICIT);
   					citylist.setSelectCommand(Select);
   					for (int i=0;i<cities.size();i++)
   					{

   						String cityname=((CityTime) cities.elementAt(i)).getName();
						boolean valid=((CityTime) cities.elementAt(i)).isValid();

   						// An empty name shows as "empty" and an invalid city is bracketed, for
   						// example "#2 (Oslo)".
   						String city=0==cityname.compareTo(String.valueOf(""))?new String("empty"):
   						new String((valid?"":"(")+((CityTime) cities.elementAt(i)).getName()+(valid?"":")"));
   						// slotPrefixes holds one prefix per slot, so the list must never hold more than
   						// NUM_CITIES entries.
   						citylist.append(slotPrefixes[i]+city, null);
					}
   					citylist.addCommand(Select);
   					citylist.addCommand(Back);
   					screen=4;
					citylist.setCommandListener(this);
					display.setCurrent(citylist);
				}
				break;
			case 2:
				showMain();
				break;
			case 3: // searching for location
				if (c==Back) {
					showMain();
				} else if (c==Select)
				{
					cityedit=new Form("Wait");
					cityedit.append("Searching...");
					display.setCurrent(cityedit);
					searchCity(textField.getString());
				}
				break;
			case 4: // place city from listings
				if (c==Select) {
					// The current list is the slot list built in case 1, so idx is a slot index.
					int idx=((List)display.getCurrent()).getSelectedIndex();
					((CityTime) cities.elementAt(idx)).copyFrom(citySearch.getSelected());
					((CityTime) cities.elementAt(idx)).setValid(true);
					// Marking the slot edited and setting cityList with c still Select opens the
					// edit form for the same slot. That form then has no Cancel.
					citiesEdited=true;
					cityList=true;
				} else showMain();
				break;
			case 5: // upgrade
				if (c==Select)
				{
					String link=updateChecker.getLink();
					// With no link, nothing changes and the screen stays on the update prompt.
					if (null!=link)
					{
						try
						{
							// Exits after handing the link to the platform. A failure of
							// platformRequest skips the exit.
							platformRequest(link);
							destroyApp(false);
							notifyDestroyed();
						} catch (Exception e)
						{

						}
					}
				} else showMain();
				break;
			case 6: //cities
				cityList=true;
				break;
			case 7: // message screen
				if (c==Back)
				{
					showMain();
				}
				break;
			case 8: // edit
				if (c==Select) {
					cityedit=new Form("Wait");
					cityedit.append("Saving...");
					display.setCurrent(cityedit);
					saveCity();
				} else if (c==Back) c=CitiesCommand;
				if (c==CitiesCommand) mainCommands=true;
				break;
			case 11: // variant warning
				// Any command on the warning list returns to the main screen.
				showMain();
   	   			break;
			case 16: // options
				if (c==Select) {

    				// Index 0 of units is US, so celsius is set only for metric. For the other
    				// choices index 0 means enabled or shown.
    				Settings.celsius=units.getSelectedIndex()!=0;
    				Settings.keysEnabled=hotkeys.getSelectedIndex()==0;
    				Settings.soundEnabled=sounds.getSelectedIndex()==0;
    				Settings.phoneFont=fontChoice.getSelectedIndex()==0;
					Settings.refreshLevel=autorefresh.getSelectedIndex();
					// connectionChoice exists only on BlackBerry, so it is read only there.
					if (Settings.blackberry)	Settings.mdsConnection=connectionChoice.getSelectedIndex()==0;
					Settings.showSplash=splashChoice.getSelectedIndex()==0;

					int fs=variant.getSelectedIndex();
					// A new width goes to the update checker at once. Only the warning text tells
					// the user it takes effect on the next update.
					if (fs!=Settings.variantIndex)
					{
						Settings.variantIndex=fs;
						updateChecker.setWidth(variantArray[Settings.variantIndex]);

						Select=new Command("Ok",Command.OK,1);
						citylist = new List("Warning", Choice.IMPLICIT);
   						citylist.setSelectCommand(Select);
						citylist.append("Changing the Variant setting will "+
										"take effect after the next 'Update'!",null);
   						citylist.addCommand(Select);
   						screen=11;
						citylist.setCommandListener(this);
						display.setCurrent(citylist);
					} else
					{
						showMain();
					}

					// Marks settings as changed whether or not the variant changed.
					Settings.invalidate();
   				} else
   				{
					showMain();
				}
   				break;
   			case 17: // feedback
   				if (c==Back)
   				{
   					showMain();
   				} else if (c==Select)
   				{
					cityedit=new Form("Wait");
					cityedit.append("Sending...");
					display.setCurrent(cityedit);
					sendFeedback(textField.getString());
   				}
   				break;
		}

		if (cityList)
		{
			if (c==Back) {
				lastCity=0;
				showMain();
			} else if (c==Select)
			{
				int idx=((List)display.getCurrent()).getSelectedIndex();
				lastCity=idx;
				// Indices outside 0 to NUM_CITIES-1 leave the list on screen.
				if (idx<Weather.NUM_CITIES&&idx>=0)
				{
					editedCity=idx;
					Select=new Command("Ok",Command.OK,0);
					Back=new Command("Cancel",Command.BACK,1);
					String title="Edit city: "+(editedCity==0?"main":Integer.toString(editedCity));
					cityedit = new Form(title);

   					// The entries are Display, then Hide (not for the main slot), then Current
   					// location. For slot 2 that gives three entries with Current location at index
   					// 2.
   					choiceGroup=new ChoiceGroup("",Choice.POPUP);
   					choiceGroup.append("Display",null);

					if (editedCity>0) choiceGroup.append("Hide",null);
					choiceGroup.append("Current location",null);

					CityTime city=(CityTime)cities.elementAt(idx);
  					cityedit.append(choiceGroup);
   					// A valid local city selects the last entry, any other valid city Display, and
   					// an invalid city index 1.
   					choiceGroup.setSelectedIndex(city.isValid()?(city.isLocal()?choiceGroup.size()-1:0):1,true);

					// The maximum lengths limit input: 16 characters for the name, 8 for latitude,
					// 9 for longitude and 5 for the offset.
					lname = new TextField("Name", "", 16, TextField.INITIAL_CAPS_WORD);
   					dst = new TextField("DST rules", "", 10,TextField.NON_PREDICTIVE);
					dst.setString(city.getRule());

   					cityedit.append(dst);

   					llat = new TextField("Lat", "0", 8, TextField.NON_PREDICTIVE|TextField.DECIMAL);
   					llon = new TextField("Lon", "0", 9, TextField.NON_PREDICTIVE|TextField.DECIMAL);
  					lname.setString(city.getName());
   					cityedit.append(lname);
  					llat.setString(new String(city.getLatitudeString()));
   					cityedit.append(llat);
  					llon.setString(new String(city.getLongitudeString()));
   					cityedit.append(llon);
   					tz = new TextField("Timezone GMT", "", 5, TextField.NON_PREDICTIVE|TextField.NUMERIC);
  					tz.setString(city.getOffsetString());
   					cityedit.append(tz);

					cityedit.addCommand(Select);
					// After a slot was replaced from search, only Ok is offered, so the change has
					// to be saved.
					if (!citiesEdited) cityedit.addCommand(Back);
					screen=8;
					cityedit.setCommandListener(this);
					display.setCurrent(cityedit);

				}
			}
		}

		if (mainCommands)
		{
		if (c==ExitCommand)
		{
			destroyApp(false);
			notifyDestroyed();
		} else if (c==UpdateCommand)
		{
			cityedit=new Form("Wait");
			cityedit.append("Checking update...");
			display.setCurrent(cityedit);
			checkUpdate();

		} else if (c==CitiesCommand)
		{
			Select=new Command("Select",Command.OK,1);
			Back=new Command("Back",Command.BACK,2);
			citylist = new List("Edit cities", Choice.IMPLICIT);
   			citylist.setSelectCommand(Select);
   			for (int i=0;i<cities.size();i++)
   			{
   				String cityname=((CityTime) cities.elementAt(i)).getName();
				boolean valid=((CityTime) cities.elementAt(i)).isValid();

   				// Empty slots show "city" here, unlike the "empty" text on the replace list.
   				String city=0==cityname.compareTo(String.valueOf(""))?new String("city"):
   				new String((valid?"":"(")+((CityTime) cities.elementAt(i)).getName()+(valid?"":")"));
   				citylist.append(slotPrefixes[i]+city, null);
			}

   			// Reselects the slot edited last, or the first slot after a Back.
   			citylist.setSelectedIndex(lastCity,true);
   			citylist.addCommand(Select);
   			citylist.addCommand(Back);
   			screen=6;
			citylist.setCommandListener(this);
			display.setCurrent(citylist);

		} else if (c==LogCommand)
		{
			screen=0;
			// Under MIDP, setCurrent(null) asks for the application to go to the background.
			display.setCurrent(null);
		} else if (c==SendFeedback)
		{
			Select=new Command("Submit",Command.OK,1);
			Back=new Command("Back",Command.BACK,2);
			cityedit = new Form("Feedback");
			String contents=new String("Leave a short feedback! "+
			"This would be available on the http://weather.example website.");
			cityedit.append(contents);
			textField = new TextField("Feedback", "", 140, TextField.INITIAL_CAPS_SENTENCE);
	   		textField.setString("");
	   		cityedit.append(textField);
			cityedit.addCommand(Select);
			cityedit.addCommand(Back);
			screen=17;
	   		cityedit.setCommandListener(this);
	   		display.setCurrent(cityedit);

		} else if (c==AboutCommand)
		{
			showMessage("about.txt","Back");
		} else if (c==HelpCommand)
		{
			showMessage("help.txt","Back");
		} else if (c==RefreshCommand)
		{
			// The refresh starts only if none is running. The main screen is shown either way.
			if (!refreshingWeather)
			{
				startUpdate();
			}
			showMain();

		} else if (c==OptionsCommand)
		{
			cityedit = new Form("Options");
   			Select=new Command("Ok",Command.OK,1);
   			Back=new Command("Cancel",Command.BACK,2);
   			cityedit.addCommand(Back);
   			cityedit.addCommand(Select);

	   			// The selected index 0 to 5 is stored directly as Settings.refreshLevel.
	   			autorefresh=new ChoiceGroup("Autorefresh",Choice.POPUP);
	   			autorefresh.append("off",null);
	   			autorefresh.append("30 mins",null);
	   			autorefresh.append("1 hour",null);
	   			autorefresh.append("2 hours",null);
				autorefresh.append("4 hours",null);
	   			autorefresh.append("daily",null);
	   			autorefresh.setSelectedIndex(Settings.refreshLevel,true);
				cityedit.append(autorefresh);
	   			fontChoice=new ChoiceGroup("Font",Choice.POPUP);
	   			fontChoice.append("Phone default",null);
	   			fontChoice.append("Custom",null);
	   			fontChoice.setSelectedIndex(Settings.phoneFont?0:1,true);
	   			cityedit.append(fontChoice);
	   			variant=new ChoiceGroup("Variant",Choice.POPUP);
	   			variant.append("auto",null);

					// Entry k is appended only when foundVariants exceeds k-1, so list indices
					// line up with variantArray indices.
					if (foundVariants>0) variant.append("96 px",null);
					if (foundVariants>1) variant.append("120 px",null);
					if (foundVariants>2) variant.append("128 px",null);
					if (foundVariants>3) variant.append("176 px",null);
					if (foundVariants>4) variant.append("220 px",null);
					if (foundVariants>5) variant.append("240 px",null);
					if (foundVariants>6) variant.append("320 px",null);

	   			// A stored index beyond the offered entries shows as auto.
	   			variant.setSelectedIndex(Settings.variantIndex>foundVariants?0:Settings.variantIndex,true);
	   			cityedit.append(variant);

	   			units=new ChoiceGroup("Units",Choice.POPUP);
	   			units.append("US",null);
		   		units.append("metric",null);
	   			units.setSelectedIndex(Settings.celsius?1:0,true);
	   				cityedit.append(units);

	   			sounds=new ChoiceGroup("Sound",Choice.POPUP);
	   			sounds.append("Enabled",null);
	   			sounds.append("Disabled",null);
	   			sounds.setSelectedIndex(Settings.soundEnabled?0:1,true);
	   			cityedit.append(sounds);

	   			splashChoice=new ChoiceGroup("Splash",Choice.POPUP);
	   			splashChoice.append("Show",null);
	   			splashChoice.append("Skip",null);
	   			splashChoice.setSelectedIndex(Settings.showSplash?0:1,true);
	   			cityedit.append(splashChoice);

	   			hotkeys=new ChoiceGroup("Hotkeys",Choice.POPUP);
	   			hotkeys.append("Enabled",null);
	   			hotkeys.append("Disabled",null);
	   			hotkeys.setSelectedIndex(Settings.keysEnabled?0:1,true);
	   			cityedit.append(hotkeys);

	   			if (Settings.blackberry)
	   			{
	   			connectionChoice=new ChoiceGroup("Connection",Choice.POPUP);
	   			connectionChoice.append("MDS",null);
	   			connectionChoice.append("Direct TCP",null);
	   			connectionChoice.setSelectedIndex(Settings.mdsConnection?0:1,true);
	   			cityedit.append(connectionChoice);
				}
	   		cityedit.setCommandListener(this);
	   		display.setCurrent(cityedit);
	   		screen=16;
   		} else if (c==CityCommand)
   		{
			Select=new Command("Query",Command.OK,1);
			Back=new Command("Back",Command.BACK,2);
			cityedit = new Form("Search city");
			textField = new TextField("Name", "", 32, TextField.INITIAL_CAPS_WORD);
	   		textField.setString("");
	   		cityedit.append(textField);
			screen=3;
	   		cityedit.setCommandListener(this);
	   		cityedit.addCommand(Select);
	   		cityedit.addCommand(Back);
	   		display.setCurrent(cityedit);
		}
		}
	// Cleared only here, so runCommand ignores keys until this dispatch ends.
	dispatchingCommand=false;
	}

	private RecordStorage rmsHelper=null;

	private void saveCity()
	{
		// Saving runs on its own thread while the "Saving..." form is shown.
		new CitySaveThread(this, this).start();
	}

	/**
	 * Maps a command slot filled in initScreens to its command and dispatches it as if it came
	 * from the canvas.
	 */
	public final void runCommand(int c) {
		if (dispatchingCommand) return;
		commandAction(commands[c],weatherCanvas);
	}

	/**
	 * Detects BlackBerry by trying to load its UI application class. A load exception means some
	 * other platform.
	 */
	private static boolean isUiAppPresent()
	{
		boolean result=true;

		try
		{
			Class.forName("net.rim.device.api.ui.UiApplication");
		} catch (Exception e)
		{
			result=false;
	    } 
		return result;
   	}

   	/**
   	 * Static, so it guards dispatch across instances.
   	 */
   	private static boolean dispatchingCommand=false;

	/**
	 * Slot order is shared with cityTasks and slotPrefixes.
	 */
	public static Vector cities=new Vector(5);



	public static Vector getCityTasks() {
		return cityTasks;
	}

	private CellInfo cellInfo;

	private HttpFetcher fetcher;
	public static Vector cityTasks=new Vector(5);
	private static final int NUM_CITIES = 5;

	public static Vector getCities() {
		return cities;
	}

	public final String getMessage() {
		return message;
	}

	public final RecordStorage getRmsHelper() {
		return rmsHelper;
	}

	public final CellInfo getCellInfo() {
		return cellInfo;
	}

	public final HttpFetcher getFetcher() {
		return fetcher;
	}

	public final LogoCache getLogoCache() {
		return logoCache;
	}

	/**
	 * Returns -1 when the JAD or manifest property is missing or not an integer, because parseInt
	 * throws in both cases.
	 */
	public final int getIntProperty(String key) {
		int result;
		try {
			result=Integer.parseInt(getAppProperty(key));
		} catch (Exception e)
		{
			result=-1;
		}
		return result;
	}

		/**
		 * Builds the helpers, settings, commands, canvas, city data, location worker and logo
		 * cache. Settings are created before the commands because debugMode decides whether the
		 * Log command exists.
		 */
		public final void initScreens() {


			if (null == emptyListener) {
				emptyListener = EmptyCommandListener.getInstance();			
			}
			
   			locationWorker=null;
	   		parent = this;
	   		loader = new ResourceLoader();
	   		rmsHelper = new RecordStorage();
	   		cellInfo = new CellInfo();
	   		fetcher = new HttpFetcher();
	   		screen = 0;
	   		destroyed = false;
	   		refreshingWeather = false;
	   		refreshing = false;

	   		new Settings(parent);

	   		// The array slots differ from menu priorities. runCommand callers depend on these slot
	   		// numbers.
	   		commands[0] = ExitCommand = new Command("Exit", Command.EXIT, 1);
	   		commands[1] = CityCommand = new Command("New City", Command.SCREEN, 2);
	   		commands[2] = RefreshCommand = new Command("Refresh", Command.SCREEN, 3);
	   		commands[5] = OptionsCommand = new Command("Options", Command.SCREEN, 4);
	   		commands[4] = CitiesCommand = new Command("Cities", Command.SCREEN, 5);
	   		commands[3] = UpdateCommand = new Command("Update", Command.SCREEN, 6);
	   		commands[13] = SendFeedback = new Command("Feedback", Command.SCREEN, 7);
	  	 		commands[9] = AboutCommand = new Command("About", Command.SCREEN, 8);
	   		commands[7] = HelpCommand = new Command("Help", Command.SCREEN, 10);

	   		commands[8] = new Command("Autorefresh", Command.SCREEN, 20);
	   		commands[6] = new Command("Units", Command.SCREEN, 21);
	   		commands[10] = new Command("Variant", Command.SCREEN, 22);
	   		commands[11] = new Command("Font", Command.SCREEN, 23);
	   		commands[12] = new Command("Sound", Command.SCREEN, 24);
	  	 		if (Settings.debugMode) commands[14] = LogCommand = new Command("Log", Command.SCREEN, 30);
	   		weatherCanvas = new WeatherCanvas(parent);
   	   		weatherCanvas.addCommand(ExitCommand);
	   		weatherCanvas.addCommand(RefreshCommand);
	   		weatherCanvas.addCommand(CityCommand);
	   		weatherCanvas.addCommand(UpdateCommand);
	   		weatherCanvas.addCommand(CitiesCommand);
	   		weatherCanvas.addCommand(AboutCommand);
	   		weatherCanvas.addCommand(HelpCommand);
	   		weatherCanvas.addCommand(OptionsCommand);
			weatherCanvas.addCommand(SendFeedback);
	  	 		if (Settings.debugMode) weatherCanvas.addCommand(LogCommand);
   	   		// Commands on the canvas are delivered to commandAction of this instance.
   	   		weatherCanvas.setCommandListener(parent);

			// initialize data stores
   	   		boolean result = loadCities(null);
   	   		if (!result)
   	   		{
   	   			try {
						// The store is closed right after reading. Any failure leaves result false
						// for the last fallback.
						RecordStore r = RecordStore.openRecordStore("cities", "Sample Vendor", "Sunclock");
						result = loadCities(r);
						r.closeRecordStore();
   	   			} catch (Exception e) {}
   	   		}
   	   		if (!result) CityTime.loadCities(this);

   	   		if (Settings.hasLocationApi) {
   				try {
   					// Loaded by name so that a missing class or location API yields null instead
   					// of a load failure here.
   					locationWorker=Class.forName("Worker").newInstance();
   				} catch (Exception e) {
	   				locationWorker = null;
   				}
   			}

   			if (locationWorker!=null)
   			{
   		boolean found=false;
   		for (int i=0;i<cities.size();i++)
   		{
   			boolean current=((CityTime) cities.elementAt(i)).isLocal();
   			if (current)
   			{
   				found=true;
   				break;
			}
	   	}

   			// The worker is started only when some slot is set to the current location.
   			if (found) ((Worker)locationWorker).start();
		}
   	   	// Wakes a thread waiting on the display monitor. This is skipped on BlackBerry, where
   	   	// startApp builds the splash without a thread.
   	   	if (!Settings.blackberry) synchronized(display) {
				display.notify();
			}
   			// Index 0 maps to variantArray[0], which stays 0 until the first command stores the
   			// short side, so the second check measures the canvas directly.
   			if (Settings.variant==0) Settings.variant=variantArray[Settings.variantIndex];
   				  			if (Settings.variant==0)
			Settings.variant=weatherCanvas.shortSide();
   			
   			logoCache=new LogoCache();
   			LogoCache.setWeather(this);

		}

	private LogoCache logoCache;

	public final void showMainScreen() {
		// Lets the canvas draw before the main screen, or the welcome text on first run, is shown.
		weatherCanvas.ready=true;
		showMain();
	}

	private TextField textField; // text input

	public static boolean refreshingWeather=false;

	public final ResourceLoader getLoader() {
		return loader;
	}

	/**
	 * Tries three sounds in turn: the bundled WAV, then a tone (MIDI note 69 for 200 ms at volume
	 * 100), then the system alert sounds. It does nothing when sound is disabled.
	 */
	public final void playSound() {

		int a=0;
		if (!Settings.soundEnabled) return;
		try
		{
			// Closing the previous player releases its resources before a new one is created.
			if (null != player) player.close();
			player = Manager.createPlayer(getClass().getResourceAsStream("/bleep3.wav"), "audio/x-wav");
			player.start();
			a=1;
		} catch (Exception e) {
			a=0;
		}
		if (a==0)
		{
			try
			{
				Manager.playTone(69, 200, 100);
				a=1;
			} catch (Exception e)
			{
				a=0;
			}
		}
		if (a==0)
		{
			AlertType.INFO.playSound(display);
			AlertType.ALARM.playSound(display);
			AlertType.ERROR.playSound(display);
		}
	}

	public static boolean isUpdating() {
		return refreshingWeather;
	}

	public final void startUpdate() {
		// The static flag is set before the thread starts, so a second call cannot start another
		// fetch. It is read through isUpdating.
		if (!refreshingWeather) {
			refreshingWeather = true;
			weatherCanvas.refresh();
			Thread t = new WeatherFetchThread(this);
			t.start();
		}
	}

	private void searchCity(String s){
		searching = false;
		// A new CitySearch is made before the thread starts, so getCitySearch returns the one this
		// search fills.
		citySearch = new CitySearch(this);
		new CitySearchThread(this, s, this).start();
	}

	private void sendFeedback(String s){
		searching = false;
		new FeedbackThread(this, s, weatherCanvas).start();
	}

	/**
	 * Sends platform and message URL-encoded as query parameters. It returns true only when the
	 * response starts with the two bytes O and K. Any exception yields false.
	 */
	private static boolean sendRequest(String platform,String message)
	{
			int c=0;
			boolean result=false;

			String detail=new String("http://weather.example/fdbmob.php?v=1&p="+
			CitySearch.urlEncode(platform)+"&m="+CitySearch.urlEncode(message));
			try {
				HttpConnection connection = (HttpConnection)Connector.open(detail,Connector.READ_WRITE,false);
				InputStream is = connection.openDataInputStream();
				if (-1!=(c=is.read()))
					if (c=='O')
						if (-1!=(c=is.read()))
							if (c=='K') result=true;
				if (is!=null) is.close();
				if (connection!=null) connection.close();
			} catch (Exception e) {}
			return result;
	}

	/** 
	 * checks for newer versions	
	 */
	private void checkUpdate()
	{
		// The check runs on a thread while the "Checking update..." form is shown.
		new UpdateCheckThread(this).start();
	}

	// accessors used by the worker threads

	static Weather getMidlet(Weather weather) {
		// Static accessors give the worker thread classes access to private state. Setters return
		// the value they store.
		return weather.parent;
	}

	static boolean isRefreshing(Weather weather) {
		return weather.refreshing;
	}

	static boolean setRefreshing(Weather weather, boolean value) {
		weather.refreshing=value;
		return value;
	}

	static boolean isDestroyed(Weather weather) {
		return weather.destroyed;
	}

	static String setMessage(Weather weather, String message) {
		weather.message=message;
		return message;
	}

	static WeatherCanvas getMainScreen(Weather weather) {
		return weather.weatherCanvas;
	}

	static int getEditIndex(Weather weather) {
		return weather.editedCity;
	}

	static ChoiceGroup getVisibilityChoice(Weather weather) {
		return weather.choiceGroup;
	}

	static TextField getNameField(Weather weather) {
		return weather.lname;
	}

	static TextField getLatField(Weather weather) {
		return weather.llat;
	}

	static TextField getLonField(Weather weather) {
		return weather.llon;
	}

	static TextField getTimezoneField(Weather weather) {
		return weather.tz;
	}

	static TextField getDstRulesField(Weather weather) {
		return weather.dst;
	}

	static Object getLocationWorker(Weather weather) {
		return weather.locationWorker;
	}

	static boolean isCityEdited(Weather weather) {
		return weather.citiesEdited;
	}

	static boolean clearCityEdited(Weather weather) {
		// Always returns false, which is the stored value.
		weather.citiesEdited=false;
		return false;
	}

	static int resetLastCity(Weather weather) {
		weather.lastCity=0;
		return 0;
	}

	static void showMainOf(Weather weather) {
		weather.showMain();
	}

	static Command getCitiesCommand(Weather weather) {
		return weather.CitiesCommand;
	}

	static UpdateChecker getUpdateChecker(Weather weather) {
		return weather.updateChecker;
	}

	static Command setActionCommand(Weather weather, Command command) {
		// The same command object must be added to the screen that is then shown, since
		// commandAction matches by reference.
		weather.Select=command;
		return command;
	}

	static Command setBackCommand(Weather weather, Command command) {
		weather.Back=command;
		return command;
	}

	static Form setCurrentForm(Weather weather, Form form) {
		weather.cityedit=form;
		return form;
	}

	static Form getCurrentForm(Weather weather) {
		return weather.cityedit;
	}

	static int setScreenState(Weather weather, int screen) {
		// Lets a worker choose how commandAction treats the next command, for example after
		// showing results.
		weather.screen=screen;
		return screen;
	}

	static Command getActionCommand(Weather weather) {
		return weather.Select;
	}

	static Command getBackCommand(Weather weather) {
		return weather.Back;
	}

	static Display getDisplay(Weather weather) {
		return weather.display;
	}

	static boolean requestOk(String platform, String message) {
		return sendRequest(platform, message);
	}

	static boolean isSearching() {
		// True from startApp until a city search or feedback starts.
		return searching;
	}

	static CitySearch getCitySearch(Weather weather) {
		return weather.citySearch;
	}

	static List setCurrentList(Weather weather, List list) {
		weather.citylist=list;
		return list;
	}

	static List getCurrentList(Weather weather) {
		return weather.citylist;
	}

}
