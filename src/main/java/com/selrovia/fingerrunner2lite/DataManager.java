/*
 * Keeps five static lists of saved and downloaded entries and stores them in one text file under
 * external storage, with every line's characters shifted by encode. It also turns levels and
 * packages into delimited text and back. prepareArrays or checkSDAccessibility must run before the
 * list helpers are useful, since those helpers treat a null list as empty and return -1 or 0, or
 * do nothing. removeItem and renameItem change only the lists, and nothing reaches the file until
 * executeSave runs. compileToSource pairs with extractLevelPackage, and compileToPackage pairs
 * with extractPackage, so a change to a format must be made on both sides.
 */
package com.selrovia.fingerrunner2lite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class DataManager {
	/**
	 * Codes that alreadyContains, getNextAvailableId, removeItem and renameItem take to pick one
	 * of the five lists; any other value makes those methods treat the request as matching
	 * nothing.
	 */
	public static final int REFERENCE_SAVED_PROJECTS = 1;
	public static final int REFERENCE_SAVED_LEVELS = 2;
	public static final int REFERENCE_SAVED_PACKAGES = 3;
	public static final int REFERENCE_DOWNLOADED_LEVELS = 4;
	public static final int REFERENCE_DOWNLOADED_PACKAGES = 5;
	/**
	 * Never assigned here; it must hold a builder before createInaccessibleMessage or
	 * manualInaccessibleMessageText is called, or those calls throw a NullPointerException.
	 */
	public static AlertDialog.Builder inaccessibleMsg;
	/**
	 * Root path of external storage, read once when the class loads; the data file sits directly
	 * under it.
	 */
	public static final String DIRECTORY = Environment
			.getExternalStorageDirectory().getPath();
	/**
	 * Set only by checkSDAccessibility, which makes it true when either loading or saving the data
	 * file worked.
	 */
	public static boolean SD_ACCESSIBLE = false;
	/**
	 * Decoded first line of the data file, filled in by loadData.
	 */
	public static String signature;
	/**
	 * Written into the signature line of every saved file.
	 */
	public static String version = "2.4";
	/**
	 * One string per entry, read by extractFileItem as source, '~', id and optionally a second '~'
	 * and a designer; null until prepareArrays, loadData or ensureArraysAvailable runs.
	 */
	public static ArrayList<String> savedProjects;
	public static ArrayList<String> savedLevels;
	public static ArrayList<String> savedPackages;
	public static ArrayList<String> downloadedLevels;
	public static ArrayList<String> downloadedPackages;

	/**
	 * Rewrites the whole data file from the five lists. It writes an encoded signature line, then
	 * for each list an encoded header, one encoded line per entry and an encoded "End Entry" line.
	 * The section order here must match the order loadData reads them in.
	 */
	public static boolean executeSave() {
		try {
			File path = new File(DIRECTORY);
			// A failed mkdir is not reported here; opening the FileWriter then throws and the
			// method returns false.
			if (!path.isDirectory()) {
				path.mkdir();
			}
			// Checked before the file is opened, so a missing list leaves any existing file as it
			// was instead of truncating it.
			if (savedProjects == null || savedLevels == null
					|| savedPackages == null || downloadedLevels == null
					|| downloadedPackages == null) {
				return false;
			}
			// FileWriter truncates an existing file, so from here a failure can leave a partly
			// written file, which loadData then answers with false.
			FileWriter fw = new FileWriter(DIRECTORY + "/fr2litedata.aero");
			PrintWriter pw = new PrintWriter(fw);
			int i;
			// Save the signature
			pw.println(DataManager.encode("Finger Runner 2 Lite v" + version));

			// Save the project data
			pw.println(DataManager.encode("Saved Projects"));
			for (i = 0; i < savedProjects.size(); i++) {
				pw.println(DataManager.encode(savedProjects.get(i)));
			}
			pw.println(DataManager.encode("End Entry"));

			// Save the level data
			pw.println(DataManager.encode("Saved Levels"));
			for (i = 0; i < savedLevels.size(); i++) {
				pw.println(DataManager.encode(savedLevels.get(i)));
			}
			pw.println(DataManager.encode("End Entry"));

			// Save the package data
			pw.println(DataManager.encode("Saved Packages"));
			for (i = 0; i < savedPackages.size(); i++) {
				pw.println(DataManager.encode(savedPackages.get(i)));
			}
			pw.println(DataManager.encode("End Entry"));

			// Save the downloaded level data
			pw.println(DataManager.encode("Downloaded Levels"));
			for (i = 0; i < downloadedLevels.size(); i++) {
				pw.println(DataManager.encode(downloadedLevels.get(i)));
			}
			pw.println(DataManager.encode("End Entry"));

			// Save the downloaded package data
			pw.println(DataManager.encode("Downloaded Packages"));
			for (i = 0; i < downloadedPackages.size(); i++) {
				pw.println(DataManager.encode(downloadedPackages.get(i)));
			}
			pw.println(DataManager.encode("End Entry"));

			fw.close();
			pw.close();
			// PrintWriter keeps write errors to itself, so a file left unwritten is reported here.
			if (pw.checkError())
				return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Replaces all five lists with what the file holds. If the file is missing it returns false
	 * and leaves the existing lists as they were; if it ends early it returns false with what was
	 * read before the end. The signature is stored but never checked.
	 */
	public static boolean loadData() {
		try {
			Scanner in = new Scanner(new File(DIRECTORY + "/fr2litedata.aero"));
			signature = DataManager.decode(in.nextLine());
			// An empty file also fails before this point, at the first nextLine, so no list is
			// replaced in that case.
			savedProjects = new ArrayList<String>();
			savedLevels = new ArrayList<String>();
			savedPackages = new ArrayList<String>();
			downloadedLevels = new ArrayList<String>();
			downloadedPackages = new ArrayList<String>();
			in.nextLine(); // Read in the "Saved Projects" header
			String thisLine = in.nextLine();
			// Pass i fills the lists in executeSave's order: 0 projects, 1 levels, 2 packages, 3
			// downloaded levels, 4 downloaded packages. Header texts are skipped without being
			// checked, so only the order of sections matters.
			for (int i = 0; i < 5; i++) { // Five types of data exist
				// Each line is compared in its encoded form, so the marker is encoded once here
				// instead of each line being decoded first.
				while (!thisLine.equalsIgnoreCase(DataManager
						.encode("End Entry"))) {
					switch (i) {
					case 0:
						savedProjects.add(DataManager.decode(thisLine));
						break;
					case 1:
						savedLevels.add(DataManager.decode(thisLine));
						break;
					case 2:
						savedPackages.add(DataManager.decode(thisLine));
						break;
					case 3:
						downloadedLevels.add(DataManager.decode(thisLine));
						break;
					case 4:
						downloadedPackages.add(DataManager.decode(thisLine));
						break;
					}
					thisLine = in.nextLine();
				}
				// After the fifth section nothing more is read, so anything after its "End Entry"
				// is ignored. Otherwise the next header and that section's first line are
				// consumed; an empty section's first line is its own "End Entry", which ends the
				// while loop at once.
				if (i != 4) {
					in.nextLine(); // Ignore the header
					thisLine = in.nextLine();
				}
			}
			in.close();

		} catch (FileNotFoundException | NoSuchElementException e) {
			// A file cut short, as by an interrupted save, fails like a missing one.
			return false;
		}
		return true;
	}

	/**
	 * If any list is null, all five are replaced with empty lists, dropping the entries of those
	 * that were not null; when all five exist nothing changes.
	 */
	public static void ensureArraysAvailable() {
		if (savedProjects == null || savedLevels == null
				|| savedPackages == null || downloadedLevels == null
				|| downloadedPackages == null) {
			savedProjects = new ArrayList<String>();
			savedLevels = new ArrayList<String>();
			savedPackages = new ArrayList<String>();
			downloadedLevels = new ArrayList<String>();
			downloadedPackages = new ArrayList<String>();
		}
	}

	/**
	 * isFile is false both for a missing path and for a directory of that name.
	 */
	public static boolean verifyFileExists() {
		File in = new File(DIRECTORY + "/fr2litedata.aero");
		if (in.isFile()) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Loads the file, falling back to empty lists on failure, then saves straight back, so a
	 * successful load is followed by rewriting the file with what was just read. Either step
	 * succeeding counts as accessible; only both failing sets SD_ACCESSIBLE to false.
	 */
	public static boolean checkSDAccessibility() {
		boolean loadData = loadData();
		if (loadData == false) {
			ensureArraysAvailable();
		}
		boolean saveData = executeSave();

		if (loadData == false && saveData == false) {
			SD_ACCESSIBLE = false;
		} else if (loadData == false && saveData == true) {
			SD_ACCESSIBLE = true;
		} else if (loadData == true && saveData == false) {
			SD_ACCESSIBLE = true;
		} else if (loadData == true && saveData == true) {
			SD_ACCESSIBLE = true;
		}
		return SD_ACCESSIBLE;
	}

	/**
	 * Counts case-insensitive "^FIELD^" markers; compileToSource's header ends in '^' and each
	 * field block ends in "*^", so every field it writes is preceded by one. For example,
	 * "LVLNAME^A^TIME^5^FIELD^...*^FIELD^...*^" gives 2.
	 */
	public static int numberOfFields(String source) {
		int counter = 0;
		for (int i = 0; i < source.length() - 7; i++) {
			if (source.substring(i, i + 7).equalsIgnoreCase("^FIELD^")) {
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Counts case-insensitive "LVLNAME" occurrences; each level source from compileToSource starts
	 * with one, so for a package from compileToPackage this is its number of levels.
	 */
	public static int numberOfLevels(String source) {
		int counter = 0;

		for (int i = 0; i < source.length() - 7; i++) {
			if (source.substring(i, i + 7).equalsIgnoreCase("LVLNAME")) {
				counter++;
			}
		}

		return counter;
	}

	/**
	 * Returns the integer between the first case-insensitive "TIME^" and the next '^';
	 * "LVLNAME^Ab^TIME^60^FIELD^..." gives 60. Integer.parseInt throws NumberFormatException if
	 * that text is not a number.
	 */
	public static int findTime(String source) {
		int timeLocation = 0, timeLocation2 = 0;
		for (int i = 0; i < source.length() - 5; i++) {
			String check = source.substring(i, i + 5);
			if (check.equalsIgnoreCase("TIME^")) {
				timeLocation = i;
				break;
			}
		}

		for (int i = timeLocation + 5; i < source.length(); i++) {
			if (source.charAt(i) == '^') {
				timeLocation2 = i;
				break;
			}
		}

		return Integer.parseInt(source.substring(timeLocation + 5, timeLocation2));
	}

	/**
	 * Returns the text between the first case-insensitive "LVLNAME^" and the next '^';
	 * "LVLNAME^Ab^TIME^60^" gives "Ab". In a package this is the first level's name only.
	 */
	public static String findName(String source) {
		int nameLocation = 0, nameLocation2 = 0;
		for (int i = 0; i < source.length() - 8; i++) {
			if (source.substring(i, i + 8).equalsIgnoreCase("LVLNAME^")) {
				nameLocation = i;
				break;
			}
		}
		for (int i = nameLocation + 8; i < source.length(); i++) {
			if (source.charAt(i) == '^') {
				nameLocation2 = i;
				break;
			}
		}
		return source.substring(nameLocation + 8, nameLocation2);
	}

	/**
	 * Sets the shared builder's icon, title, message and two buttons but shows nothing. OK just
	 * dismisses. Retry reruns checkSDAccessibility, which reloads and rewrites the data file, and
	 * reports the new state in a toast through appContext.
	 */
	public static void createInaccessibleMessage(final Context appContext) {
		inaccessibleMsg.setIcon(R.drawable.inaccessible_sdcard);
		inaccessibleMsg.setTitle("Inaccessible SD Card");
		inaccessibleMsg
				.setMessage("The task you have requested cannot be completed because the SD Card is inaccessible. Please check to make sure the SD Card is properly mounted and installed before continuing this operation.");
		inaccessibleMsg.setPositiveButton("OK", null);
		inaccessibleMsg.setNegativeButton("Retry",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DataManager.checkSDAccessibility();
						if (SD_ACCESSIBLE == false) {
							Toast.makeText(appContext,
									"SD Card is still inaccessible.",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(appContext,
									"SD Card is now accessible.",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Replaces only the message on the shared builder; dialogs created from it afterwards show
	 * this text until createInaccessibleMessage sets the default again.
	 */
	public static void manualInaccessibleMessageText(String text) {
		inaccessibleMsg.setMessage(text);
	}

	/**
	 * Splits an entry at its first two '~' characters: the text before the first is the source,
	 * the text between them is the id, and the text after the second is the designer. "SRC~5~des"
	 * gives source "SRC", id 5 and designer "des", while "SRC~5" gives designer "". parseInt
	 * throws NumberFormatException when the id text is not a number.
	 */
	public static FileItem extractFileItem(String source) {
		String dataSource = "";
		int delimiter1 = 0;
		int delimiter2 = source.length(), delimiterCount = 0;
		for (int i = 0; i < source.length(); i++) {
			if (source.charAt(i) == '~') {
				if (delimiterCount == 0) {
					delimiter1 = i;
					delimiterCount++;
				} else if (delimiterCount == 1) {
					delimiterCount++;
					delimiter2 = i;
					break;
				}
			} else if (delimiterCount == 0) {
				dataSource += source.charAt(i);
			}
		}
		String id = source.substring(delimiter1 + 1, delimiter2);
		String designer;
		FileItem item;
		if (delimiterCount == 2) { // Almost always the case, designer exists
			designer = source.substring(delimiter2 + 1, source.length());
			item = new FileItem(dataSource, designer, Integer.parseInt(id));
		} else {
			item = new FileItem(dataSource, "", Integer.parseInt(id));
		}
		return item;
	}

	/**
	 * Reads the format compileToPackage writes. "PACKAGENAME`" is 12 characters, so the name runs
	 * from index 12 to the next '`'. "`PACKAGE`" is 9 characters from that '`', so the level
	 * sources start at nameEnd + 9, and the final '`' is dropped. For
	 * "PACKAGENAME`Pk`PACKAGE`A|B|`", nameEnd is 14 and the sources start at 23.
	 */
	public static LevelPackage extractPackage(String pack, int mode) {
		int nameEnd = 0;
		for (int i = 12; i < pack.length(); i++) {
			if (pack.charAt(i) == '`') {
				nameEnd = i;
				break;
			}
		}
		LevelPackage levelPack = new LevelPackage(pack.substring(12, nameEnd));
		String packExtraction, levelBatch;
		packExtraction = pack.substring(nameEnd + 9, pack.length() - 1);
		// Each level source ends with '|', so these positions mark where each level stops; text
		// after the last '|' is not parsed.
		ArrayList<Integer> delimiter = new ArrayList<Integer>();
		for (int i = 0; i < packExtraction.length(); i++) {
			if (packExtraction.charAt(i) == '|') {
				delimiter.add(i);
			}
		}
		// Starts at -1 so that the first batch begins at index 0.
		int delimiterStart = -1;
		for (int i = 0; i < delimiter.size(); i++) {
			levelBatch = packExtraction.substring(delimiterStart + 1, delimiter.get(i));
			levelPack.add(extractLevelPackage(levelBatch, mode));
			delimiterStart = delimiter.get(i);
		}
		return levelPack;
	}

	/**
	 * Same parsing as extractPackage, but it also passes each level's raw text to addPackedSource
	 * in the same order as the parsed levels, so the package keeps both.
	 */
	public static LevelPackage extractPackageWithSource(String pack, int mode) {
		int nameEnd = 0;
		for (int i = 12; i < pack.length(); i++) {
			if (pack.charAt(i) == '`') {
				nameEnd = i;
				break;
			}
		}
		LevelPackage levelPack = new LevelPackage(pack.substring(12, nameEnd));
		String packExtraction, levelBatch;
		packExtraction = pack.substring(nameEnd + 9, pack.length() - 1);
		ArrayList<Integer> delimiter = new ArrayList<Integer>();
		for (int i = 0; i < packExtraction.length(); i++) {
			if (packExtraction.charAt(i) == '|') {
				delimiter.add(i);
			}
		}
		int delimiterStart = -1;
		for (int i = 0; i < delimiter.size(); i++) {
			levelBatch = packExtraction.substring(delimiterStart + 1, delimiter.get(i));
			levelPack.add(extractLevelPackage(levelBatch, mode));
			levelPack.addPackedSource(packExtraction.substring(
					delimiterStart + 1, delimiter.get(i)));
			delimiterStart = delimiter.get(i);
		}
		return levelPack;
	}

	/**
	 * Builds "PACKAGENAME`name`PACKAGE`", then each item's source followed by '|', then a closing
	 * '`'; items "A" and "B" under "Pk" give "PACKAGENAME`Pk`PACKAGE`A|B|`". The name must not
	 * contain '`', since extractPackage ends the name at the first one.
	 */
	public static String compileToPackage(String name, ArrayList<FileItem> pack) {
		String build = "PACKAGENAME`" + name + "`PACKAGE`";
		for (int i = 0; i < pack.size(); i++) {
			build += pack.get(i).getSource() + "|";
		}
		build += "`";
		return build;
	}

	/**
	 * Parses one level source in compileToSource's format into a name, a time limit and fields;
	 * mode is passed to every Field it creates.
	 */
	public static LevelDataPackage extractLevelPackage(String levelPackage,
			int mode) {
		int endIndex = 0;
		ArrayList<Field> fields = new ArrayList<Field>();
		ArrayList<String> seperatedFields = new ArrayList<String>();
		String tempStorage = "";

		for (int i = 8; i < levelPackage.length(); i++) {
			if (levelPackage.charAt(i) == '^') {
				endIndex = i;
				break;
			}
		}

		// "LVLNAME^" is 8 characters, so the name runs from index 8 to the next '^'.
		String levelName = levelPackage.substring(8, endIndex);
		// endIndex is the '^' after the name and "^TIME^" is six characters, so endIndex + 5 is
		// the '^' after TIME. In "LVLNAME^Ab^TIME^60^", endIndex is 10 and timeStartIndex is 15.
		// The digits sit at 16 and 17 and the closing '^' at 18, so the time is 60.
		int timeStartIndex = endIndex + 5;
		String timeExtraction;
		for (int i = timeStartIndex + 1; i < levelPackage.length(); i++) {
			if (levelPackage.charAt(i) == '^') {
				endIndex = i;
				break;
			}
		}

		int time;
		timeExtraction = levelPackage.substring(timeStartIndex + 1, endIndex);
		time = Integer.parseInt(timeExtraction);

		// Each field body lies between "FIELD^" and the next '^'; compileToSource puts no '^'
		// inside a body, so that '^' is the one closing the field.
		for (int i = endIndex + 1; i < levelPackage.length() - 5; i++) { // Find each FIELD
			if (levelPackage.substring(i, i + 5).equalsIgnoreCase("FIELD")) {
				int tempEnd = 0;
				for (int j = i + 6; j < levelPackage.length(); j++) {
					if (levelPackage.charAt(j) == '^') {
						tempEnd = j;
						break;
					}
				}
				// i holds start, tempEnd holds end
				seperatedFields.add(levelPackage.substring(i + 6, tempEnd));
			}
		}

		// Each body looks like "LOCBUILD*3.4,3.5,*AOBUILD*S3.4,*LOCKEDLOCS*3.5,*". The three
		// sections are cut by fixed marker lengths, each measured from the '*' that ends the
		// section before it.
		for (int i = 0; i < seperatedFields.size(); i++) {
			String currentExtraction = seperatedFields.get(i);
			Field tempField = new Field(0, 0, mode);
			int locBuildEnd = 0, aoBuildEnd = 0, llBuildEnd = 0;
			// "LOCBUILD*" is 9 characters, so the cell list starts at index 9 and ends at the next
			// '*'.
			for (int j = 9; j < currentExtraction.length(); j++) {
				if (currentExtraction.charAt(j) == '*') {
					locBuildEnd = j;
					break;
				}
			}

			String locBuildExtraction = currentExtraction.substring(9,
					locBuildEnd);
			if (currentExtraction.length() == 0) {// Error, the base
				// extraction is empty
				return null;
			}
			ArrayList<String> dividedLocs = new ArrayList<String>();
			for (int j = 0; j < locBuildExtraction.length(); j++) { // Again,
				// usage
				// of
				// ',',
				// prevents
				// need
				// of
				// terminator
				if (locBuildExtraction.charAt(j) == ',') {
					dividedLocs.add(tempStorage);
					tempStorage = "";
				} else {
					tempStorage += locBuildExtraction.charAt(j);
				}
			}
			// Splits each item at its last '.' into row and column; "3.4" becomes row 3, column 4.
			for (int j = 0; j < dividedLocs.size(); j++) {
				String currentItem = dividedLocs.get(j);
				int periodLocation = 0;
				for (int k = 0; k < currentItem.length(); k++) {
					if (currentItem.charAt(k) == '.') {
						periodLocation = k;
					}
				}

				int row = Integer.parseInt(currentItem.substring(0,
						periodLocation));
				int column = Integer.parseInt(currentItem.substring(
						periodLocation + 1, currentItem.length()));
				tempField.addLocation(new Location(row, column, null, false, true));

			}
			// "*AOBUILD*" is 9 characters counted from the '*' ending the cell list. When the
			// section is empty, the next '*' is found right at locBuildEnd + 9, and the check
			// below skips it.
			for (int j = locBuildEnd + 9; j < currentExtraction.length(); j++) {
				if (currentExtraction.charAt(j) == '*') {
					aoBuildEnd = j;
					break;
				}
			}
			if (locBuildEnd + 9 < aoBuildEnd) {
				String aoBuildExtraction = currentExtraction.substring(locBuildEnd + 9, aoBuildEnd);
				ArrayList<String> dividedAO = new ArrayList<String>();
				tempStorage = "";
				for (int l = 0; l < aoBuildExtraction.length(); l++) {
					if (aoBuildExtraction.charAt(l) == ',') {
						dividedAO.add(tempStorage);
						tempStorage = "";
					} else {
						tempStorage += aoBuildExtraction.charAt(l);
					}
				}

				for (int l = 0; l < dividedAO.size(); l++) {
					String currentItem = dividedAO.get(l);
					int row = 0, column = 0, param1 = 0, param2 = 0;
					char type = currentItem.charAt(0);
					ArrayList<Integer> periodLocations = new ArrayList<Integer>();
					for (int m = 1; m < currentItem.length(); m++) {
						if (currentItem.charAt(m) == '.') {
							periodLocations.add(m);
						}
					}
					if (periodLocations.size() == 1) {
						row = Integer.parseInt(currentItem.substring(1,
								periodLocations.get(0)));
						column = Integer.parseInt(currentItem.substring(
								periodLocations.get(0) + 1,
								currentItem.length()));
					} else if (periodLocations.size() == 2) { // 1 Parameter
						// exists
						row = Integer.parseInt(currentItem.substring(1,
								periodLocations.get(0)));
						column = Integer.parseInt(currentItem.substring(
								periodLocations.get(0) + 1,
								periodLocations.get(1)));
						param1 = Integer.parseInt(currentItem.substring(
								periodLocations.get(1) + 1,
								currentItem.length()));
					} else if (periodLocations.size() == 3) { // 2 Parameters
						// exist
						row = Integer.parseInt(currentItem.substring(1,
								periodLocations.get(0)));
						column = Integer.parseInt(currentItem.substring(
								periodLocations.get(0) + 1,
								periodLocations.get(1)));
						param1 = Integer.parseInt(currentItem.substring(
								periodLocations.get(1) + 1,
								periodLocations.get(2)));
						param2 = Integer.parseInt(currentItem.substring(
								periodLocations.get(2) + 1,
								currentItem.length()));
					}
					switch (type) {
					case 'S':
						tempField.addLocation(new Location(row, column, new ActionObject(ActionObject.ACTION_START, -1, -1), false, true));
						break;
					case 'F':
						tempField.addLocation(new Location(row, column, new ActionObject(ActionObject.ACTION_FINISH, -1, -1), false, true));
						break;
					case 'K':
						tempField.addLocation(new Location(row, column, new ActionObject(ActionObject.ACTION_KEY, param1, param2), false, true));
						break;
					case 'T':
						tempField.addLocation(new Location(row, column, new ActionObject(ActionObject.ACTION_TELEPORT, param1, -1), false, true));
						break;
					case 'E':
						tempField.addLocation(new Location(row, column, new ActionObject(ActionObject.ACTION_TIME_EXTENDER, param1, -1), false, true));
						break;
					}
				}

			}
			// "*LOCKEDLOCS*" is 12 characters from the '*' ending the action list; an empty
			// section again puts llBuildEnd at that start, and it is skipped.
			for (int j = aoBuildEnd + 12; j < currentExtraction.length(); j++) {
				if (currentExtraction.charAt(j) == '*') {
					llBuildEnd = j;
					break;
				}
			}
			if (aoBuildEnd + 12 < llBuildEnd) {
				String llBuildExtraction = currentExtraction.substring(aoBuildEnd + 12, llBuildEnd);
				ArrayList<String> dividedLL = new ArrayList<String>();
				tempStorage = "";
				for (int j = 0; j < llBuildExtraction.length(); j++) {
					if (llBuildExtraction.charAt(j) == ',') {
						dividedLL.add(tempStorage);
						tempStorage = "";
					} else {
						tempStorage += llBuildExtraction.charAt(j);
					}
				}

				for (int j = 0; j < dividedLL.size(); j++) {
					String currentItem = dividedLL.get(j);
					int periodLocation = 0;
					for (int k = 0; k < currentItem.length(); k++) {
						if (currentItem.charAt(k) == '.') {
							periodLocation = k;
						}
					}

					int row = Integer.parseInt(currentItem.substring(0,periodLocation));
					int column = Integer.parseInt(currentItem.substring(periodLocation + 1, currentItem.length()));

					// Locked cells are added as further Location objects with the fourth argument
					// true, separate from those the cell list added.
					tempField.addLocation(new Location(row, column, null, true, true));
				}
			}
			// Runs only after every location of this field has been added.
			tempField.constructBorders();
			fields.add(tempField);

		}
		return new LevelDataPackage(levelName, time, fields);
	}

	/**
	 * Loads the lists when the file exists, otherwise creates empty ones; a failed load here is
	 * not followed by ensureArraysAvailable, unlike in checkSDAccessibility.
	 */
	public static void prepareArrays() {
		if (DataManager.verifyFileExists()) {
			DataManager.loadData();
		} else {
			DataManager.ensureArraysAvailable();
		}

	}

	/**
	 * Writes "LVLNAME^name^TIME^t^", then one "FIELD^LOCBUILD*...*AOBUILD*...*LOCKEDLOCS*...*^"
	 * block per field, which is the format extractLevelPackage reads back. Every item ends in ',',
	 * and inactive locations are left out of all three sections.
	 */
	public static String compileToSource(Level input) {
		String build = "";
		build = "LVLNAME^" + input.getLevelName() + "^TIME^" + input.getTime()
				+ "^";

		// Write the field data
		for (int i = 0; i < input.getFieldSize(); i++) {
			Field thisField = input.getField(i);
			build += "FIELD^";
			build += "LOCBUILD*";
			for (int f = 0; f < thisField.size(); f++) {
				if (thisField.getLocation(f).isActiveLocation()) {
					build += thisField.getLocation(f).getRow() + "."
							+ thisField.getLocation(f).getColumn() + ",";
				}
			}
			build += "*AOBUILD*";
			for (int f = 0; f < thisField.size(); f++) {
				if (thisField.getLocation(f).isActiveLocation()
						&& thisField.getLocation(f).getActionObject() != null) {
					ActionObject temp = thisField.getLocation(f)
							.getActionObject();
					switch (temp.getAction()) {
					case ActionObject.ACTION_START:
						build += "S";
						build += thisField.getLocation(f).getRow() + "."
								+ thisField.getLocation(f).getColumn() + ",";
						break;
					case ActionObject.ACTION_FINISH:
						build += "F";
						build += thisField.getLocation(f).getRow() + "."
								+ thisField.getLocation(f).getColumn() + ",";
						break;
					case ActionObject.ACTION_KEY:
						build += "K";
						build += thisField.getLocation(f).getRow() + "."
								+ thisField.getLocation(f).getColumn() + "."
								+ temp.getActionParameter1() + "."
								+ temp.getActionParameter2() + ",";
						break;
					case ActionObject.ACTION_TELEPORT:
						build += "T";
						build += thisField.getLocation(f).getRow() + "."
								+ thisField.getLocation(f).getColumn() + "."
								+ temp.getActionParameter1() + ",";
						break;
					case ActionObject.ACTION_TIME_EXTENDER:
						build += "E";
						build += thisField.getLocation(f).getRow() + "."
								+ thisField.getLocation(f).getColumn() + "."
								+ temp.getActionParameter1() + ",";
						break;
					}
				}
			}
			build += "*LOCKEDLOCS*";
			for (int f = 0; f < thisField.size(); f++) {
				if (thisField.getLocation(f).isActiveLocation()
						&& thisField.getLocation(f).isLocked()) {
					build += thisField.getLocation(f).getRow() + "."
							+ thisField.getLocation(f).getColumn() + ",";
				}
			}
			build += "*^";
		}
		return build;
	}

	/**
	 * Returns numbered problem lines or "No Errors". Numbering counts up from 1 across all checks
	 * in the order they run: time, the per-location checks, missing start or finish, then
	 * unreachable fields.
	 */
	public static String checkForErrors(Level input) {
		boolean missingStart = true, missingFinish = true;
		String errorBuild = "";
		ArrayList<Integer> fieldAccess = new ArrayList<Integer>(), inaccessibleFields = new ArrayList<Integer>();
		int errorCounter = 1;
		// Evaluate time, must be between 1 - 999 seconds
		if (input.getTime() < 1 || input.getTime() > 999) {
			errorBuild += errorCounter + ") Invalid time limit\n";
			errorCounter++;
		}
		for (int i = 0; i < input.getFieldSize(); i++) { // Go through all of
			// the fields
			Field thisField = input.getField(i);
			for (int f = 0; f < thisField.size(); f++) { // Go through all
				// locations
				Location thisLocation = thisField.getLocation(f);
				ActionObject thisActionObject = thisLocation.getActionObject();
				if (thisActionObject != null) { // If there is an action object
					// The first start and finish seen are accepted and each further one adds its
					// own line, so three starts give two errors.
					if (thisActionObject.getAction() == ActionObject.ACTION_START && missingStart == false) {
						errorBuild += errorCounter + ") Multiple Start Locations were found\n";
						errorCounter++;
					} else if (thisActionObject.getAction() == ActionObject.ACTION_START) {
						missingStart = false;
					}
					if (thisLocation.getActionObject().getAction() == ActionObject.ACTION_FINISH && missingFinish == false) {
						errorBuild += errorCounter + ") Mutiple Finish Locations were found\n";
						errorCounter++;
					} else if (thisActionObject.getAction() == ActionObject.ACTION_FINISH) {
						missingFinish = false;
					}
					// A key's two parameters name a location in the same field, and that location
					// must be locked.
					if (thisActionObject.getAction() == ActionObject.ACTION_KEY && thisField.getLocation(thisActionObject.getActionParameter1(),
							thisActionObject.getActionParameter2()).isLocked() == false) {
						errorBuild += errorCounter
								+ ") Key Object at ("
								+ thisLocation.getRow()
								+ ","
								+ thisLocation.getColumn()
								+ ") was not properly created\n";
						errorCounter++;
					}
					// A teleport's first parameter is a field index passed to input.getField, and
					// a null result is reported.
					if (thisActionObject.getAction() == ActionObject.ACTION_TELEPORT && input.getField(thisActionObject.getActionParameter1()) == null) {
						errorBuild += errorCounter
								+ ") Teleport Object at ("
								+ thisLocation.getRow()
								+ ","
								+ thisLocation.getColumn()
								+ ") is not linked to a valid field\n";
						errorCounter++;
					}
					// Targets are gathered from teleports in every field for the reachability
					// check below.
					if (thisActionObject.getAction() == ActionObject.ACTION_TELEPORT) { // Add to array for
						// cross reference
						fieldAccess.add(thisActionObject.getActionParameter1());
					}
				}
			}
		}

		// Check if there is a start location
		if (missingStart == true) {
			errorBuild += errorCounter
					+ ") No Start Location was found on this level\n";
			errorCounter++;
		}

		// Check if there is a finish location
		if (missingFinish == true) {
			errorBuild += errorCounter
					+ ") No Finish Location was found on this level\n";
			errorCounter++;
		}

		// Some fields may still be inaccessible, so check the links between
		// all fields
		for (int i = 1; i < input.getFieldSize(); i++) { // One field is always
			// accessible, so start
			// at the 2nd field
			int itemsDetected = 0;
			// Counts how often index i appears among the teleport targets; index 0 is never
			// checked, since the outer loop starts at 1.
			for (int k = 0; k < fieldAccess.size(); k++) {
				if (fieldAccess.get(k) == i) {
					++itemsDetected;
				}
			}
			if (itemsDetected == 0) {
				// Stored one-based for the message, so with three fields and teleports only to
				// index 1, the message names Field 3.
				inaccessibleFields.add(i + 1);
			}
		}
		// Check for inaccessible fields as well
		if (inaccessibleFields.size() > 0) {
			for (int i = 0; i < inaccessibleFields.size(); i++) {
				errorBuild += errorCounter + ") Field " + inaccessibleFields.get(i) + " is inaccessible, "
						+ "no Teleport Object is linked to it\n";
				errorCounter++;
			}
		}

		// Either condition means no check added a line.
		if (errorCounter == 1 || errorBuild.equalsIgnoreCase("")) {
			errorBuild = "No Errors";
		}

		return errorBuild;
	}

	/**
	 * Maps each UTF-16 char up by 4, so "End" becomes "Irh". Chars near the top of the range wrap
	 * around to low values, and decode's shift down still restores them.
	 */
	public static String encode(String in) {
		String ret = "";
		for (int i = 0; i < in.length(); i++) {
			char temp = in.charAt(i);
			ret += (char) (temp + 4); // Shift each character up by 4
		}
		return ret;
	}

	public static String decode(String in) {
		String ret = "";
		for (int i = 0; i < in.length(); i++) {
			char temp = in.charAt(i);
			ret += (char) (temp - 4); // Shift each character back down by 4
		}
		return ret;
	}

	/**
	 * Returns the index of the first entry in the chosen list whose id matches, or -1 when none
	 * does, the list is null or the reference is unknown. forDownload picks
	 * findDownloadedIdFromString, which reads between the last two '~', instead of
	 * findIdFromString, which reads after the last '~'.
	 */
	public static int alreadyContains(int id, int reference, boolean forDownload) {
		boolean process = false;

		if (reference == REFERENCE_SAVED_PROJECTS && savedProjects != null) {
			process = true;
		} else if (reference == REFERENCE_SAVED_LEVELS && savedLevels != null) {
			process = true;
		} else if (reference == REFERENCE_DOWNLOADED_LEVELS && downloadedLevels != null) {
			process = true;
		} else if (reference == REFERENCE_SAVED_PACKAGES && savedPackages != null) {
			process = true;
		} else if (reference == REFERENCE_DOWNLOADED_PACKAGES && downloadedPackages != null) {
			process = true;
		}

		if (process == true) {
			ArrayList<String> temp = new ArrayList<String>();
			switch (reference) {
			case REFERENCE_SAVED_PROJECTS:
				temp = savedProjects;
				break;
			case REFERENCE_SAVED_LEVELS:
				temp = savedLevels;
				break;
			case REFERENCE_SAVED_PACKAGES:
				temp = savedPackages;
				break;
			case REFERENCE_DOWNLOADED_LEVELS:
				temp = downloadedLevels;
				break;
			case REFERENCE_DOWNLOADED_PACKAGES:
				temp = downloadedPackages;
				break;
			}
			for (int i = 0; i < temp.size(); i++) {
				if (forDownload == true && findDownloadedIdFromString(temp.get(i)) == id) {
					return i;
				} else if (forDownload == false && findIdFromString(temp.get(i)) == id) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Same lookup by name, compared case-insensitively with the name of the FileItem parsed from
	 * each entry; the first match wins.
	 */
	public static int alreadyContains(String name, int reference) {
		boolean process = false;

		if (reference == REFERENCE_SAVED_PROJECTS && savedProjects != null) {
			process = true;
		} else if (reference == REFERENCE_SAVED_LEVELS && savedLevels != null) {
			process = true;
		} else if (reference == REFERENCE_DOWNLOADED_LEVELS && downloadedLevels != null) {
			process = true;
		} else if (reference == REFERENCE_SAVED_PACKAGES && savedPackages != null) {
			process = true;
		} else if (reference == REFERENCE_DOWNLOADED_PACKAGES && downloadedPackages != null) {
			process = true;
		}
		if (process == true) {
			ArrayList<String> temp = new ArrayList<String>();
			switch (reference) {
			case REFERENCE_SAVED_PROJECTS:
				temp = savedProjects;
				break;
			case REFERENCE_SAVED_LEVELS:
				temp = savedLevels;
				break;
			case REFERENCE_SAVED_PACKAGES:
				temp = savedPackages;
				break;
			case REFERENCE_DOWNLOADED_LEVELS:
				temp = downloadedLevels;
				break;
			case REFERENCE_DOWNLOADED_PACKAGES:
				temp = downloadedPackages;
				break;
			}
			for (int i = 0; i < temp.size(); i++) {
				if (extractFileItem(temp.get(i)).getName().equalsIgnoreCase(name)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Scans from the end: the last '~' bounds the id on the right and the '~' before it bounds it
	 * on the left, so "SRC~12~des" gives 12.
	 */
	public static int findDownloadedIdFromString(String source) {
		int delimiter1 = source.length();
		int delimiter2 = source.length();
		int counter = 1;
		for (int i = source.length() - 1; i >= 0; i--) {
			if (source.charAt(i) == '~' && counter == 1) {
				delimiter1 = i;
				counter++;
			} else if (source.charAt(i) == '~' && counter == 2) {
				delimiter2 = i;
				break;
			}
		}
		return Integer.parseInt(source.substring(delimiter2 + 1, delimiter1));
	}

	/**
	 * Parses everything after the last '~'; "SRC~7" gives 7.
	 */
	public static int findIdFromString(String source) {
		int delimiter = source.length();
		for (int i = source.length() - 1; i >= 0; i--) {
			if (source.charAt(i) == '~') {
				delimiter = i;
				break;
			}
		}
		return Integer.parseInt(source.substring(delimiter + 1, source.length()));
	}

	/**
	 * Returns one more than the largest id in the chosen list, taking the id after the first '~'.
	 * Ids 0, 3 and 1 give 4. An empty list gives 0 because largest starts at -1, and a null list
	 * or unknown reference also gives 0.
	 */
	public static int getNextAvailableId(int reference) {
		boolean process = false;

		if (reference == REFERENCE_SAVED_PROJECTS && savedProjects != null) {
			process = true;
		} else if (reference == REFERENCE_SAVED_LEVELS && savedLevels != null) {
			process = true;
		} else if (reference == REFERENCE_DOWNLOADED_LEVELS && downloadedLevels != null) {
			process = true;
		} else if (reference == REFERENCE_SAVED_PACKAGES && savedPackages != null) {
			process = true;
		} else if (reference == REFERENCE_DOWNLOADED_PACKAGES && downloadedPackages != null) {
			process = true;
		}
		if (process == true) {
			ArrayList<String> temp = new ArrayList<String>();
			int largest = -1;
			switch (reference) {
			case REFERENCE_SAVED_PROJECTS:
				temp = savedProjects;
				break;
			case REFERENCE_SAVED_LEVELS:
				temp = savedLevels;
				break;
			case REFERENCE_SAVED_PACKAGES:
				temp = savedPackages;
				break;
			case REFERENCE_DOWNLOADED_LEVELS:
				temp = downloadedLevels;
				break;
			case REFERENCE_DOWNLOADED_PACKAGES:
				temp = downloadedPackages;
				break;
			}
			for (int i = 0; i < temp.size(); i++) { // Find the largest ID number
				int thisId = DataManager.extractFileItem(temp.get(i)).getId();
				if (thisId > largest) {
					largest = thisId;
				}
			}
			return largest + 1; // Return the largest plus one
		}
		return 0;
	}

	/**
	 * New list holding the same element references, so adding to or removing from it leaves the
	 * input list unchanged, while changes to an element show through both.
	 */
	public static ArrayList<DCItem> cloneArray(ArrayList<DCItem> input) {
		ArrayList<DCItem> clone = new ArrayList<DCItem>();
		for (int i = 0; i < input.size(); i++) {
			clone.add(input.get(i));
		}
		return clone;
	}

	/**
	 * Same element-by-element copy for strings.
	 */
	public static ArrayList<String> cloneStringArray(ArrayList<String> input) {
		ArrayList<String> clone = new ArrayList<String>();
		for (int i = 0; i < input.size(); i++) {
			clone.add(input.get(i));
		}
		return clone;
	}

	/**
	 * Removes only the first entry whose id, the text after the first '~', matches; an id that is
	 * not found changes nothing. The change stays in memory until executeSave writes the lists.
	 */
	public static void removeItem(int id, int reference) {
		boolean process = false;

		if (reference == REFERENCE_SAVED_PROJECTS && savedProjects != null) {
			process = true;
		} else if (reference == REFERENCE_SAVED_LEVELS && savedLevels != null) {
			process = true;
		} else if (reference == REFERENCE_DOWNLOADED_LEVELS && downloadedLevels != null) {
			process = true;
		} else if (reference == REFERENCE_SAVED_PACKAGES && savedPackages != null) {
			process = true;
		} else if (reference == REFERENCE_DOWNLOADED_PACKAGES && downloadedPackages != null) {
			process = true;
		}
		if (process == true) {
			ArrayList<String> temp = new ArrayList<String>();
			switch (reference) {
			case REFERENCE_SAVED_PROJECTS:
				temp = DataManager.savedProjects;
				break;
			case REFERENCE_SAVED_LEVELS:
				temp = DataManager.savedLevels;
				break;
			case REFERENCE_SAVED_PACKAGES:
				temp = DataManager.savedPackages;
				break;
			case REFERENCE_DOWNLOADED_LEVELS:
				temp = DataManager.downloadedLevels;
				break;
			case REFERENCE_DOWNLOADED_PACKAGES:
				temp = DataManager.downloadedPackages;
				break;
			}
			for (int i = 0; i < temp.size(); i++) {
				FileItem tempFi = DataManager.extractFileItem(temp.get(i));
				if (tempFi.getId() == id) {
					temp.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Replaces the text between an entry's first two delimiters, each either '^' or '`', with
	 * name; both level sources and package sources keep their name there. Renaming
	 * "LVLNAME^Ab^TIME^60^...~4" to "Cd" gives "LVLNAME^Cd^TIME^60^...~4". Only the first matching
	 * entry changes, and only in memory.
	 */
	public static void renameItem(int id, String name, int reference) {
		boolean process = false;

		if (reference == REFERENCE_SAVED_PROJECTS && savedProjects != null) {
			process = true;
		} else if (reference == REFERENCE_SAVED_LEVELS && savedLevels != null) {
			process = true;
		} else if (reference == REFERENCE_DOWNLOADED_LEVELS && downloadedLevels != null) {
			process = true;
		} else if (reference == REFERENCE_SAVED_PACKAGES && savedPackages != null) {
			process = true;
		} else if (reference == REFERENCE_DOWNLOADED_PACKAGES && downloadedPackages != null) {
			process = true;
		}
		if (process == true) {
			ArrayList<String> temp = new ArrayList<String>();
			switch (reference) {
			case REFERENCE_SAVED_PROJECTS:
				temp = savedProjects;
				break;
			case REFERENCE_SAVED_LEVELS:
				temp = savedLevels;
				break;
			case REFERENCE_SAVED_PACKAGES:
				temp = savedPackages;
				break;
			case REFERENCE_DOWNLOADED_LEVELS:
				temp = downloadedLevels;
				break;
			case REFERENCE_DOWNLOADED_PACKAGES:
				temp = downloadedPackages;
				break;
			}
			for (int i = 0; i < temp.size(); i++) {
				String thisString = temp.get(i);
				FileItem tempFi = DataManager.extractFileItem(thisString);
				if (tempFi.getId() == id) {
					int delimiterCounter = 0;
					int delimiter1 = 0;
					int delimiter2 = 0;
					for (int d = 0; d < thisString.length(); d++) {
						if ((thisString.charAt(d) == '^' || thisString.charAt(d) == '`') && delimiterCounter == 0) { // First ^ or `
							delimiterCounter++;
							delimiter1 = d;
						} else if ((thisString.charAt(d) == '^' || thisString.charAt(d) == '`') && delimiterCounter == 1) { // Second ^ or `
							delimiter2 = d;
							break;
						}
					}
					// Keeps both delimiters themselves, so name lands between them.
					String reformattedString = thisString.substring(0, delimiter1 + 1)
							+ name + thisString.substring(delimiter2, thisString.length());
					temp.set(i, reformattedString);
					break;
				}
			}
		}
	}
}
