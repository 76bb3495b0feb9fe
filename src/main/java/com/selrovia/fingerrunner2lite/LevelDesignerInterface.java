/*
 * Runs a full-screen level editor in which a custom view draws the focused field of an in-memory
 * Level and turns touches into edits according to the tool picked from the Tools popup. The Level
 * popup, the options menu and many dialogs built once in onCreate rename the level, set its time
 * limit, and add, switch or delete fields. A project starts from the start dialog's New button, or
 * from the static loadingPackage when the static intention is INTENT_LOAD or the open-project
 * screen returns a result. Saving runs on a worker thread via run() and writes through
 * DataManager's lists, and a Handler on the UI thread then reports the outcome and resumes any
 * exit, open or new-project step that the Save Changes prompt deferred. changesMade tracks unsaved
 * edits and decides whether that prompt appears.
 */
package com.selrovia.fingerrunner2lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Implements Runnable so save() can hand this activity itself to a worker thread; run() does the
 * write and then posts to handler.
 */
public class LevelDesignerInterface extends Activity implements
		java.lang.Runnable {

	/**
	 * The touch-and-draw view; relative adds it first, so the caption and both buttons added after
	 * it draw over it.
	 */
	private FieldView field;
	/**
	 * The project being edited; it is null until a project is created or opened, and onDraw skips
	 * the field while it is null.
	 */
	private Level level;
	private GraphicsManager g;

	/**
	 * Display metrics read in onCreate, with heightPixels then reduced by the action bar height
	 * before GraphicsManager is built from them.
	 */
	public static DisplayMetrics dm;

	private RelativeLayout relative;
	/**
	 * Top-left caption, rewritten as "name - Field n/total" whenever the name, the focused field
	 * or the field count changes.
	 */
	private TextView info;
	private Button tools;
	private Button properties;

	private EditText projectName;
	private AlertDialog newProjectMsg;
	public static Dialog designerStartMsg;
	private Button designerNew;
	private Button designerOpen;
	private Button designerDC;
	private Button designerHelp;
	private Button designerExit;
	private EditText renameProject;
	private AlertDialog renameProjectMsg;

	private AlertDialog setTimeMsg;
	private EditText setTime;
	private Button timeAdd;
	private Button timeMinus;
	private AlertDialog.Builder keyMsg;
	private AlertDialog.Builder objectMsg;
	private AlertDialog.Builder fieldsMsg;
	private AlertDialog.Builder teleportMsg;
	private AlertDialog.Builder deleteFieldMsg;
	private AlertDialog.Builder overwriteMsg;
	private AlertDialog.Builder saveChangesMsg;
	private AlertDialog.Builder duplicateNameMsg;
	private AlertDialog.Builder newFieldMsg;
	private AlertDialog.Builder projectErrorsMsg;
	private AlertDialog.Builder sourceMsg;

	private Dialog saveProjectMsg;
	private TextView saveInfo;
	private Button saveModifiable;
	private Button saveExecutable;
	private Button saveCancel;
	private AlertDialog.Builder helpMsg;
	private AlertDialog.Builder helpTextMsg;
	private AlertDialog.Builder limitedFieldMsg;

	/**
	 * Values for the static intention: INTENT_DESIGN opens the start dialog and INTENT_LOAD opens
	 * loadingPackage at once; INTENT_LOAD is also the request code for the open-project screen.
	 */
	public static final int INTENT_DESIGN = 1;
	public static final int INTENT_LOAD = 2;

	/**
	 * Rebuilt by convertObjectList and convertFieldsList; the dialog items and their click
	 * handlers index fresh copies, so both must list entries in the same order.
	 */
	private ArrayList<CharSequence> objectOptions;
	private ArrayList<CharSequence> fieldsList;

	/**
	 * Tool ids held in toolSelected; onTouchEvent branches on them, and onDraw passes them on to
	 * the crosshair drawing.
	 */
	public static final int TOOL_DESIGN = 1;
	public static final int TOOL_VIEW = 2;
	public static final int TOOL_OBJECT = 3;
	public static final int TOOL_REMOVAL = 4;

	/**
	 * Two separate sets that reuse the values 1 and 2: SAVE_MODIFIABLE and SAVE_EXECUTABLE go in
	 * saveMode, SAVE_EXIT, SAVE_OPEN and SAVE_NEW in saveCondition, so values must not be compared
	 * across them.
	 */
	private static final int SAVE_MODIFIABLE = 1;
	private static final int SAVE_EXECUTABLE = 2;
	private static final int SAVE_EXIT = 1;
	private static final int SAVE_OPEN = 2;
	private static final int SAVE_NEW = 3;

	/**
	 * Read by run() on the worker thread and afterwards by handler, so it must be set before
	 * save() starts the thread.
	 */
	private int saveMode;
	/**
	 * Progress dialog opened by save() and dismissed by handler once the write is done.
	 */
	private ProgressDialog saving;
	/**
	 * Result of DataManager.executeSave(), written on the worker thread before the message to
	 * handler is sent.
	 */
	private boolean saveOk;

	// Create QuickAction instance in methods where needed!
	private QuickAction manageLevel;
	/**
	 * Built anew on each Tools tap; the tool entries dismiss it, so they only work from a popup
	 * that has already been built.
	 */
	private QuickAction selectTools;
	/**
	 * Built once in actionItemSetup and added again to each new popup.
	 */
	private ActionItem design;
	private ActionItem view;
	private ActionItem object;
	private ActionItem removal;
	private ActionItem name;
	private ActionItem time;
	private ActionItem gotoField;
	private ActionItem newField;
	private ActionItem deleteField;

	/**
	 * Last touch position in view pixels, written by FieldView.onTouchEvent and read by onDraw to
	 * place the crosshair; both start at 0.
	 */
	private int x;
	private int y;

	/**
	 * Row and column of the cell chosen with the Object tool; the object, key, teleport and
	 * time-extension dialogs all place at this cell, so it must stay unchanged between the tap and
	 * the dialog choice.
	 */
	private int objsR;
	private int objsC;
	/**
	 * Parameters a Key Object gets when first placed; -1 marks a key whose locked cell has not
	 * been chosen yet.
	 */
	private int objsParam1 = -1;
	private int objsParam2 = -1;

	/**
	 * The cell the finger was last over, so captions and the Removal tool's re-arming change only
	 * on entering a new cell.
	 */
	private int lastRow;
	private int lastColumn;

	/**
	 * Text that onDraw passes to drawCrosshairWithTool; the tool entries and the touch handling
	 * set it.
	 */
	private String mainCaption = "";
	private String crosshairCaption = "";

	/**
	 * The time limit as it was when the time dialog opened; Cancel restores it, because the +/-
	 * buttons change the level directly.
	 */
	private int originalTime = 1;
	/**
	 * Seconds for the next Time Extension object; it starts at 1 and goes back to 1 after OK or
	 * Cancel.
	 */
	private int timeExtension = 1;

	/**
	 * Set by setGraphicOffset from the field box's centering coordinates.
	 */
	public static int offsetX;
	public static int offsetY;

	/**
	 * Toggled by menu item 4; onDraw draws the box and grid lines only while it is true, and
	 * onPrepareOptionsMenu relabels the item to match.
	 */
	private boolean showGrid = false;

	/**
	 * True while the level holds a Start (or Finish) object, which removes that entry from the
	 * object menu; set on placement, cleared on removal or field deletion, and recomputed on load.
	 */
	private boolean startUsed = false;
	private boolean finishUsed = false;

	/**
	 * Limits the Removal and Object tools to one action per cell per gesture; ACTION_UP clears it,
	 * and the Removal tool also clears it on entering a new cell.
	 */
	private boolean actionCompleted = false;
	/**
	 * True between a Key's OK and the tap on its locked cell; the Tools and Level buttons stay
	 * disabled meanwhile, and MENU cancels.
	 */
	private boolean onSelectingLock = false;
	/**
	 * Picks the mode of the shared time dialog: true edits the level's time limit, false sets the
	 * seconds for a new Time Extension object.
	 */
	private boolean settingTime = true;
	/**
	 * Set by Yes in the Save Changes prompt so that handler runs the step in saveCondition after a
	 * successful save.
	 */
	private boolean exitAfterSave = false;
	/**
	 * Set by any touch on a grid cell, with any tool, and by edits; cleared by a new project or a
	 * successful save; Exit, Back, New and Open ask to save only while it is true.
	 */
	private boolean changesMade = false;

	/**
	 * Read once in onCreate to pick the first screen; other screens set it through setIntention.
	 */
	public static int intention = INTENT_DESIGN;
	/**
	 * The package openFromLoadable builds the level from; it must be set before an INTENT_LOAD
	 * start or before the open screen returns a result.
	 */
	public static LevelDataPackage loadingPackage;
	/**
	 * -1 means the project has no stored Modifiable entry yet; otherwise it is the id of the entry
	 * that Modifiable saves replace.
	 */
	public static int overwriteId = -1;
	/**
	 * One of the TOOL_ values; reset to TOOL_DESIGN at creation and for each new project, but not
	 * when a project is opened.
	 */
	private int toolSelected;
	/**
	 * SAVE_EXIT, SAVE_OPEN or SAVE_NEW: what a save carries out after saving.
	 */
	private int saveCondition = SAVE_EXIT;

	/**
	 * Created in a field initializer, so it is bound to the thread that constructs the activity,
	 * the main thread; handleMessage therefore runs on the UI thread after run() has finished the
	 * write.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Exactly one success or failure toast appears, chosen by saveMode and saveOk; a
			// success also clears changesMade.
			saving.dismiss();
			if (saveOk && saveMode == SAVE_MODIFIABLE) {
				changesMade = false;
				Toast.makeText(
						getApplicationContext(),
						"Modifiable Level successfully saved as "
								+ level.getLevelName() + ".",
						Toast.LENGTH_SHORT).show();
			} else if (saveMode == SAVE_MODIFIABLE) {
				Toast
						.makeText(
								getApplicationContext(),
								"Unable to save Modifiable Level, please check you SD card.",
								Toast.LENGTH_SHORT).show();
			}

			if (saveOk && saveMode == SAVE_EXECUTABLE) {
				changesMade = false;
				Toast
						.makeText(
								getApplicationContext(),
								"Executable Level successfully saved as "
										+ level.getLevelName()
										+ ".",
								Toast.LENGTH_SHORT).show();
			} else if (saveMode == SAVE_EXECUTABLE) {
				Toast
						.makeText(
								getApplicationContext(),
								"Unable to save Executable Level, please check you SD card.",
								Toast.LENGTH_SHORT).show();
			}
			
			// exitAfterSave is set by "Yes" in saveChangesMsg. saveCondition then carries out what
			// the user asked for before the prompt: exit, open another project, or start a new
			// one. A failed save leaves the user in the designer.
			if(saveOk&&exitAfterSave){
				if(saveCondition==SAVE_EXIT){
					finish();
				}else if(saveCondition==SAVE_OPEN){
					 // The open screen returns through onActivityResult with request code
					 // INTENT_LOAD, as in the No button and the menu's Open.
					 ModifiableLevelsTab.setIntention(ModifiableLevelsTab.INTENT_OPEN);
					 Intent openProjectIntent = new Intent(LevelDesignerInterface.this, ModifiableLevelsTab.class);
					 startActivityForResult(openProjectIntent, INTENT_LOAD);
				}else{
					newProjectMsg.show();
				}
			}
			// Cleared in every case, so a later plain save from the menu does not run a deferred
			// step.
			exitAfterSave=false;
		}
	};
	
	/**
	 * Order matters: GraphicsManager must exist before any Field is built, and everything
	 * openFromLoadable touches (info, setTime, timeMinus, objectMsg, fieldsMsg, limitedFieldMsg)
	 * is built before the intention check calls it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CachedDataManager.readPrivate(getApplicationContext());
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The field view gets the display less the action bar above it.
		TypedValue actionBar = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.actionBarSize, actionBar, true);
		// For example, a display 1280 pixels high with a 112-pixel action bar leaves 1168 pixels
		// for GraphicsManager and the field.
		dm.heightPixels -= TypedValue.complexToDimensionPixelSize(actionBar.data, dm);

		field = new FieldView(this);
		// Each Field built later takes its box width and height from this object, so fields fit
		// the reduced height.
		g = new GraphicsManager(dm.widthPixels, dm.heightPixels);
		setGraphicOffset(g);
		actionItemSetup();
		
		relative = new RelativeLayout(this);
		info = new TextView(this);
		info.setTextSize(18);
		info.setTextColor(Color.YELLOW);
		info.setText("FR2 Level Designer");
		// The ids 0, 1 and 2 let the layout rules refer to the views: tools is placed LEFT_OF id
		// 2, which is the Level button.
		info.setId(0);
		tools = new Button(this);
		tools.setText("Tools");
		tools.setId(1);
		tools.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A fresh QuickAction anchored to the tapped button on each tap.
				selectTools = new QuickAction(v, 1);
				selectTools.setAnimStyle(4);
				selectTools.addActionItem(design);
				selectTools.addActionItem(view);
				selectTools.addActionItem(object);
				selectTools.addActionItem(removal);
				selectTools.show();
			}
		});
		properties = new Button(this);
		properties.setText("Level");
		properties.setId(2);
		properties.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				manageLevel = new QuickAction(v, 2);
				manageLevel.setAnimStyle(4);
				manageLevel.addActionItem(name);
				manageLevel.addActionItem(time);
				manageLevel.addActionItem(gotoField);
				manageLevel.addActionItem(newField);
				manageLevel.addActionItem(deleteField);
				manageLevel.show();
			}
		});
		RelativeLayout.LayoutParams infoAlign = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams toolsAlign = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams propertiesAlign = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		infoAlign.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		infoAlign.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		toolsAlign.addRule(RelativeLayout.LEFT_OF, 2);
		toolsAlign.setMargins(0, 0, 5, 0);
		propertiesAlign.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		relative.addView(field);
		relative.addView(info, infoAlign);
		relative.addView(tools, toolsAlign);
		relative.addView(properties, propertiesAlign);
		setContentView(relative);

		AlertDialog.Builder newProjectBuilder = new Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.new_project, null);
		projectName = (EditText) layout.findViewById(R.id.newProjectName);
		projectName.setSingleLine(true);
		newProjectBuilder.setView(layout);
		newProjectBuilder.setTitle("Create New Project");
		newProjectBuilder.setIcon(R.drawable.newproject);
		newProjectBuilder
				.setMessage("Please enter a name for the new project:\n(20 characters maximum)");
		newProjectBuilder.setPositiveButton("Create Project",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Names must be 1 to 20 characters; an invalid name only shows a toast and
						// leaves the current project as it was.
						if (projectName.getText().length() == 0
								|| projectName.getText().length() > 20) {
							Toast.makeText(getApplicationContext(),
									"Invalid project name, please try again.",
									Toast.LENGTH_SHORT).show();
						} else {
							// A new Level with time limit 1 and one empty field sized to the
							// current box.
							level = new Level("" + projectName.getText(),
									1);
							level
									.addField(new Field(g.getFieldBoxWidth(), g
											.getFieldBoxHeight(),
											Field.MODE_LEVEL_DESIGNER_INTERFACE));
							info.setText(level.getLevelName() + " - Field "
									+ (level.getFocusedField() + 1) + "/"
									+ level.getFieldSize());
							setTime.setText("" + level.getTime());
							refreshFieldsMsg();
							// 1 is the lowest allowed time, so the minus button starts disabled.
							if(level.getTime()<=1){
								timeMinus.setEnabled(false);
							}
							// -1 makes the first Modifiable save of this project add a new entry
							// instead of replacing one.
							overwriteId = -1;
							setTitle("Finger Runner 2 Lite - "
									+ projectName.getText());
							projectName.setText("");
							startUsed = false;
							finishUsed = false;
							refreshObjectMsg();
							changesMade = false;
							toolSelected = TOOL_DESIGN;
							// Closes the start dialog for the case where the project was created
							// from it.
							designerStartMsg.dismiss();
							setContentView(relative);
						}
					}
				});
		newProjectBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						projectName.setText("");
					}
				});
		newProjectMsg = newProjectBuilder.create();

		AlertDialog.Builder renameProjectBuilder = new Builder(this);
		layout = inflater.inflate(R.layout.rename_project, null);
		renameProject = (EditText) layout.findViewById(R.id.renameProjectName);
		renameProject.setSingleLine(true);
		renameProjectBuilder.setView(layout);
		renameProjectBuilder.setTitle("Rename Project");
		renameProjectBuilder.setIcon(R.drawable.setname);
		renameProjectBuilder
				.setMessage("Please enter a new name for your project:\n(20 characters maximum)");
		renameProjectBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (renameProject.getText().length() == 0
								|| renameProject.getText().length() > 20) {
							Toast.makeText(getApplicationContext(),
									"Invalid project name, please try again.",
									Toast.LENGTH_SHORT).show();
						} else {
							changesMade = true;
							// overwriteId is kept, so a later Modifiable save still replaces the
							// same stored entry, now under the new name.
							level.setLevelName(""+ renameProject.getText());
							info.setText(level.getLevelName() + " - Field "
									+ (level.getFocusedField() + 1) + "/"
									+ level.getFieldSize());
							setTitle("Finger Runner 2 Lite - "
									+ renameProject.getText());
							renameProject.setText("");
							projectName.setText("");
						}
					}
				});
		renameProjectBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						renameProject.setText("");
					}
				});
		renameProjectMsg = renameProjectBuilder.create();

		AlertDialog.Builder setTimeBuilder = new Builder(this);
		layout = inflater.inflate(R.layout.set_time, null);
		setTime = (EditText) layout.findViewById(R.id.time);
		timeMinus = (Button) layout.findViewById(R.id.timeMinus);
		// In time-limit mode the step starts from the typed value and writes the level at once,
		// e.g. a typed 50 becomes 49; the buttons are then enabled or disabled at the ends of
		// 1..999.
		timeMinus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(settingTime){
					if(enteredTime()>1){
						level.setTime((enteredTime())-1);
						setTime.setText(""+level.getTime());
					}
					if (level.getTime() <= 1) {
						timeMinus.setEnabled(false);
					}
					if (level.getTime() <= 999) {
						timeAdd.setEnabled(true);
					}
				}else{
					// In extension mode only timeExtension changes; the level is not touched until
					// OK places the object.
					if(timeExtension>1){
						timeExtension--;
						setTime.setText(""+timeExtension);
					}
					if(timeExtension <= 1){
						timeMinus.setEnabled(false);
					}
					if(timeExtension <= 999){
						timeAdd.setEnabled(true);
					}
				}
			}
		});
		timeAdd = (Button) layout.findViewById(R.id.timeAdd);
		timeAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(settingTime){
					// For example, a typed 998 becomes 999 and disables plus, while a typed 999
					// changes nothing.
					if(enteredTime()<999){
						level.setTime((enteredTime())+1);
						setTime.setText(""+level.getTime());
					}
					if (level.getTime() >= 1) {
						timeMinus.setEnabled(true);
					}
					if (level.getTime() >= 999) {
						timeAdd.setEnabled(false);
					}
				}else{
					if(timeExtension<999){
						timeExtension++;
						setTime.setText(""+timeExtension);
					}
					if(timeExtension >= 1){
						timeMinus.setEnabled(true);
					}
					if(timeExtension >= 999){
						timeAdd.setEnabled(false);
					}
				}
			}
		});
		setTimeBuilder.setView(layout);
		setTimeBuilder.setTitle("Set Time Limit");
		setTimeBuilder.setIcon(R.drawable.time);
		setTimeBuilder
				.setMessage("Set the time limit in seconds for this level:");
		// Not cancelable, so Back cannot close it without running the Cancel handler that restores
		// the old time.
		setTimeBuilder.setCancelable(false);
		setTimeBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// changesMade is set even when the value is then refused.
						changesMade = true;
						if(settingTime){
							if(enteredTime()<1||enteredTime()>999){
								Toast.makeText(getApplicationContext(),
										"Invalid time limit, must be 1-999 seconds, please try again.",
										Toast.LENGTH_SHORT).show();
								// Out-of-range input puts the stored time back in the box;
								// enteredTime() gives 0 for an empty box, which fails the range
								// check.
								setTime.setText(""+level.getTime());
							}else{
								level.setTime(enteredTime());
							}
						}else{
							if(enteredTime()<1||enteredTime()>999){
								Toast.makeText(getApplicationContext(),
										"Invalid time extension amount, must be 1-999 seconds, please try again.",
										Toast.LENGTH_SHORT).show();	
							}else{
								// The extension is stored as a Time Extension object, with its seconds as
								// parameter 1, at the cell chosen with the Object tool.
								level.focusedField().addLocation(new Location(objsR,objsC,new ActionObject(ActionObject.ACTION_TIME_EXTENDER,enteredTime(),-1),false,true));
								// Reset so the next extension starts at 1.
								timeExtension=1;
								Toast.makeText(getApplicationContext(),
									"A Time Extension object has been placed at ("+objsR+","+objsC+") for "+setTime.getText()+" second(s)",
									Toast.LENGTH_SHORT).show();
								setContentView(relative);
							}
						}
					}
				});
		setTimeBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Undoes the live changes made by the +/- buttons. Only the time limit's
						// buttons change the level.
						setTime.setText("" + originalTime);
						timeExtension=1;
						if(settingTime)
							level.setTime(originalTime);
					}
				});
		setTimeMsg = setTimeBuilder.create();

		sourceMsg = new AlertDialog.Builder(this);
		sourceMsg.setTitle("View Level Source");
		sourceMsg.setPositiveButton("Close", null);

		keyMsg = new Builder(this);
		keyMsg.setTitle("Select Location to Lock");
		keyMsg.setIcon(R.drawable.lock);
		// Starts lock selection: both popups are disabled, so objsR and objsC stay on the key
		// until a lock cell is tapped or MENU cancels.
		keyMsg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				tools.setEnabled(false);
				properties.setEnabled(false);
				mainCaption = "Select location to lock...";
				onSelectingLock = true;
				setContentView(relative);
			}
		});
		keyMsg.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel turns the key cell back into a plain path cell, dropping the key
						// placed with -1 parameters.
						level.focusedField().addLocation(new Location(objsR, objsC, null, false, true));
						setContentView(relative);
					}
				});

		objectMsg = new Builder(this);
		objectMsg.setTitle("Select Object...");
		objectMsg.setIcon(R.drawable.objecttool);
		refreshObjectMsg();

		fieldsMsg = new Builder(this);
		fieldsMsg.setIcon(R.drawable.gotofield);
		fieldsMsg.setTitle("Go to...");

		teleportMsg = new Builder(this);
		teleportMsg.setIcon(R.drawable.gotofield);
		teleportMsg.setTitle("Teleport to...");

		deleteFieldMsg = new Builder(this);
		deleteFieldMsg.setIcon(R.drawable.deletefield);
		deleteFieldMsg.setNegativeButton("No", null);

		overwriteMsg = new Builder(this);
		overwriteMsg.setIcon(R.drawable.warning);
		overwriteMsg.setTitle("Overwrite Project");
		overwriteMsg.setMessage("There is another Executable Level with "
				+ "this name, would you like to overwrite it?");
		// Yes goes ahead with the Executable save; saveExecutableLevel finds the entry with the
		// same name and replaces it.
		overwriteMsg.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveMode = SAVE_EXECUTABLE;
						save();
					}
				});
		overwriteMsg.setNegativeButton("No", null);
		
		saveChangesMsg = new Builder(this);
		saveChangesMsg.setIcon(R.drawable.open);
		saveChangesMsg.setTitle("Save Changes");
		saveChangesMsg.setMessage("Do you want to save your changes before continuing?");
		saveChangesMsg.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Marks that the step in saveCondition should run once the save succeeds;
						// handler clears the mark either way.
						exitAfterSave = true;
						refreshSaveMsg();
						saveProjectMsg.show();
					}
				});
		saveChangesMsg.setNeutralButton("No",
				new DialogInterface.OnClickListener() {
					// No skips saving and runs the deferred step at once, so the unsaved changes
					// are dropped.
					public void onClick(DialogInterface dialog, int which) {
						if(saveCondition==SAVE_EXIT){
							finish();
						}else if(saveCondition==SAVE_OPEN){
							ModifiableLevelsTab.setIntention(ModifiableLevelsTab.INTENT_OPEN);
							 Intent openProjectIntent = new Intent(LevelDesignerInterface.this, ModifiableLevelsTab.class);
							 startActivityForResult(openProjectIntent, INTENT_LOAD);
						}else{
							newProjectMsg.show();
						}
					}
				});
		// Cancel leaves the user editing with the changes kept.
		saveChangesMsg.setNegativeButton("Cancel", null);
		
		duplicateNameMsg = new Builder(this);
		duplicateNameMsg.setIcon(R.drawable.warning);
		duplicateNameMsg.setTitle("Duplicate Name Warning");
		duplicateNameMsg.setMessage("There is another Modifiable Level with "
				+ "the same name. Although you can still save this Modifiable Level with "
				+ "this name, it is advised that you change its name for your convenience.");
		duplicateNameMsg.setPositiveButton("Continue Anyway",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The project is saved as a new entry beside the one that has the same
						// name.
						overwriteId = -1;
						saveMode = SAVE_MODIFIABLE;
						save();
					}
				});
		duplicateNameMsg.setNegativeButton("Close", null);
		
		newFieldMsg = new Builder(this);
		newFieldMsg.setTitle("No Fields");
		newFieldMsg.setIcon(R.drawable.warning);
		newFieldMsg.setMessage("There are no fields for this Teleport Object to teleport to. " +
						"Would you like to create a new field?");
		newFieldMsg.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// At most 3 fields are allowed; asking for a fourth shows limitedFieldMsg
						// instead.
						if(level.getFieldSize()>=3){
							limitedFieldMsg.show();
						}else{
							changesMade=true;
							createNewField();
						}
					}
				});
		newFieldMsg.setNegativeButton("No", null);
		
		projectErrorsMsg = new AlertDialog.Builder(this);
		projectErrorsMsg.setTitle("Project Compilation Error");
		projectErrorsMsg.setIcon(R.drawable.warning);
		projectErrorsMsg.setPositiveButton("OK", null);

		// Creates the Designer Starting Dialog Box
		designerStartMsg = new Dialog(this);
		designerStartMsg.setContentView(R.layout.designer_start);
		designerStartMsg.setTitle("Finger Runner 2 Level Designer");
		// Not cancelable, so its five buttons are the only ways out.
		designerStartMsg.setCancelable(false);
		designerNew = (Button) designerStartMsg.findViewById(R.id.designerNew);
		designerOpen = (Button) designerStartMsg
				.findViewById(R.id.designerOpen);
		designerDC = (Button) designerStartMsg.findViewById(R.id.designerDC);
		designerHelp = (Button) designerStartMsg
				.findViewById(R.id.designerHelp);
		designerExit = (Button) designerStartMsg
				.findViewById(R.id.designerExit);
		designerNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				newProjectMsg.show();
			}
		});
		designerOpen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The chosen project comes back through onActivityResult, which reads
				// loadingPackage.
				ModifiableLevelsTab.setIntention(ModifiableLevelsTab.INTENT_OPEN);
				 Intent openProjectIntent = new Intent(LevelDesignerInterface.this, ModifiableLevelsTab.class);
				 startActivityForResult(openProjectIntent, INTENT_LOAD);
			}
		});
		designerDC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent createPackageIntent = new Intent(LevelDesignerInterface.this,
						CreatePackages.class);
				startActivity(createPackageIntent);
			}
		});
		designerHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				helpMsg.show();
			}
		});
		designerExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				designerStartMsg.dismiss();
				finish();
			}
		});
		// Built before a project is opened, because openFromLoadable shows it for more than three
		// fields.
		limitedFieldMsg = new Builder(this);
		limitedFieldMsg.setIcon(R.drawable.tip);
		limitedFieldMsg.setTitle("Limited Fields");
		limitedFieldMsg.setCancelable(false);
		limitedFieldMsg.setMessage("You are currently using Finger Runner 2 Lite. "
				+"The Level Designer has been limited to support only up to 3 Fields. To remove this limit, "+
				"please upgrade to the full version of Finger Runner 2.");
		limitedFieldMsg.setPositiveButton("OK",null);
		limitedFieldMsg.setNegativeButton("Upgrade Now",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent marketIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.selrovia.fingerrunner2"));
				startActivity(marketIntent);
			}
		});
		// intention picks the first screen: the start dialog or the level in loadingPackage; any
		// other value shows neither.
		if (intention == INTENT_DESIGN) {
			designerStartMsg.show();
		} else if (intention == INTENT_LOAD) {
			openFromLoadable();
		}

		saveProjectMsg = new Dialog(this);
		saveProjectMsg.setContentView(R.layout.save_project);
		saveProjectMsg.setTitle("Save Project");
		saveInfo = (TextView) saveProjectMsg.findViewById(R.id.saveMsg);
		saveModifiable = (Button) saveProjectMsg
				.findViewById(R.id.saveProject);
		saveExecutable = (Button) saveProjectMsg.findViewById(R.id.saveLevel);
		saveCancel = (Button) saveProjectMsg.findViewById(R.id.saveCancel);
		// refreshSaveMsg replaces this listener before every showing of the save dialog.
		saveCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exitAfterSave = true;
				saveProjectMsg.dismiss();
			}
		});

		helpMsg = new Builder(this);
		helpMsg.setTitle("Level Designer Help");
		helpMsg.setIcon(R.drawable.help);
		helpMsg
				.setMessage("The Finger Runner 2 Level Designer is an easy-to-use program "
						+ "for designing your own levels for Finger Runner 2. You may find "
						+ "the Level Designer very easy to work with after you have watched "
						+ "the short 1-minute tutorial video. For more detailed descriptions and "
						+ "information about the Level Designer, read the text instructions.\n\n"
						+ "The tutorial video requires access to the Internet.");
		helpMsg.setPositiveButton("Text", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					helpTextMsg.show();
				}
			});
		helpMsg.setNeutralButton("Video", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri
									.parse("vnd.youtube:T-V3trRRdFw")));
				}
			});
		helpMsg.setNegativeButton("Close", null);

		helpTextMsg = new Builder(this);
		helpTextMsg.setTitle("Level Designer Text Help");
		helpTextMsg.setIcon(R.drawable.help);
		helpTextMsg.setMessage("A Finger Runner 2 Level consists of a path that the player will "
						+ "navigate his/her finger through, a Start Location, and a Finish Location. "
						+ "Each path is placed on a field, a level can have multiple fields for "
						+ "extended paths that require more space; fields are connected together by "
						+ "Teleport Objects.\n\n"
						+ "PATHS AND FIELDS\n"
						+ "To draw a path, tap \"Tools\" and select the Design tool. "
						+ "Drag your finger through the screen and a white path will be traced and "
						+ "outlined based on your path. "
						+ "A field is the area in which the path is placed in; sometimes one field is "
						+ "not enough. To accommodate longer paths, you can add another field by "
						+ "tapping \"Level\" then \"New Field\". Use the Teleport Object to "
						+ "connect fields together, see Teleport Object for more information.\n\n"
						+ "START OBJECT/LOCATION\n"
						+ "Each level must have a Start Object/Location. "
						+ "To add a Start Object, tap on \"Tools\" and select the Object tool. "
						+ "Tap on a location within the path and a menu will appear, select \"Start Object\".\n\n"
						+ "FINISH OBJECT/LOCATION\n"
						+ "Each Level must contain a Finish Object/Location. To add one, tap on \"Tools\" "
						+ "and select the Object tool. Tap on a location within the field where you want the "
						+ "Finish Object to be and a menu will appear, select \"Finish Object\".\n\n"
						+ "KEY OBJECTS\n"
						+ "To make each level more challenging, Key Objects are used as obstacles in the course "
						+ "of the path. A Key Object is comprised of two parts, the Key Object and the Locked "
						+ "Location. The Locked Location is the obstacle within the path that prevents a player "
						+ "from advancing unless it is unlocked by the correct Key Object. To add a Key Object, "
						+ "tap on \"Tools\" and select the Object tool. Tap on a location within the field where "
						+ "you want the Key Object to be and a menu will appear, select \"Key Object\". "
						+ "Press \"OK\" on the window and tap elsewhere on the field where you would like the "
						+ "Locked Location to be located.\n\n"
						+ "TELEPORT OBJECTS\n"
						+ "Levels often consist of multiple fields that allow the Level's path to be extended to "
						+ "longer lengths. Fields are connected with Teleport Objects; when a player's finger "
						+ "reaches this object, the field will automatically change to the next. To create a "
						+ "Teleport Object, be sure you have another field to teleport to, it can be empty. "
						+ "If you don't have another field, simply create a new one by tapping \"Level\" "
						+ "then \"New Field\". Once your target field is prepared, tap \"Tools\" and "
						+ "select the Object tool. Tap on a location within the field where you want the "
						+ "Teleport Object to be located and a menu will appear. Select \"Teleport Object\" "
						+ "and another menu will appear allowing you to select which field you want the "
						+ "Teleport Object to link to.\n\n"
						+ "TIME EXTENSION OBJECT\n"
						+ "Sometimes a time extension may be useful for long Levels. To add a Time Extension "
						+ "Object, tap \"Tools\" and select the Object tool. Tap on the location you would like "
						+ "the Time Extension Object to be located and a menu will appear, select "
						+ "\"Time Extension Object\". Another window will appear allowing you to select the "
						+ "time to extend. Set the time accordingly and press \"OK\" to confirm.\n\n"
						+ "TIME LIMIT\n"
						+ "Each Level is constrained under a time limit. The default time limit set for each "
						+ "level is 1 second, which is likely not enough. To set the time limit, press \"Level\" "
						+ "and select \"Set Time Limit\". A window will appear, set the time accordingly, "
						+ "and press \"OK\".\n\n" + "TIPS:\n"
						+ "1. Remove unnecessary paths that do not help reach the finish.\n"
						+ "2. Do not make paths more than one block in width.\n"
						+ "3. All fields, except for the first, must be accessible by at least one Teleport Object.\n"
						+ "4. Play and test your level several times to ensure the time limit is set appropriately.\n"
						+ "5. If you plan to upload your level, testing it will save us time during the approval process.");

		helpTextMsg.setPositiveButton("Close", null);
		
		// The SD-inaccessible message is built here with this screen's text; menu Save shows it
		// while DataManager.SD_ACCESSIBLE is false.
		DataManager.inaccessibleMsg = new AlertDialog.Builder(this);
		DataManager.createInaccessibleMessage(getApplicationContext());
		DataManager.manualInaccessibleMessageText("The SD Card is inaccessible, "
				+"you may experience problems downloading and/or viewing downloaded items."
				+"\n\nClick \"Retry\" to check the SD Card's accessiblity.");
		// Shown on every start, over whichever first screen was chosen.
		limitedFieldMsg.show();
		
		// Cleared after any load, so a project that was just opened starts with no unsaved
		// changes.
		changesMade = false;
		toolSelected = TOOL_DESIGN;
	}

	/**
	 * Stores the field box's centering coordinates in the static offsets, x from element 0 and y
	 * from element 1 of calculateFBCenteringCord.
	 */
	public static void setGraphicOffset(GraphicsManager gm) {
		offsetX = gm.calculateFBCenteringCord()[0];
		offsetY = gm.calculateFBCenteringCord()[1];
	}

	/**
	 * Item ids 1 to 10 are matched in onOptionsItemSelected; Show Grid is the fourth item added,
	 * index 3, which onPrepareOptionsMenu relabels.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, "New Project").setIcon(R.drawable.mnew);
		menu.add(0, 2, 0, "Save Project").setIcon(R.drawable.msave);
		menu.add(0, 3, 0, "Open Project").setIcon(R.drawable.mopen);
		menu.add(0, 4, 0, "Show Grid").setIcon(R.drawable.mshow);
		menu.add(0, 5, 0, "Play Level").setIcon(R.drawable.mplay);
		menu.add(0, 6, 0, "Check for Errors").setIcon(
				R.drawable.mrequestremoval);
		menu.add(0, 7, 0, "Preferences").setIcon(R.drawable.mpreferences);
		menu.add(0, 8, 0, "Help & Tutorial").setIcon(R.drawable.mhelp);
		menu.add(0, 9, 0, "Upgrade Now").setIcon(R.drawable.mhelp);
		menu.add(0, 10, 0, "Exit").setIcon(R.drawable.mexit);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Pressing MENU during lock selection cancels it: the key cell loses its object but stays
		// in place, the popups are enabled again, and returning false keeps the menu from opening.
		if (onSelectingLock) {
			level.focusedField().getLocation(objsR, objsC).setActionObject(null);
			unlockFromSelecting();
			setContentView(relative);
			return false;
		} else {
			if (showGrid) {
				menu.getItem(3).setTitle("Hide Grid");
				menu.getItem(3).setIcon(R.drawable.mhide);
			} else if (!showGrid) {
				menu.getItem(3).setTitle("Show Grid");
				menu.getItem(3).setIcon(R.drawable.mshow);
			}
			return true;
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// New, Open and Exit share one pattern: with unsaved changes they record the step in
		// saveCondition and show Save Changes, otherwise they do it at once.
		if (item.getItemId() == 1) {
			if(changesMade){
				saveCondition = SAVE_NEW;
				saveChangesMsg.show();
			}else{
				newProjectMsg.show();
			}
		} else if (item.getItemId() == 2) {
			// Saving needs the SD card; while DataManager reports it inaccessible, only the
			// message appears.
			if (!DataManager.SD_ACCESSIBLE) {
				DataManager.inaccessibleMsg.show();
			} else {
				refreshSaveMsg();
				saveProjectMsg.show();
			}
		} else if (item.getItemId() == 3) {
			if(changesMade){
				saveCondition = SAVE_OPEN;
				saveChangesMsg.show();
			}else{
				 ModifiableLevelsTab.setIntention(ModifiableLevelsTab.INTENT_OPEN);
				 Intent openProjectIntent = new Intent(LevelDesignerInterface.this, ModifiableLevelsTab.class);
				 startActivityForResult(openProjectIntent, INTENT_LOAD);
			}
		} else if (item.getItemId() == 4) {
			showGrid = !showGrid ? true : false;
			setContentView(relative);
		} else if (item.getItemId() == 5) {
			// Only the text "No Errors" counts as a valid level. Any other text is the list of
			// problems, shown by refreshProjectErrorsMsg. Only a valid level is compiled and
			// played.
			if (DataManager.checkForErrors(level).equalsIgnoreCase("No Errors")) {
				// The compiled source is handed statically to LevelInterface, which is then
				// started in designer demo mode.
				LevelInterface.setLoadablePackage(DataManager
						.compileToSource(level));
				LevelInterface.setMode(LevelInterface.MODE_LEVEL_DESIGNER_DEMO);
				Intent interfaceIntent = new Intent(this, LevelInterface.class);
				startActivity(interfaceIntent);
			} else {
				refreshProjectErrorsMsg(true);
				projectErrorsMsg.show();
			}
		} else if (item.getItemId() == 6) {
			// Same check as Play Level, but it only reports, with the non-compiling wording of the
			// error dialog.
			if (DataManager.checkForErrors(level).equalsIgnoreCase("No Errors")) {
				Toast.makeText(getApplicationContext(),
						"No errors were found in this project.",
						Toast.LENGTH_SHORT).show();
			} else {
				refreshProjectErrorsMsg(false);
				projectErrorsMsg.show();
			}
		} else if (item.getItemId() == 7) {
			Intent preferencesIntent = new Intent(this, Preferences.class);
			startActivity(preferencesIntent);
		} else if (item.getItemId() == 8) {
			helpMsg.show();
		} else if (item.getItemId() == 9) {
			Intent marketIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.selrovia.fingerrunner2"));
			startActivity(marketIntent);
		} else if (item.getItemId() == 10) {
			if(changesMade){
				saveCondition = SAVE_EXIT;
				saveChangesMsg.show();
			}else{
				finish();
			}
		}
		return true;
	}

	/**
	 * Builds the nine popup entries once; the four tool entries dismiss selectTools and the five
	 * level entries dismiss manageLevel, so each must be clicked only from the popup it was added
	 * to.
	 */
	private void actionItemSetup() {
		design = new ActionItem();
		design.setTitle("Design Tool");
		design.setIcon(getResources().getDrawable(R.drawable.designtool));
		design.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	selectTools.dismiss();
            	toolSelected = TOOL_DESIGN;
            	mainCaption = "Design Tool selected...";
    			setContentView(relative);
            }
        });
		view = new ActionItem();
		view.setTitle("Viewer");
		view.setIcon(getResources().getDrawable(R.drawable.viewer));
		view.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	selectTools.dismiss();
            	toolSelected = TOOL_VIEW;
            	mainCaption = "View Tool selected...";
    			setContentView(relative);
            }
        });
		object = new ActionItem();
		object.setTitle("Object Tool");
		object.setIcon(getResources().getDrawable(
				R.drawable.objecttool));
		object.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	selectTools.dismiss();
            	toolSelected = TOOL_OBJECT;
            	mainCaption = "Object Tool selected...";
    			setContentView(relative);
            }
        });
		removal = new ActionItem();
		removal.setTitle("Eraser Tool");
		removal.setIcon(getResources().getDrawable(
				R.drawable.removaltool));
		removal.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	selectTools.dismiss();
            	toolSelected = TOOL_REMOVAL;
            	mainCaption = "Removal Tool selected...";
    			setContentView(relative);
            }
        });
		name = new ActionItem();
		name.setTitle("Rename Project");
		name.setIcon(getResources().getDrawable(R.drawable.setname));
		name.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	manageLevel.dismiss();
				renameProjectMsg.show();
            }
        });
		time = new ActionItem();
		time.setTitle("Set Time Limit");
		time.setIcon(getResources().getDrawable(R.drawable.time));
		time.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	manageLevel.dismiss();
				// Remembers the time for Cancel and sets +/- to match the ends of 1..999, e.g. a
				// level at 999 opens with plus disabled and minus enabled.
				originalTime = level.getTime();
				setTimeMsg.setTitle("Set Time Limit");
				setTimeMsg.setIcon(R.drawable.time);
				setTimeMsg.setMessage("Set the time limit in seconds for this level:");
				setTime.setText(""+ level.getTime());
				if(level.getTime()==999){
					timeAdd.setEnabled(false);
				}else{
					timeAdd.setEnabled(true);
				}
				if(level.getTime()==1){
					timeMinus.setEnabled(false);
				}else{
					timeMinus.setEnabled(true);
				}
				// Puts the shared dialog back into time-limit mode and restores its title, icon
				// and message after any Time Extension use.
				settingTime = true;
				setTimeMsg.show();
            }
        });
		gotoField = new ActionItem();
		gotoField.setTitle("Go to Field...");
		gotoField.setIcon(getResources().getDrawable(
				R.drawable.gotofield));
		gotoField.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	manageLevel.dismiss();
				// fieldsList is the last list built by convertFieldsList, which leaves out the
				// focused field, so size 0 means the level has one field.
				if (fieldsList.size() == 0) {
					Toast
							.makeText(
									getApplicationContext(),
									"There are no fields to go to, click \"Level\" then \"New Field\" to create a new field.",
									Toast.LENGTH_LONG).show();
				} else {
					fieldsMsg.show();
				}
            }
        });
		newField = new ActionItem();
		newField.setTitle("New Field");
		newField.setIcon(getResources().getDrawable(R.drawable.newfield));
		newField.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	manageLevel.dismiss();
            	if(level.getFieldSize()>=3){
					limitedFieldMsg.show();
				}else{
					changesMade=true;
					createNewField();
				}
            }
        });
		deleteField = new ActionItem();
		deleteField.setTitle("Delete This Field");
		deleteField.setIcon(getResources().getDrawable(
				R.drawable.deletefield));
		deleteField.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// A level always keeps at least one field.
            	if (level.getFieldSize() == 1) {
					Toast
							.makeText(
									getApplicationContext(),
									"You cannot delete the only field in this level.",
									Toast.LENGTH_SHORT).show();
				} else {
					refreshDeleteFieldMsg();
					deleteFieldMsg.show();
				}
				manageLevel.dismiss();
            }
        });
	}

	/**
	 * Leaves lock selection; called after a lock is assigned and when MENU cancels.
	 */
	private void unlockFromSelecting() {
		tools.setEnabled(true);
		properties.setEnabled(true);
		mainCaption = "";
		onSelectingLock = false;
	}

	/**
	 * Builds the object menu, leaving out Start and Finish once they are used; e.g. with only a
	 * Start placed it gives Key, Teleport, Time Extension, Finish, and index 0 then means Key.
	 */
	private CharSequence[] convertObjectList() {
		objectOptions = new ArrayList();
		if (startUsed == false) {
			objectOptions.add("Start Location");
		}
		objectOptions.add("Key Object");
		objectOptions.add("Teleport Object");
		objectOptions.add("Time Extension Object");
		if (finishUsed == false) {
			objectOptions.add("Finish Location");
		}
		CharSequence[] cs = new CharSequence[objectOptions.size()];
		for (int i = 0; i < objectOptions.size(); i++) {
			cs[i] = objectOptions.get(i);
		}
		return cs;
	}

	/**
	 * Labels every field except the focused one as "Field n", one-based; e.g. three fields with
	 * index 1 focused give "Field 1" and "Field 3".
	 */
	private CharSequence[] convertFieldsList() {
		fieldsList = new ArrayList();
		for (int i = 0; i < level.getFieldSize(); i++) {
			if (i != level.getFocusedField()) {
				fieldsList.add("Field " + (i + 1));
			}
		}
		CharSequence[] cs = new CharSequence[fieldsList.size()];
		for (int i = 0; i < fieldsList.size(); i++) {
			cs[i] = fieldsList.get(i);
		}
		return cs;
	}

	/**
	 * Rebinds the object dialog's items; it must run whenever startUsed or finishUsed change, so
	 * the items shown and the handler's index lookup agree.
	 */
	private void refreshObjectMsg() {
		objectMsg.setItems(convertObjectList(),
				new DialogInterface.OnClickListener() {
					// A Key's parameters are the locked cell's row and column, a Teleport's first
					// is the zero-based target field, a Time Extension's first is the seconds added.
					public void onClick(DialogInterface dialog, int item) {
						String itemSelected = ""
								+ convertObjectList()[item];
						if (itemSelected.equalsIgnoreCase("Start Location")) {
							if (startUsed) {
								Toast
										.makeText(
												getApplicationContext(),
												"There is already a designated start location in this level, please remove it before adding a different one.",
												Toast.LENGTH_LONG).show();
							} else {
								// Each placement goes through addLocation at objsR/objsC, as the
								// other edits here do, with an ActionObject whose parameters are
								// -1 when unused.
								level.focusedField().addLocation(
												new Location(
														objsR,
														objsC,
														new ActionObject(
																ActionObject.ACTION_START,
																-1, -1),
														false, true));
								// Refreshed so Start no longer appears in the menu.
								startUsed = true;
								refreshObjectMsg();
								setContentView(relative);
							}
						} else if (itemSelected.equalsIgnoreCase("Key Object")) {
							// The key goes in with objsParam1 and objsParam2; the tap that picks
							// the lock adds it again with the lock's row and column.
							level.focusedField().addLocation(
											new Location(
													objsR,
													objsC,
													new ActionObject(
															ActionObject.ACTION_KEY,
															objsParam1,
															objsParam2),
													false, true));
							keyMsg
									.setMessage("A Key Object has been placed at ("
											+ objsR
											+ ","
											+ objsC
											+ "), please select the location this Key Object will unlock.\n\nTo cancel selection, press MENU.");
							keyMsg.show();
							setContentView(relative);
						} else if (itemSelected
								.equalsIgnoreCase("Teleport Object")) {
							// A teleport needs another field to target; with only one field the
							// user is offered a new one instead.
							if (level.getFieldSize() == 1) {
								newFieldMsg.show();
							} else {
								refreshTeleportMsg();
								teleportMsg.show();
							}
						} else if (itemSelected
								.equalsIgnoreCase("Time Extension Object")) {
							// Switches the shared time dialog to extension mode, starting at 1
							// with minus disabled; its OK then places the object at objsR/objsC.
							setTimeMsg.setTitle("Set Time Extension");
							setTimeMsg.setIcon(R.drawable.extend_time);
							setTimeMsg.setMessage("Set the amount of time for this Time Extension object located at ("+objsR+","+objsC+"):");
							setTime.setText("1");
							timeMinus.setEnabled(false);
							timeAdd.setEnabled(true);
							settingTime = false;
							setTimeMsg.show();
						} else if (itemSelected
								.equalsIgnoreCase("Finish Location")) {
							if (finishUsed) {
								Toast
										.makeText(
												getApplicationContext(),
												"There is already a designated finish location in this level, please remove it before adding a different one.",
												Toast.LENGTH_LONG).show();
							} else {
								level.focusedField().addLocation(
												new Location(
														objsR,
														objsC,
														new ActionObject(
																ActionObject.ACTION_FINISH,
																-1, -1),
														false, true));
								finishUsed = true;
								refreshObjectMsg();
								setContentView(relative);
							}
						}
					}
				});
	}

	/**
	 * Must run again whenever the focus or the field count changes, because the labels leave out
	 * the focused field.
	 */
	private void refreshFieldsMsg() {
		fieldsMsg
				.setItems(
						convertFieldsList(),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								String itemSelected = ""
										+ convertFieldsList()[item];
								// Parses the number after "Field ", which is 6 characters long:
								// "Field 3" gives 3, then focus index 2.
								level
										.setFocusedField(Integer
												.parseInt(itemSelected
														.substring(
																6,
																itemSelected
																		.length())) - 1);
								// Rebuilt because the newly focused field now drops out of the
								// list and the previous one comes back.
								refreshFieldsMsg();
								info.setText(level.getLevelName()
										+ " - Field "
										+ (level.getFocusedField() + 1) + "/"
										+ level.getFieldSize());
								setContentView(relative);
							}
						});
	}

	/**
	 * Offers every field but the focused one as the target for the teleport at objsR/objsC.
	 */
	private void refreshTeleportMsg() {
		teleportMsg
				.setItems(
						convertFieldsList(),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								String itemSelected = ""
										+ convertFieldsList()[item];
								int otherField = Integer
										.parseInt(itemSelected.substring(
												6,
												itemSelected.length())) - 1;
								// Sets the object on the existing cell; its first parameter is the
								// zero-based target field.
								level
										.focusedField()
										.getLocation(objsR, objsC)
										.setActionObject(
												new ActionObject(
														ActionObject.ACTION_TELEPORT,
														otherField, -1));
								// The same row and column on the target field is made active if it
								// was not, with that field's borders rebuilt, so the teleport
								// arrives on a path cell.
								if (level.getField(otherField)
										.getLocation(objsR, objsC)
										.isActiveLocation() == false) {
									level
											.getField(otherField)
											.getLocation(objsR, objsC)
											.setActiveLocation(true);
									level.getField(otherField)
											.constructBorders();
									Toast
											.makeText(
													getApplicationContext(),
													"Teleport Object successfully assigned at ("
															+ objsR
															+ ","
															+ objsC
															+ ") for "
															+ itemSelected
															+ ". A blank location as been conveniently placed on the other field.",
													Toast.LENGTH_LONG).show();
								} else {
									Toast
											.makeText(
													getApplicationContext(),
													"Teleport Object successfully assigned at ("
															+ objsR
															+ ","
															+ objsC
															+ ") for "
															+ itemSelected
															+ ".",
													Toast.LENGTH_SHORT).show();
								}
								setContentView(relative);
							}
						});
	}

	/**
	 * The number in the time box, or 0 when it holds none, as when it was cleared. OK then
	 * refuses it as out of range.
	 */
	private int enteredTime() {
		try {
			return Integer.parseInt("" + setTime.getText());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Rewrites the title, message and Yes handler for the field focused now, so it must run just
	 * before each showing.
	 */
	private void refreshDeleteFieldMsg() {
		deleteFieldMsg
				.setTitle("Delete Field " + (level.getFocusedField() + 1));
		deleteFieldMsg
				.setMessage("Are you sure you want to delete Field "
						+ (level.getFocusedField() + 1)
						+ "?\n\nDeleting this field will also delete any Teleport Objects that are linked to this field.");
		deleteFieldMsg.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int focused = level.getFocusedField();
						// Deleting a field that holds the Start or Finish makes that menu entry
						// available again.
						for (int i = 0; i < level.focusedField().size(); i++) {
							Location thisLocation = level.focusedField()
									.getLocation(i);
							if (thisLocation.getActionObject() != null) {
								if (thisLocation.getActionObject()
										.getAction() == ActionObject.ACTION_START) {
									startUsed = false;
									refreshObjectMsg();
								}
								if (thisLocation.getActionObject()
										.getAction() == ActionObject.ACTION_FINISH) {
									finishUsed = false;
									refreshObjectMsg();
								}
							}
						}
						// Called with the deleted field's index while the field is still in the
						// level; removeField follows.
						level.fixTeleportationLinks(focused);
						level.removeField(focused);
						// Focus moves to the field before the deleted one, or to the new Field 1
						// when Field 1 was deleted.
						level.setFocusedField(focused == 0 ? 0 : focused - 1);
						refreshFieldsMsg();
						Toast
								.makeText(
										getApplicationContext(),
										"Field "
												+ (focused + 1)
												+ " has been deleted. Some fields may have been renumbered to maintain numeric order.",
										Toast.LENGTH_LONG).show();
						info.setText(level.getLevelName()
								+ " - Field "
								+ (level.getFocusedField() + 1) + "/"
								+ level.getFieldSize());
						setContentView(relative);
					}
				});
	}

	/**
	 * Prepares the save dialog for the current level and sets all three button listeners anew.
	 */
	private void refreshSaveMsg() {
		saveInfo
				.setText("-Modifiable Levels allow you to change/edit the project in the future but cannot be played, uploaded, or packaged.\n"
						+ "-Executable Levels can be played, uploaded, and packaged, but cannot be modified.");
		// Executable needs a level for which checkForErrors returns "No Errors"; Modifiable can
		// always be saved.
		if (!DataManager.checkForErrors(level).equalsIgnoreCase("No Errors")) {
			saveInfo
					.append("\n\nProject cannot be saved as Executable Level, one or more problems were found in this level.");
			saveExecutable.setEnabled(false);
		} else {
			saveExecutable.setEnabled(true);
			saveExecutable.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Looks up an executable level with the project's name. If one exists, the
					// user must confirm overwriting it.
					if (DataManager.alreadyContains(level.getLevelName(),
							DataManager.REFERENCE_SAVED_LEVELS) != -1) {
						overwriteMsg.show();
					} else {
						saveMode = SAVE_EXECUTABLE;
						save();
					}
				}
			});
		}
		saveModifiable.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A stored project with the same name triggers the warning only for a project not
				// yet saved, whose overwriteId is -1; a saved or opened project replaces its own
				// entry.
				if (DataManager.alreadyContains(level.getLevelName(),
						DataManager.REFERENCE_SAVED_PROJECTS) != -1&&overwriteId==-1) {
					duplicateNameMsg.show();
				} else {
					saveMode = SAVE_MODIFIABLE;
					save();
				}
			}
		});
		saveCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel drops a pending Save Changes step as well.
				exitAfterSave = false;
				saveProjectMsg.dismiss();
			}
		});
	}
	
	/**
	 * Title and wording depend on the caller, true for Play Level and false for Check for Errors;
	 * both show checkForErrors' text.
	 */
	private void refreshProjectErrorsMsg(boolean compiling){
		if(compiling){
			projectErrorsMsg.setTitle("Project Compilation Error");
			projectErrorsMsg.setMessage("FR2 Level Designer could not properly compile a level due to the following problem(s):\n\n"
					+DataManager.checkForErrors(level)+"\nPlease fix them before continuing.");				
		}else{
			projectErrorsMsg.setTitle("Project Errors");
			projectErrorsMsg.setMessage("The following problem(s) were found in your project:\n\n"
					+DataManager.checkForErrors(level)+"\nYou will need to fix these before playing the level or saving it as an executable file.");	
		}
	}
	
	/**
	 * Only a result for INTENT_LOAD that was not cancelled loads a project; the level comes from
	 * the static loadingPackage, not from data.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == LevelDesignerInterface.INTENT_LOAD){
			if(resultCode!=RESULT_CANCELED){
				designerStartMsg.dismiss();
				openFromLoadable();
			}
		}
	}
	
	/**
	 * Adds a field sized to the current box, focuses it and refreshes the fields list and caption;
	 * callers check the 3-field limit first.
	 */
	private void createNewField(){
		// manageLevel stays null until the Level popup has been opened once, e.g. when the
		// teleport prompt is the first to create a field.
		if (manageLevel != null) {
			manageLevel.dismiss();
		}
		level.addField(new Field(g.getFieldBoxWidth(), g.getFieldBoxHeight(),
				Field.MODE_LEVEL_DESIGNER_INTERFACE));
		// The new field is last, e.g. a third field gets index 2 and the caption shows Field 3/3.
		level.setFocusedField(level.getFieldSize() - 1);
		refreshFieldsMsg();
		info.setText(level.getLevelName() + " - Field "
				+ (level.getFocusedField() + 1) + "/"
				+ level.getFieldSize());
		setContentView(relative);
		Toast.makeText(getApplicationContext(),
				"Field " + (level.getFocusedField() + 1) + " has been created.",
				Toast.LENGTH_SHORT).show();
		
	}

	/**
	 * Runs on the worker thread: after prepareArrays it adds or replaces the project's entry in
	 * savedProjects, then writes with executeSave.
	 */
	private void saveModifiableLevel() {
		saveProjectMsg.dismiss();
		DataManager.prepareArrays();
		if(overwriteId==-1){
			// Entries are stored as compiled source, then "~", then an id. A
			// new project gets the next free id. A loaded one replaces its list entry, found by
			// overwriteId, and keeps the id. Once saved, the project is the saved one.
			overwriteId = DataManager.getNextAvailableId(DataManager.REFERENCE_SAVED_PROJECTS);
			DataManager.savedProjects.add(DataManager
					.compileToSource(level)
					+ "~"+overwriteId);
		}else{
			DataManager.savedProjects.set(
					DataManager.alreadyContains(
							overwriteId, 
							DataManager.REFERENCE_SAVED_PROJECTS, 
							false), 
					DataManager.compileToSource(level)
					+"~"+overwriteId);
		}
		// A false result makes handler show the failure toast and skip any deferred step.
		saveOk = DataManager.executeSave();
	}

	/**
	 * Runs on the worker thread like saveModifiableLevel, but works on savedLevels and matches
	 * entries by name.
	 */
	private void saveExecutableLevel() {
		saveProjectMsg.dismiss();
		DataManager.prepareArrays();
		// The level of the same name, which the user agreed to overwrite, keeps its id.
		int existing = DataManager.alreadyContains(level.getLevelName(), DataManager.REFERENCE_SAVED_LEVELS);
		if(existing==-1){
			// Same layout as saveModifiableLevel, but in savedLevels.
			DataManager.savedLevels.add(DataManager
					.compileToSource(level)
					+ "~"+DataManager.getNextAvailableId(DataManager.REFERENCE_SAVED_LEVELS));
		}else{
			// For example, an entry ending in "~7" is rewritten with the new source and still ends
			// in "~7".
			DataManager.savedLevels.set(existing,
					DataManager.compileToSource(level)
					+"~"+DataManager.findIdFromString(DataManager.savedLevels.get(existing)));
		}
		saveOk = DataManager.executeSave();
	}

	/**
	 * Builds level from loadingPackage: fields get this screen's box size and rebuilt borders, the
	 * Start and Finish flags are recomputed over all fields, and the dialogs tied to the level are
	 * refreshed.
	 */
	private void openFromLoadable() {
		level = new Level(loadingPackage.getLevelName()
				+ "", loadingPackage.getLevelTime());
		for (int i = 0; i < loadingPackage.getFieldSize(); i++) {
			Field temp = loadingPackage.getField(i);
			// The box size comes from this display, replacing what the package held.
			temp.setBoxWidth(g.getFieldBoxWidth());
			temp.setBoxHeight(g.getFieldBoxHeight());
			temp.constructBorders();
			level.addField(temp);
		}
		info.setText(level.getLevelName() + " - Field "
				+ (level.getFocusedField() + 1) + "/"
				+ level.getFieldSize());
		setTime.setText("" + level.getTime());
		startUsed = false;
		finishUsed = false;
		for (int i = 0; i < level.getFieldSize(); i++) {
			Field thisField = level.getField(i);
			for (int j = 0; j < thisField.size(); j++) {
				if (thisField.getLocation(j).getActionObject() != null) {
					if (thisField.getLocation(j).getActionObject()
							.getAction() == ActionObject.ACTION_START) {
						startUsed = true;
					}
				}
				if (thisField.getLocation(j).getActionObject() != null) {
					if (thisField.getLocation(j).getActionObject()
							.getAction() == ActionObject.ACTION_FINISH) {
						finishUsed = true;
					}
				}
			}
		}
		setTitle("Finger Runner 2 Lite - " + loadingPackage.getLevelName());
		refreshObjectMsg();
		refreshFieldsMsg();
		if(level.getTime()<=1){
			timeMinus.setEnabled(false);
		}
		// A package with more than 3 fields cannot be edited here: the limit dialog's buttons are
		// replaced so that both close the designer.
		if(level.getFieldSize()>3){
			limitedFieldMsg.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			limitedFieldMsg.setNegativeButton("Upgrade Now",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent marketIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.selrovia.fingerrunner2"));
					startActivity(marketIntent);
					finish();
				}
			});
			limitedFieldMsg.show();
		}
	}

	/**
	 * Worker-thread body started by save(): it picks the writer from saveMode, then the empty
	 * message passes control to handler on the UI thread.
	 */
	public void run() {
		if (saveMode == SAVE_MODIFIABLE) {
			saveModifiableLevel();
		} else {
			saveExecutableLevel();
		}
		handler.sendEmptyMessage(0);
	}

	/**
	 * The caller sets saveMode first. The progress dialog can be cancelled, which only shows a
	 * toast while the worker thread goes on.
	 */
	public void save() {
		saving = ProgressDialog.show(this, "Please wait...", "Saving "
				+ level.getLevelName() + " to SD Card...", true, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Toast
								.makeText(
										getApplicationContext(),
										"Save cancelled, your item may not have been properly saved.",
										Toast.LENGTH_SHORT).show();
					}
				});
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Back acts like the Exit menu item; other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	if(changesMade){
				saveCondition =SAVE_EXIT;
				saveChangesMsg.show();
			}else{
				finish();
			}
	        return true;
	    }else{
	    	return super.onKeyDown(keyCode, event);
	    }
	}

	/**
	 * These static setters are meant to be called before this activity starts, since onCreate
	 * reads intention and Modifiable saves read overwriteId.
	 */
	public static void setIntention(int i) {
		intention = i;
	}

	public static void setLoadingPackage(LevelDataPackage pack) {
		loadingPackage = pack;
	}

	/**
	 * A stored id here makes Modifiable saves replace that entry; -1 makes the next one add a new
	 * entry.
	 */
	public static void setOverwriteId(int id) {
		overwriteId = id;
	}
	
	/**
	 * Inner view that shares the activity's state: touches edit level.focusedField() according to
	 * toolSelected and update the captions, and onDraw paints the field and the crosshair.
	 */
	private class FieldView extends View {

		public FieldView(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Coordinates are kept for onDraw; getAnyLocationXY returns null off the grid, and
			// then nothing is edited.
			x = (int) event.getX();
			y = (int) event.getY();
			Field thisField = level.focusedField();
			Location thisLocation = thisField.getAnyLocationXY(x, y);
			info.setText(level.getLevelName() + " - Field "
					+ (level.getFocusedField() + 1) + "/"
					+ level.getFieldSize());
			if (thisLocation != null) {
				changesMade = true;
				// Lifting the finger clears actionCompleted, which ends one gesture.
				if(event.getAction()==MotionEvent.ACTION_UP){
					actionCompleted = false;
				}else if(toolSelected == TOOL_DESIGN){
					// Design only activates cells not yet in the path. lastRow/lastColumn remember the
					// last cell, so the "Occupied" caption updates only on reaching a new cell.
					if (!thisLocation.isActiveLocation()) {
						thisField.addLocation(new Location(thisLocation.getRow(), thisLocation
								.getColumn(), null, false, true));
						crosshairCaption = "(" + thisLocation.getRow()
								+ "," + thisLocation.getColumn() + ")";
						mainCaption = "Drawn at (" + thisLocation.getRow()
								+ "," + thisLocation.getColumn() + ")";
						lastRow=thisLocation.getRow();
						lastColumn=thisLocation.getColumn();
					} else if(thisLocation.getRow()!=lastRow||
							thisLocation.getColumn() != lastColumn){
						lastRow=thisLocation.getRow();
						lastColumn=thisLocation.getColumn();
						crosshairCaption = "(" + thisLocation.getRow()
								+ "," + thisLocation.getColumn() + ")";
						mainCaption = "Occupied at (" + thisLocation.getRow()
								+ "," + thisLocation.getColumn() + ")";
					}
				} else if(toolSelected == TOOL_REMOVAL){
					// Removes one cell per gesture until the finger reaches a new cell.
					if(thisLocation.isActiveLocation()&&!actionCompleted){
						if(thisLocation.getActionObject()!=null){
							if(thisLocation.getActionObject().getAction()
									==ActionObject.ACTION_START){
								startUsed = false;
								refreshObjectMsg();
								thisField.addLocation(new Location(thisLocation.getRow(), 
										thisLocation.getColumn(), null, false, true));
							}else if(thisLocation.getActionObject().getAction()
									==ActionObject.ACTION_FINISH){
								finishUsed = false;
								refreshObjectMsg();
								thisField.addLocation(new Location(thisLocation.getRow(), 
										thisLocation.getColumn(), null, false, true));
							}else if(thisLocation.getActionObject().getAction()
									==ActionObject.ACTION_TELEPORT){
								// Only this field changes; the cell made active on the target
								// field stays as it is.
								thisField.addLocation(new Location(thisLocation.getRow(), 
										thisLocation.getColumn(), null, false, true));
							}else if(thisLocation.getActionObject().getAction()
									==ActionObject.ACTION_KEY){
								// A key is removed with its lock: parameters 1 and 2 hold the
								// locked cell's row and column, which is made a plain cell first.
								thisField.addLocation(new Location(thisLocation.getActionObject().getActionParameter1(), 
										thisLocation.getActionObject().getActionParameter2(), null, false, true));
								thisField.addLocation(new Location(thisLocation.getRow(), 
										thisLocation.getColumn(), null, false, true));
							}else if(thisLocation.getActionObject().getAction()
									==ActionObject.ACTION_TIME_EXTENDER){
								thisField.addLocation(new Location(thisLocation.getRow(), 
										thisLocation.getColumn(), null, false, true));
							}
						}else if(thisLocation.isLocked()){
							// A locked cell is cleared together with the key that points at it;
							// when none is found both cells are left as they are.
							Location associated= thisField.findAssociatedLocation(thisLocation.getRow(), thisLocation.getColumn());
							if(associated!=null){
								thisField.addLocation(new Location(associated.getRow(), 
										associated.getColumn(), null, false, true));	
								thisField.addLocation(new Location(thisLocation.getRow(), 
										thisLocation.getColumn(), null, false, true));	
							}
						}else{
							// A plain cell is rewritten with the final flag false, unlike the true
							// that Design uses to add a cell.
							thisField.addLocation(new Location(thisLocation.getRow(), 
									thisLocation.getColumn(), null, false, false));
						}
						crosshairCaption = "(" + thisLocation.getRow()
						+ "," + thisLocation.getColumn() + ")";
						mainCaption = "Removed at (" + thisLocation.getRow()
						+ "," + thisLocation.getColumn() + ")";
						lastRow=thisLocation.getRow();
						lastColumn=thisLocation.getColumn();
						actionCompleted=true;
					}else if(thisLocation.getRow()!=lastRow||
							thisLocation.getColumn() != lastColumn){
						// Entering a new cell after a removal, or a cell that cannot be removed,
						// re-arms actionCompleted, so dragging on removes the next cell.
						lastRow=thisLocation.getRow();
						lastColumn=thisLocation.getColumn();
						crosshairCaption = "(" + thisLocation.getRow()
								+ "," + thisLocation.getColumn() + ")";
						mainCaption = "Empty at (" + thisLocation.getRow()
								+ "," + thisLocation.getColumn() + ")";
						actionCompleted = false;
					}
				} else if (toolSelected == TOOL_OBJECT) {
					// During lock selection, a tap on another active, unlocked cell completes the
					// key; tapping the key cell itself only hints how to cancel.
					if (thisLocation.isActiveLocation()
								&& !thisLocation.isLocked() && onSelectingLock
								&&!actionCompleted) {
						if (objsR == thisLocation.getRow()
								&& objsC == thisLocation.getColumn()) {
							Toast.makeText(getApplicationContext(),
									"To cancel selection, press MENU",
									Toast.LENGTH_SHORT).show();
						} else {
							// The key is added again at objsR/objsC with the lock's row and
							// column, and the tapped cell is marked locked; e.g. a key at (2,3)
							// and a tap on (5,3) give a key with parameters 5 and 3.
							level
									.focusedField()
									.addLocation(
											new Location(
													objsR,
													objsC,
													new ActionObject(
															ActionObject.ACTION_KEY,
															thisLocation.getRow(),
															thisLocation
																	.getColumn()),
													false, true));
							thisLocation.setLocked(true);
							Toast
									.makeText(
											getApplicationContext(),
											"Key successfully assigned at ("
													+ objsR
													+ ","
													+ objsC
													+ ") for ("
													+ thisLocation.getRow()
													+ ","
													+ thisLocation
															.getColumn()
													+ ").",
											Toast.LENGTH_SHORT).show();
							unlockFromSelecting();
						}
					} else if (thisLocation.getActionObject() == null&&
							thisLocation.isActiveLocation()&&!thisLocation.isLocked()
							&&!actionCompleted) {
						// A free active cell becomes the object target; actionCompleted keeps a
						// drag from reopening the dialog.
						objsR = thisLocation.getRow();
						objsC = thisLocation.getColumn();
						crosshairCaption = "(" + thisLocation.getRow()
								+ "," + thisLocation.getColumn() + ")";
						mainCaption = "Add Object at (" + thisLocation.getRow()
								+ "," + thisLocation.getColumn() + ")";
						objectMsg.setTitle("Select Object for (" + objsR + ","
								+ objsC + ")...");
						objectMsg.show();
						actionCompleted = true;
					}else if(thisLocation.getActionObject()!=null){
						crosshairCaption = "(" + thisLocation.getRow()
						+ "," + thisLocation.getColumn() + ")";
						mainCaption = "Occupied at (" + thisLocation.getRow()
						+ "," + thisLocation.getColumn() + ")";	
					} else if(thisLocation.getRow()!=lastRow||
							thisLocation.getColumn() != lastColumn){
						crosshairCaption = "(" + thisLocation.getRow()
							+ "," + thisLocation.getColumn() + ")";
					mainCaption = "Unavaliable at (" + thisLocation.getRow()
						+ "," + thisLocation.getColumn() + ")";
					}
				} else if (toolSelected == TOOL_VIEW) {
					// The View tool edits nothing and only describes the cell: its object, active,
					// locked with its key's cell, or inactive.
					if (thisField.isOnActiveActionObject(x, y)) {
						crosshairCaption = "(" + thisLocation.getRow()
								+ "," + thisLocation.getColumn() + ")";
						mainCaption = "("
								+ thisLocation.getRow()
								+ ","
								+ thisLocation.getColumn()
								+ ") - "
								+ thisField.getLocationXY(x, y)
										.getActionObject().toString();
					} else if (thisField.isOnActiveLocation(x, y)
							&& !thisField.getLocationXY(x, y).isLocked()) {
						crosshairCaption = "(" + thisLocation.getRow()
								+ "," + thisLocation.getColumn() + ")";
						mainCaption = "(" + thisLocation.getRow() + ","
								+ thisLocation.getColumn() + ") - Active";
					} else if (thisLocation.isLocked()) {
						// findAssociatedLocation gives the cell named in the caption as the one
						// this locked cell is locked for.
						Location temp = thisField.findAssociatedLocation(
								thisLocation.getRow(), thisLocation.getColumn());
						crosshairCaption = "(" + thisLocation.getRow()
								+ "," + thisLocation.getColumn() + ")";
						mainCaption = "("
								+ thisLocation.getRow()
								+ ","
								+ thisLocation.getColumn()
								+ ") - Locked for ("
								+ temp.getRow() + ","
								+ temp.getColumn()
								+ ")";
					} else {
						crosshairCaption = "(" + thisLocation.getRow()
								+ "," + thisLocation.getColumn() + ")";
						mainCaption = "(" + thisLocation.getRow()
								+ "," + thisLocation.getColumn() + ") - Inactive";
					}
				} else {
					crosshairCaption = "(" + thisLocation.getRow() + ","
							+ thisLocation.getColumn() + ")";
					mainCaption = "";
				}
			}
			// Redrawn after every event, off the grid as well, so the crosshair follows the
			// finger.
			invalidate();
			return true;
		}

		/**
		 * Draws the grid first when enabled, then the focused field with a crosshair at the last
		 * touch, labelled "(-,-)" off the grid; until a level exists only the grid can appear.
		 */
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			if (showGrid) {
				g.drawFieldBox(canvas, true);
				g.drawGrids(canvas);
			}
			if (level != null) {
				g.drawField(level.focusedField(), canvas);
				Location thisLocation = level.focusedField().getAnyLocationXY(x, y);
				if (thisLocation == null) {
					g.drawCrosshair(x, y, "(-,-)", canvas);
				} else {
					g.drawCrosshairWithTool(x, y, mainCaption, crosshairCaption,
							toolSelected, canvas,
							getApplicationContext());
				}
			}
		}
	}

}
