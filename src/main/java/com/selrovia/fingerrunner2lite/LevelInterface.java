/*
 * Runs one timed maze-tracing session in which the player keeps a finger on the screen from a
 * start object to a finish object within a time limit. Static setters fix the mode and the level
 * source before the activity starts, and onCreate builds dialogs and chooses between resuming
 * saved progress and starting fresh. buildLevel turns a level package into a Level with a
 * countdown timer, the start dialog enables a run, and FieldView touch events drive startGame,
 * stopGame and finishGame. Outcomes feed a shared loss reason, attempt count and score that the
 * dialogs, tips and saved progress read.
 */
package com.selrovia.fingerrunner2lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Static fields carry setup chosen before launch (mode, level source, display metrics) and the
 * last touch point, so they must be set through setMode and setLoadablePackage before the activity
 * starts.
 */
public class LevelInterface extends Activity {
	// Static Variables
	public static final int NO_CALL = 0;
	/**
	 * Loss reasons stored in call by stopGame; refreshStartMsg turns each into an explanation
	 * line, and NO_CALL adds none.
	 */
	public static final int CALL_TIMER_END = 1;
	public static final int CALL_OUT_OF_BOUNDS = 2;
	public static final int CALL_LIFTED_FINGER = 3;
	public static final int CALL_INCOMPLETE_GAME = 4;
	/**
	 * Selects the level source, the menu items and whether touches are played or only drawn; the
	 * preview modes ignore touch input entirely.
	 */
	public static final int MODE_GAME = 1;
	public static final int MODE_LEVEL_DESIGNER_DEMO = 2;
	public static final int MODE_LOAD_SINGLE_SOURCE = 3;
	public static final int MODE_LOAD_PACKAGE_SOURCE = 4;
	public static final int MODE_PREVIEW_LEVEL = 5;
	public static final int MODE_PREVIEW_PACKAGE = 6;
	/**
	 * Share of checkpoints that must be passed for a finish to count, so 85.0 means 17 of 20;
	 * finishGame also uses 85 minus 35, so 50 percent, after repeated incomplete runs.
	 */
	public static final double CHECKPOINT_TOLERANCE_PERCENTAGE = 85.0;
	/**
	 * Display size with the action bar height already removed in onCreate, used to size the
	 * GraphicsManager in buildLevel.
	 */
	public static DisplayMetrics dm;
	public static int offsetX;
	public static int offsetY;
	/**
	 * Read in onCreate, so setMode must run before the activity is created for its dialogs and
	 * buttons to match.
	 */
	public static int mode;
	public static String loadablePackage;
	public static LevelPackage loadablePackageArray;
	/**
	 * Last touch point, written on every touch event and read by onDraw to place the crosshair.
	 */
	public static int x;
	public static int y;
	// Misc
	private RelativeLayout relative;
	public FieldView field;
	private TextView info;
	private CountDownTimer timer;
	private Vibrator vibrate;
	private GraphicsManager g;
	// Non-Static Variables
	private int incompleteGames = 0;
	/**
	 * Starts at 1 and grows on each loss and restart; calculateBonus turns it into the attempts
	 * bonus.
	 */
	private int attempts = 1;
	/**
	 * Position in the level package for the package modes, advanced by Next Level.
	 */
	private int packageLevelIndex = 0;
	/**
	 * Milliseconds added by time extenders in this run, added back to the level time when
	 * computing the elapsed time on finish.
	 */
	private int totalExtended = 0;
	/**
	 * Milliseconds of the latest extension still shown in green by onTick, cleared once that much
	 * time has passed.
	 */
	private int extended = 0;
	/**
	 * Timer length set at the last extension, so originalTime minus timeLeft is the time used
	 * since then.
	 */
	private int originalTime = 0;
	private int currentLevel = 1;
	private int totalScore = 0;
	private int outOfBoundsLosses = 0;
	private int fingerLiftedLosses = 0;
	private int timeExpiredLosses = 0;
	/**
	 * Milliseconds remaining, updated each tick; after a finish it is also the base score.
	 */
	private long timeLeft;
	/**
	 * Checkpoint count read right after assignCheckpoints, the baseline for the completion
	 * fraction in finishGame.
	 */
	private double checkpointTotal;
	/**
	 * Reason for the last stop, reset to NO_CALL by buildLevel.
	 */
	private int call;
	/**
	 * True only while a run is being timed; touch penalties and action objects apply only then.
	 */
	private boolean started = false;
	/**
	 * Set by the Start button and cleared by startGame, so each run needs the dialog dismissed
	 * before touching the start object begins timing.
	 */
	private boolean startCleared = false;
	/**
	 * Stays false until the first buildLevel, keeping onDraw from reading a level while the
	 * continue dialog is still open.
	 */
	private boolean drawReady = false;
	private LevelDataPackage levelPackage;
	private LevelPackage levelPackageArray;
	private Level level;
	private AlertDialog.Builder startMsg;
	private AlertDialog.Builder finishMsg;
	private AlertDialog.Builder exitMsg;
	private AlertDialog.Builder continueMsg;

	/**
	 * Measures the screen, stacks the info text over the field view, and builds all four dialogs
	 * before deciding what to show first. The dialog buttons hold the follow-up logic, so much of
	 * the game flow begins in the listeners defined here.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The field view gets the display less the action bar above it.
		TypedValue actionBar = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.actionBarSize, actionBar, true);
		dm.heightPixels -= TypedValue.complexToDimensionPixelSize(actionBar.data, dm);
		field = new FieldView(this);
		vibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		relative = new RelativeLayout(this);
		info = new TextView(this);
		info.setTextSize(18);
		info.setTextColor(Color.YELLOW);
		RelativeLayout.LayoutParams infoAlign = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		infoAlign.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relative.addView(field);
		relative.addView(info, infoAlign);
		setContentView(relative);
		// The start dialog is reused for every run; buildLevel and stopGame only change its icon
		// and message before showing it again.
		startMsg = new AlertDialog.Builder(this);
		startMsg.setIcon(R.drawable.start);
		startMsg.setCancelable(false);
		startMsg.setPositiveButton("Start",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// Rebuilding on Start means each retry begins from a fresh Level with
						// locks, checkpoints and the timer reset, and it also gives showTip a
						// chance to run.
						buildLevel();
						if (mode == MODE_GAME)
							saveGame(true);
						startCleared = true;
					}
				});
		startMsg.setNegativeButton("Exit",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						finish();
					}
				});
		finishMsg = new AlertDialog.Builder(this);
		finishMsg.setTitle("Level Completed!");
		finishMsg.setIcon(R.drawable.finish);
		finishMsg.setCancelable(false);
		finishMsg.setNeutralButton("Restart",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// Restarting after a finish still counts as another attempt, so the bonus
						// shrinks, but the loss counters start over.
						attempts++;
						resetLosses();
						buildLevel();
						startMsg.show();
					}
				});
		finishMsg.setNegativeButton("Exit",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						finish();
					}
				});
		exitMsg = new AlertDialog.Builder(this);
		exitMsg.setTitle("Exit");
		exitMsg.setIcon(R.drawable.exit);
		// Only the game mode keeps progress, so only it offers the Save button and the longer
		// message.
		if (mode == MODE_GAME)
			exitMsg.setMessage("Are you sure you want to exit?\n\nChoose \"Save\" if you want to save your progress and exit.");
		else
			exitMsg.setMessage("Are you sure you want to exit?");
		exitMsg.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						finish();
					}
				});
		if (mode == MODE_GAME) {
			exitMsg.setNeutralButton("Save",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							saveGame(false);
							finish();
						}
					});
		}
		exitMsg.setNegativeButton("No", null);
		continueMsg = new AlertDialog.Builder(this);
		continueMsg.setTitle("Continue");
		continueMsg.setIcon(R.drawable.continuegame);
		continueMsg.setCancelable(false);
		continueMsg.setPositiveButton("Continue",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// Resuming counts the interrupted level as one more attempt, since
						// SAVED_ATTEMPTS plus 1 is used.
						currentLevel = CachedDataManager.SAVED_LEVEL;
						attempts = CachedDataManager.SAVED_ATTEMPTS + 1;
						totalScore = CachedDataManager.SAVED_SCORE;
						buildLevel();
						refreshStartMsg();
						startMsg.show();
					}
				});
		continueMsg.setNeutralButton("Start New",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// Start New keeps the initial level 1, attempts 1 and score 0, and leaves
						// the saved values in place until a later save overwrites them.
						buildLevel();
						refreshStartMsg();
						startMsg.show();
					}
				});
		continueMsg.setNegativeButton("Exit",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						finish();
					}
				});
		// Loads saved progress and preferences into CachedDataManager's static fields, which the
		// checks below and saveGame read.
		CachedDataManager.readPrivate(getApplicationContext());
		// A saved level of 0 or 1 gives nothing worth resuming, so the continue prompt appears
		// only for level 2 and above; for example, SAVED_LEVEL 7 shows it.
		if (mode == MODE_GAME
				&& CachedDataManager.SAVED_LEVEL != 1
				&& CachedDataManager.SAVED_LEVEL != 0) {
			continueMsg
					.setMessage("Would you like to continue the game you previously started on?\n\nLast Level: "
							+ CachedDataManager.SAVED_LEVEL
							+ "\nTotal Score: "
							+ formatNumber(""
									+ CachedDataManager.SAVED_SCORE));
			continueMsg.show();
		} else {
			// Without a resume prompt the level is built at once, so the start dialog can name it.
			buildLevel();
			resetLosses();
			if (mode != MODE_PREVIEW_PACKAGE && mode != MODE_PREVIEW_LEVEL)
				startMsg.show();
			else {
				// Previews replace Start with an OK button that has no action, so startCleared is
				// never set and no run can begin.
				startMsg.setIcon(R.drawable.preview);
				startMsg.setPositiveButton("OK", null);
				refreshStartMsg();
				startMsg.show();
			}
		}
	}

	/**
	 * Item ids are reused with different meanings per mode, so onOptionsItemSelected must test the
	 * same mode before the id; for example, id 2 is Restart in game mode and Preferences in the
	 * load modes.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mode == MODE_GAME) {
			menu.add(0, 1, 0, "Save Progress").setIcon(R.drawable.msave);
			menu.add(0, 2, 0, "Restart").setIcon(R.drawable.mreset);
			menu.add(0, 3, 0, "Preferences").setIcon(R.drawable.mpreferences);
			menu.add(0, 4, 0, "Exit").setIcon(R.drawable.mclose);
		} else if (mode == MODE_LOAD_SINGLE_SOURCE
				|| mode == MODE_LOAD_PACKAGE_SOURCE) {
			menu.add(0, 1, 0, "Restart").setIcon(R.drawable.mreset);
			menu.add(0, 2, 0, "Preferences").setIcon(R.drawable.mpreferences);
			menu.add(0, 3, 0, "Exit").setIcon(R.drawable.mclose);
		} else if (mode == MODE_LEVEL_DESIGNER_DEMO) {
			menu.add(0, 1, 0, "Exit").setIcon(R.drawable.mclose);
			menu.add(0, 2, 0, "Reset Level").setIcon(R.drawable.mreset);
		} else if (mode == MODE_PREVIEW_LEVEL || mode == MODE_PREVIEW_PACKAGE) {
			menu.add(0, 1, 0, "Exit").setIcon(R.drawable.mclose);
		}
		return true;
	}

	/**
	 * Dispatches by mode first, then by the ids assigned in onCreateOptionsMenu.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mode == MODE_GAME) {
			if (item.getItemId() == 1) {
				saveGame(false);
			}
			// Restarting from the menu resets the loss counters but keeps the attempt count,
			// unlike the designer demo reset, which sets it to 1.
			if (item.getItemId() == 2) {
				resetLosses();
				buildLevel();
				startMsg.show();
			}
			if (item.getItemId() == 3) {
				Intent preferencesIntent = new Intent(this, Preferences.class);
				startActivity(preferencesIntent);
			}
			if (item.getItemId() == 4) {
				exitMsg.show();
			}
		} else if (mode == MODE_LOAD_SINGLE_SOURCE
				|| mode == MODE_LOAD_PACKAGE_SOURCE) {
			if (item.getItemId() == 1) {
				resetLosses();
				buildLevel();
				startMsg.show();
			}
			if (item.getItemId() == 2) {
				Intent preferencesIntent = new Intent(this, Preferences.class);
				startActivity(preferencesIntent);
			}
			if (item.getItemId() == 3) {
				exitMsg.show();
			}
		} else if (mode == MODE_LEVEL_DESIGNER_DEMO) {
			if (item.getItemId() == 1)
				finish();
			else if (item.getItemId() == 2) {
				attempts = 1;
				resetLosses();
				buildLevel();
				startMsg.show();
			}
		} else if (mode == MODE_PREVIEW_LEVEL || mode == MODE_PREVIEW_PACKAGE) {
			if (item.getItemId() == 1)
				finish();

		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A run left behind must not time out on a closed screen.
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Stores the centering coordinates the graphics manager computes for the current screen in the
	 * shared static offsets.
	 */
	public static void setGraphicOffset(GraphicsManager gm) {
		offsetX = gm.calculateFBCenteringCord()[0];
		offsetY = gm.calculateFBCenteringCord()[1];
	}

	public static void setMode(int m) {
		mode = m;
	}

	/**
	 * Creates but does not start the countdown; startGame or the time extender code starts it, and
	 * the 10 ms tick lets the display show hundredths.
	 */
	private void setTimer(final int t) {
		timeLeft = t;
		// A running timer would otherwise still end the run that replaces it.
		if (timer != null)
			timer.cancel();
		timer = new CountDownTimer(t, 10) {

			// Colours the remaining time red in the last 3 seconds, green while an extension is
			// still fresh, and yellow otherwise. For example, a 5 second extender taken at 8000 ms
			// sets originalTime 13000 and extended 5000, so the text stays green until timeLeft
			// falls to 8000.
			public void onTick(long millisUntilFinished) {
				timeLeft = millisUntilFinished;
				if (timeLeft <= 3000) {
					info.setTextColor(Color.RED);
				} else if (originalTime - timeLeft < extended
						&& extended != 0) {
					info.setTextColor(Color.GREEN);
				} else if (originalTime - timeLeft >= extended) {
					info.setTextColor(Color.YELLOW);
					extended = 0;
				}
				info.setText(level.getLevelName() + "\n"
						+ formatTime(timeLeft) + " sec.");
			}

			// The timer runs out on its own only while a run is active, so this counts a timeout
			// loss and stops the run.
			public void onFinish() {
				info.setText(level.getLevelName() + "\n" + "0.00 sec.");
				timeExpiredLosses++;
				stopGame(CALL_TIMER_END);
			}

		};
	}

	/**
	 * Converts milliseconds to seconds with two decimals by dropping to hundredths and inserting a
	 * point. For example, 12345 gives 1234 and "12.34", 450 gives 45 and "0.45", and 50 gives 5
	 * and "0.05".
	 */
	public static String formatTime(long t) {
		long time = t / 10;
		String ret = time + "";
		return (time < 10) ? "0.0" + ret : (time < 100) ? "0"
				+ ret.substring(0, ret.length() - 2) + "."
				+ ret.substring(ret.length() - 2, ret.length())
				: (ret.substring(0, ret.length() - 2)) + "."
						+ ret.substring(ret.length() - 2, ret.length());
	}

	/**
	 * Rebuilds the whole level from its source, so every call discards checkpoint progress,
	 * unlocked locations and extensions. The order matters: the graphics manager must exist before
	 * the fields take its box sizes, and checkpoints must be assigned before checkpointTotal reads
	 * their count.
	 */
	private void buildLevel() {
		drawReady = true;
		// Game mode reads the built-in level for currentLevel; the other modes parse the source
		// given through setLoadablePackage.
		if (mode == MODE_GAME)
			loadLevel(currentLevel);
		else if (mode == MODE_LOAD_SINGLE_SOURCE
				|| mode == MODE_LEVEL_DESIGNER_DEMO) {
			levelPackage = DataManager.extractLevelPackage(loadablePackage, Field.MODE_LEVEL_INTERFACE);
		} else if (mode == MODE_PREVIEW_LEVEL) {
			levelPackage = DataManager.extractLevelPackage(loadablePackage, -1);
		} else if (mode == MODE_LOAD_PACKAGE_SOURCE
				|| mode == MODE_PREVIEW_PACKAGE) {
			// The package is copied in on each build, so the preview title and package size checks
			// read what was last set before launch.
			levelPackageArray = loadablePackageArray;
			levelPackage = DataManager.extractLevelPackage(levelPackageArray
					.getPackedSource(packageLevelIndex), Field.MODE_LEVEL_INTERFACE);
		}
		g = new GraphicsManager(dm.widthPixels, dm.heightPixels);
		setGraphicOffset(g);
		level = new Level(levelPackage.getLevelName(), levelPackage
				.getLevelTime());
		// Level time is in seconds and the timer in milliseconds, so 30 becomes 30000.
		setTimer(level.getTime() * 1000);
		// Each field gets the box size for this screen before constructBorders, which needs the
		// size to place its borders.
		for (int i = 0; i < levelPackage.getFieldSize(); i++) {
			Field temp = levelPackage.getField(i);
			temp.setBoxWidth(g.getFieldBoxWidth());
			temp.setBoxHeight(g.getFieldBoxHeight());
			temp.constructBorders();
			level.addField(temp);
		}
		// The completion fraction in finishGame compares later counts with this one.
		level.assignCheckpoints();
		totalExtended = 0;
		extended = 0;
		checkpointTotal = level.getCheckpointCount();
		level.setFocusedField(level.getStartingField());
		// Clearing the reason here keeps a rebuilt level from showing the previous loss text.
		call = NO_CALL;
		startMsg.setIcon(R.drawable.start);
		refreshStartMsg();
		started = false;
		info.setTextColor(Color.YELLOW);
		info.setText(level.getLevelName() + "\n" + formatTime(timeLeft)
				+ " sec.");
		this.setTitle("Finger Runner 2 Lite - " + level.getLevelName());
		setContentView(relative);
		// Runs after every rebuild, so loss counters built up across retries can trigger a tip.
		showTip();
	}

	/**
	 * Previews show only a fixed notice; other modes show the loss reason, the time limit and the
	 * attempt number.
	 */
	private void refreshStartMsg() {
		if (mode == MODE_PREVIEW_LEVEL) {
			startMsg.setTitle("Preview " + level.getLevelName());
			startMsg
					.setMessage("You may only preview the first portion of this level/package. Press BACK to exit this preview.");
		} else if (mode == MODE_PREVIEW_PACKAGE) {
			startMsg.setTitle("Preview " + levelPackageArray.getName());
			startMsg
					.setMessage("You may only preview the first portion of this level/package. Press BACK to exit this preview.");
		} else {
			startMsg.setTitle(level.getLevelName());
			String extra = "";
			switch (call) {
			case CALL_TIMER_END:
				extra = "Timer expired, you must complete each level within the time limit.\n\n";
				break;
			case CALL_OUT_OF_BOUNDS:
				extra = "Out of bounds, you must keep your finger within the white boundaries.\n\n";
				break;
			case CALL_LIFTED_FINGER:
				extra = "Finger lifted, you must keep your finger on the screen.\n\n";
				break;
			case CALL_INCOMPLETE_GAME:
				extra = "Incomplete game, you must play through the entire level.\n\n";
				break;
			default:
				extra = "";
				break;
			}
			// Uses the singular word only for a one-second limit.
			String seconds = "seconds";
			if (level.getTime() == 1)
				seconds = "second";
			startMsg
					.setMessage(extra
							+ "Time Limit: "
							+ formatTime(level.getTime() * 1000)
							+ " "
							+ seconds
							+ "\nAttempt: "
							+ attempts
							+ "\n\nTouch the blue Start Location to begin, navigate your finger through the maze to the green Finish Location.");
		}
	}

	/**
	 * Called when the start object is touched after the Start button; clearing startCleared means
	 * the next run needs the dialog again.
	 */
	private void startGame() {
		started = true;
		startCleared = false;
		if (CachedDataManager.PREF_INGAME_VIBRATION == CachedDataManager.TRUE)
			vibrate.vibrate(30);
		timer.start();
	}

	/**
	 * Stops timing, then accepts the finish only if enough checkpoints were passed; otherwise it
	 * records an incomplete run and goes back to the start dialog.
	 */
	private void finishGame() {
		if (CachedDataManager.PREF_INGAME_VIBRATION == CachedDataManager.TRUE)
			vibrate.vibrate(30);
		started = false;
		timer.cancel();
		// Accepts when there were no checkpoints, when at least 85 percent were passed, after 4
		// incomplete runs, or after 2 incomplete runs with at least 50 percent passed. For
		// example, with 20 checkpoints and 11 left, 9 of 20 is 45 percent, which fails unless
		// incompleteGames is 4 or more.
		if (checkpointTotal == 0
				|| ((checkpointTotal - level.getCheckpointCount())
						/ checkpointTotal >= (CHECKPOINT_TOLERANCE_PERCENTAGE / 100))
				|| (incompleteGames >= 4 || (incompleteGames >= 2 && ((checkpointTotal - level
						.getCheckpointCount())
						/ checkpointTotal >= ((CHECKPOINT_TOLERANCE_PERCENTAGE - 35) / 100))))) {
			// The positive button depends on whether there is a next level: another package entry,
			// or any built-in level below 30.
			if ((mode == MODE_LOAD_PACKAGE_SOURCE && packageLevelIndex < levelPackageArray
					.getSize() - 1)
					|| (mode == MODE_GAME && currentLevel != 30)) {
				finishMsg
						.setPositiveButton("Next Level",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// The level score is added only when the player moves on,
										// because restarting from the finish dialog keeps
										// totalScore unchanged.
										totalScore = totalScore
												+ calculateScore();
										attempts = 1;
										if (mode == MODE_GAME) {
											currentLevel++;
											saveGame(true);
										} else
											packageLevelIndex++;
										resetLosses();
										buildLevel();
										startMsg.show();
									}
								});
			} else if (mode == MODE_GAME
					&& currentLevel == 30) {
				finishMsg
						.setPositiveButton("Finish",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										totalScore = totalScore
												+ calculateScore();
										// Completing level 30 sets the saved progress back to
										// level 1 with no score before handing the total to the
										// game finish screen.
										CachedDataManager
												.readPrivate(getApplicationContext());
										CachedDataManager.SAVED_LEVEL = 1;
										CachedDataManager.SAVED_ATTEMPTS = 1;
										CachedDataManager.SAVED_SCORE = 0;
										CachedDataManager
												.savePrivate(getApplicationContext());
										GameFinish.rewardDownloadCredits = true;
										GameFinish.score = totalScore;
										Intent finishIntent = new Intent(
												LevelInterface.this,
												GameFinish.class);
										startActivity(finishIntent);
										finish();
									}
								});
			} else if (mode != MODE_LEVEL_DESIGNER_DEMO)
				finishMsg.setPositiveButton("Finish",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
			else
				finishMsg.setPositiveButton("Play Again",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								attempts = 1;
								resetLosses();
								buildLevel();
								startMsg.show();
							}
						});
			// Elapsed time is the level time plus extensions minus the time left. For example, a
			// 30 s level with a 5 s extension and 12000 ms left took 23000 ms and shows "23.00
			// seconds", and exactly 1000 ms switches to the singular.
			if ((((level.getTime() * 1000) + totalExtended) - timeLeft) != 1000)
				finishMsg
						.setMessage("You completed "
								+ level.getLevelName()
								+ " in "
								+ formatTime(((level.getTime() * 1000) + totalExtended)
										- timeLeft)
								+ " seconds.\n\nAttempts: "
								+ attempts
								+ "\n\nScore: "
								+ formatNumber("" + timeLeft)
								+ "\nAttempts Bonus: "
								+ formatNumber("" + calculateBonus())
								+ "\nTotal: "
								+ formatNumber("" + calculateScore())
								+ "\n\nOverall Score: "
								+ formatNumber(""
										+ (totalScore + calculateScore())));
			else
				finishMsg
						.setMessage("You completed "
								+ level.getLevelName()
								+ " in "
								+ formatTime(((level.getTime() * 1000) + totalExtended)
										- timeLeft)
								+ " second.\n\nAttempts: "
								+ attempts
								+ "\n\nScore: "
								+ formatNumber("" + timeLeft)
								+ "\nAttempts Bonus: "
								+ formatNumber("" + calculateBonus())
								+ "\nTotal: "
								+ formatNumber("" + calculateScore())
								+ "\n\nOverall Score: "
								+ formatNumber(""
										+ (totalScore + calculateScore())));
			finishMsg.show();
		} else { // Incomplete Game Detected
			// finishGame has already cancelled the timer and cleared started, which is why
			// stopGame skips that step for this reason.
			incompleteGames++;
			stopGame(CALL_INCOMPLETE_GAME);
		}
	}

	/**
	 * Records why the run ended, counts an attempt and shows the start dialog with the matching
	 * reason.
	 */
	private void stopGame(int c) {
		call = c;
		// An incomplete finish arrives with the timer already cancelled, so the vibration and
		// cancel are done only for live losses.
		if (c != CALL_INCOMPLETE_GAME) {
			if (CachedDataManager.PREF_INGAME_VIBRATION == CachedDataManager.TRUE)
				vibrate.vibrate(30);
			started = false;
			timer.cancel();
		}
		attempts++;
		startMsg.setIcon(R.drawable.restart);
		refreshStartMsg();
		startMsg.show();
	}

	public static void setLoadablePackage(String pack) {
		loadablePackage = pack;
	}

	public static void setLoadablePackage(LevelPackage pack) {
		loadablePackageArray = pack;
	}

	/**
	 * Clears the per-reason loss counters that showTip checks; the attempt count is left alone.
	 */
	private void resetLosses() {
		outOfBoundsLosses = 0;
		fingerLiftedLosses = 0;
		timeExpiredLosses = 0;
	}

	/**
	 * Picks one of two tip texts with even odds.
	 */
	private boolean random() {
		return ((int) (Math.random() * 2) == 0);
	}

	/**
	 * Shows at most one tip per rebuild, checking out-of-bounds losses first, then lifted fingers,
	 * then timeouts. A shown tip resets only its own counter, so for example 3 out-of-bounds
	 * losses and 2 lifted fingers give the out-of-bounds tip now and the other at the next
	 * rebuild.
	 */
	private void showTip() {
		if (CachedDataManager.PREF_INGAME_SHOW_TIPS == CachedDataManager.TRUE) {
			Toast tip = null;
			if (outOfBoundsLosses == 3) {
				if (random())
					tip = Toast
							.makeText(
									getApplicationContext(),
									"TIP: Try slowing down at right-angle turns and avoid accidentally cutting corners.",
									Toast.LENGTH_LONG);
				else
					tip = Toast
							.makeText(
									getApplicationContext(),
									"TIP: Your finger is sometimes lower than you think, try wiggling your finger at objects (Teleport, Key, ect.).",
									Toast.LENGTH_LONG);
				outOfBoundsLosses = 0;
			} else if (fingerLiftedLosses == 2) {
				if (random())
					tip = Toast
							.makeText(
									getApplicationContext(),
									"TIP: Try holding your phone with both hands and use your thumb to maneuver through the maze.",
									Toast.LENGTH_LONG);
				else
					tip = Toast
							.makeText(
									getApplicationContext(),
									"TIP: Try not to press too hard on the screen, your finger should be able to slide easily without pressure.",
									Toast.LENGTH_LONG);
				fingerLiftedLosses = 0;
			} else if (timeExpiredLosses == 2) {
				if (random())
					tip = Toast
							.makeText(
									getApplicationContext(),
									"TIP: Try not to press too hard on the screen, this may cause your finger to move slower.",
									Toast.LENGTH_LONG);
				else
					tip = Toast
							.makeText(
									getApplicationContext(),
									"TIP: Try moving faster during straight parts and slow down at turns.",
									Toast.LENGTH_LONG);
				timeExpiredLosses = 0;
			}
			if (tip != null) {
				tip.setGravity(Gravity.TOP, 0, 50);
				tip.show();
			}
		}
	}

	/**
	 * Milliseconds left plus the attempts bonus; for example, 12345 ms left on attempt 2 gives
	 * 12345 plus 9000, so 21345.
	 */
	private int calculateScore() {
		int score = (int) timeLeft;
		score += calculateBonus();
		return score;
	}

	/**
	 * Adds thousands separators by recursing on all but the last three digits; for example,
	 * "1234567" gives "1,234" plus ",567", so "1,234,567".
	 */
	private String formatNumber(String str) {
		return str.length() >= 4 ? formatNumber(str.substring(0, str.length() - 3))
				+ "," + str.substring(str.length() - 3, str.length())
				: str;
	}

	/**
	 * Gives 1000 points for each attempt below 11, so attempt 1 earns 10000, attempt 3 earns 8000
	 * and attempt 11 or later earns 0.
	 */
	private int calculateBonus() {
		return attempts < 11 ? (11 - attempts) * 1000 : 0;
	}

	/**
	 * With false it always saves and confirms with a toast; with true it saves silently and only
	 * when the auto-save preference is on.
	 */
	private void saveGame(boolean checkPreferences) {
		if (!checkPreferences) {
			CachedDataManager.SAVED_LEVEL = currentLevel;
			CachedDataManager.SAVED_SCORE = totalScore;
			CachedDataManager.SAVED_ATTEMPTS = attempts;
			CachedDataManager.savePrivate(getApplicationContext());
			Toast saved = Toast.makeText(getApplicationContext(),
					"Your progress has been successfully saved.",
					Toast.LENGTH_SHORT);
			saved.setGravity(Gravity.TOP, 0, 50);
			saved.show();
		} else {
			if (CachedDataManager.PREF_INGAME_AUTO_SAVE == CachedDataManager.TRUE) {
				CachedDataManager.SAVED_LEVEL = currentLevel;
				CachedDataManager.SAVED_SCORE = totalScore;
				CachedDataManager.SAVED_ATTEMPTS = attempts;
				CachedDataManager.savePrivate(getApplicationContext());
			}
		}
	}

	/**
	 * Maps levels 1 to 30 to their string resources; any other number leaves levelPackage
	 * unchanged.
	 */
	private void loadLevel(int levelNumber) {
		switch (levelNumber) {
		case 1:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_1), Field.MODE_LEVEL_INTERFACE);
			break;
		case 2:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_2), Field.MODE_LEVEL_INTERFACE);
			break;
		case 3:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_3), Field.MODE_LEVEL_INTERFACE);
			break;
		case 4:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_4), Field.MODE_LEVEL_INTERFACE);
			break;
		case 5:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_5), Field.MODE_LEVEL_INTERFACE);
			break;
		case 6:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_6), Field.MODE_LEVEL_INTERFACE);
			break;
		case 7:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_7), Field.MODE_LEVEL_INTERFACE);
			break;
		case 8:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_8), Field.MODE_LEVEL_INTERFACE);
			break;
		case 9:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_9), Field.MODE_LEVEL_INTERFACE);
			break;
		case 10:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_10), Field.MODE_LEVEL_INTERFACE);
			break;
		case 11:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_11), Field.MODE_LEVEL_INTERFACE);
			break;
		case 12:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_12), Field.MODE_LEVEL_INTERFACE);
			break;
		case 13:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_13), Field.MODE_LEVEL_INTERFACE);
			break;
		case 14:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_14), Field.MODE_LEVEL_INTERFACE);
			break;
		case 15:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_15), Field.MODE_LEVEL_INTERFACE);
			break;
		case 16:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_16), Field.MODE_LEVEL_INTERFACE);
			break;
		case 17:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_17), Field.MODE_LEVEL_INTERFACE);
			break;
		case 18:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_18), Field.MODE_LEVEL_INTERFACE);
			break;
		case 19:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_19), Field.MODE_LEVEL_INTERFACE);
			break;
		case 20:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_20), Field.MODE_LEVEL_INTERFACE);
			break;
		case 21:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_21), Field.MODE_LEVEL_INTERFACE);
			break;
		case 22:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_22), Field.MODE_LEVEL_INTERFACE);
			break;
		case 23:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_23), Field.MODE_LEVEL_INTERFACE);
			break;
		case 24:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_24), Field.MODE_LEVEL_INTERFACE);
			break;
		case 25:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_25), Field.MODE_LEVEL_INTERFACE);
			break;
		case 26:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_26), Field.MODE_LEVEL_INTERFACE);
			break;
		case 27:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_27), Field.MODE_LEVEL_INTERFACE);
			break;
		case 28:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_28), Field.MODE_LEVEL_INTERFACE);
			break;
		case 29:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_29), Field.MODE_LEVEL_INTERFACE);
			break;
		case 30:
			levelPackage = DataManager.extractLevelPackage(
					(String) getText(R.string.Level_30), Field.MODE_LEVEL_INTERFACE);
			break;
		}
	}

	/**
	 * Draws the focused field and handles every touch, translating finger position into checks,
	 * losses and action object effects.
	 */
	private class FieldView extends View {

		public FieldView(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The point is stored before the mode check so that onDraw places the crosshair at the
			// latest touch.
			x = (int) event.getX();
			y = (int) event.getY();
			if (mode != MODE_PREVIEW_LEVEL && mode != MODE_PREVIEW_PACKAGE) {
				Field thisField = level.focusedField();
				ActionObject thisActionObject = null;
				// A touch outside any location gives no action object, and thisAction stays -1.
				Location tempLoc = thisField.getLocationXY(x, y);
				if (tempLoc != null)
					thisActionObject = thisField.getLocationXY(x, y)
							.getActionObject();
				int thisAction = -1;
				if (thisActionObject != null) {
					thisAction = thisActionObject.getAction();
				}
				boolean isOnActiveActionObject = thisField
						.isOnActiveActionObject(x, y);
				// Lifting the finger during a run is a loss even if the point would otherwise be
				// valid.
				if (event.getAction() == MotionEvent.ACTION_UP && started) {
					fingerLiftedLosses++;
					stopGame(CALL_LIFTED_FINGER);
				}
				// An unlocked checkpoint is always in bounds and is marked checked only during a
				// run; a locked location or any point outside the active locations ends the run.
				if (thisField.getCheckpointAt(x, y) != null
						&& !thisField.getLocationXY(x, y).isLocked()) {
					if (started) {
						thisField.getLocationXY(x, y).check();
					}
				} else if (!thisField.isOnActiveLocation(x, y)
						|| thisField.getLocationXY(x, y).isLocked()) {
					if (started) {
						outOfBoundsLosses++;
						stopGame(CALL_OUT_OF_BOUNDS);
					}
				}
				// Starting needs the start object, no run in progress and the Start button already
				// pressed.
				if (isOnActiveActionObject && thisAction == ActionObject.ACTION_START
						&& !started && startCleared) {
					startGame();
				} else if (isOnActiveActionObject
						&& thisAction == ActionObject.ACTION_FINISH && started) {
					finishGame();
				} else if (isOnActiveActionObject
						&& thisAction == ActionObject.ACTION_KEY && started) {
					// A Key unlocks the location at the object's two parameters.
					ActionObject temp = thisField.getLocationXY(x, y)
							.getActionObject();
					thisField.getLocation(temp.getActionParameter1(),
							temp.getActionParameter2()).setLocked(false);
				} else if (isOnActiveActionObject
						&& thisAction == ActionObject.ACTION_TELEPORT
						&& started) {
					// A Teleport moves focus to the field numbered by the first parameter.
					ActionObject temp = thisField.getLocationXY(x, y)
							.getActionObject();
					level.setFocusedField(temp.getActionParameter1());
				} else if (isOnActiveActionObject
						&& thisAction == ActionObject.ACTION_TIME_EXTENDER && started
						&& thisActionObject.getActionParameter2() == -1) {
					// Parameter 2 is -1 on an unused extender; setting it to 1 makes each extender
					// work once per build.
					thisActionObject.setActionParameter2(1);
					timer.cancel();
					// The new timer length is the time left plus parameter 1 in seconds; for
					// example, 8000 ms left and a value of 5 give 13000.
					originalTime = (int) (timeLeft + thisActionObject
							.getActionParameter1() * 1000);
					setTimer((int) (timeLeft + thisActionObject
							.getActionParameter1() * 1000));
					timer.start();
					// Both totals grow by the same milliseconds: totalExtended for the finish time
					// and extended for the green display.
					totalExtended += (thisActionObject.getActionParameter1() * 1000);
					extended += (thisActionObject.getActionParameter1() * 1000);
					Toast time;
					if (thisActionObject.getActionParameter1() != 1)
						time = Toast.makeText(getApplicationContext(),
								"Time extended by "
										+ thisActionObject
												.getActionParameter1()
										+ " seconds.", Toast.LENGTH_SHORT);
					else
						time = Toast.makeText(getApplicationContext(),
								"Time extended by "
										+ thisActionObject
												.getActionParameter1()
										+ " second.", Toast.LENGTH_SHORT);
					time.setGravity(Gravity.TOP, 0, 50);
					time.show();
					info.setTextColor(Color.GREEN);
				}
				// Redraws after each touch so the crosshair and any focus or lock changes appear
				// at once.
				invalidate();
			}
			return true;
		}

		/**
		 * Draws nothing until a level exists, and previews omit the crosshair since they ignore
		 * touches.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (drawReady) {
				g.drawField(level.focusedField(), canvas);
				if (mode != MODE_PREVIEW_LEVEL && mode != MODE_PREVIEW_PACKAGE)
					g.drawCrosshair(x, y, canvas);
			}
		}

	}

}
