/*
 * End-to-end tests of the Upload, ReportProblem and RequestRemoval forms. Each test fills the
 * form's three text fields, submits, confirms, waits for the result toast, and then reads what the
 * local GreenMail SMTP server received. The standard JavaMail properties mail.smtp.host and
 * mail.smtp.port point sending at that server for each test and are cleared afterward. Static form
 * state in CachedDataManager and Upload.presetItem is reset around every test, so one test's
 * choices cannot prefill the next.
 */
package com.selrovia.fingerrunner2lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The three mail forms, sent through Mail into a GreenMail stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MailFormsTest {
	/**
	 * This is a project named Dash with two FIELD sections; the name gives the Dash.level file
	 * name and the section count gives ~Fields: 2 in the mailed body.
	 */
	private static final String LEVEL = "LVLNAME^Dash^TIME^60^FIELD^LOCBUILD*0.0,*AOBUILD*S0.0,*LOCKEDLOCS**^FIELD^LOCBUILD*0.0,*AOBUILD*F0.0,*LOCKEDLOCS**^";
	/**
	 * Field ids are in the same order as the texts passed to open: first field, email, then the
	 * long text.
	 */
	private static final int[] UPLOAD = {R.id.uploadDesigner, R.id.uploadEmail, R.id.uploadDescription};
	private static final int[] REPORT = {R.id.reportproblemSubject, R.id.reportproblemEmail, R.id.reportproblemComments};
	private static final int[] REMOVAL = {R.id.requestremovalNames, R.id.requestremovalEmail, R.id.requestremovalReason};

	private GreenMail greenMail;

	@Before
	public void startStandIn() {
		// Uses a copy of GreenMail's SMTP test setup bound to loopback on a free port, so a fixed
		// port already in use cannot break the test.
		greenMail = new GreenMail(ServerSetupTest.SMTP.createCopy("127.0.0.1").dynamicPort());
		// Registers the accounts GreenMail will accept SMTP logins for.
		greenMail.setUser("sender@mail.example", "sender@mail.example", "YOUR_MAIL_PASSWORD");
		greenMail.setUser("YOUR_MAIL_USER@mail.example", "YOUR_MAIL_USER", "YOUR_MAIL_PASSWORD");
		greenMail.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", "" + greenMail.getSmtp().getPort());
		CachedDataManager.CACHED_DESIGNER_NAME = "";
		CachedDataManager.CACHED_EMAIL = "";
		// A null preset means no item is chosen, which the empty-form test expects as its first
		// listed problem.
		Upload.presetItem = null;
		// A device has an ANDROID_ID, which Upload turns into the license number.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
	}

	@After
	public void stopStandIn() {
		greenMail.stop();
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
		Upload.presetItem = null;
	}

	@Test
	public void uploadMailsChosenLevelWithSourceAndFieldCount() throws Exception {
		// Preselects LEVEL as the chosen item for this Upload.
		Upload.presetItem = new FileItem(LEVEL, "", 0);
		String toast = send(open(Upload.class, UPLOAD, "Ann", "ann@home.example", "Two fields"), R.id.uploadSubmit);
		assertTrue(toast, toast.startsWith("The uploaded file (Dash.level) has been successfully uploaded"));
		String body = body(only("contact@studio.example", "Finger Runner 2 - Level Upload from Ann"));
		assertEquals("UPLOAD\n\nName:\nDash\n\nDescription:\n~Fields: 2~Two fields\n\nDesigner:\nAnn\n\nSource:\n" + LEVEL
				+ "\n\nEmail Address:\nann@home.example\n\nLicense Number:\nA1B2C3D4995110052, FREE", body);
	}

	@Test
	public void reportProblemMailsReport() throws Exception {
		String toast = send(open(ReportProblem.class, REPORT, "Crash", "ann@home.example", "It stops"), R.id.reportproblemSubmit);
		assertTrue(toast, toast.startsWith("The Report was successfully sent"));
		assertEquals("REPORT PROBLEM\n\nSubject: Crash\n\nEmail Address: ann@home.example\n\nComments: It stops",
				body(only("support@mail.example", "Finger Runner 2 - Report Problem from ann@home.example")));
	}

	@Test
	public void requestRemovalMailsRequest() throws Exception {
		Activity form = open(RequestRemoval.class, REMOVAL, "Dash", "ann@home.example", "Old");
		String toast = send(form, R.id.requestremovalSubmit);
		assertTrue(toast, toast.startsWith("The Removal Request was successfully sent"));
		// A successful removal request also closes its form.
		assertTrue(form.isFinishing());
		assertEquals("REMOVAL REQUEST\n\nItems Requested: Dash\n\nEmail Address: ann@home.example\n\nReason: Old",
				body(only("contact@studio.example", "Finger Runner 2 - Removal Request from ann@home.example")));
	}

	@Test
	public void emptyUploadListsEveryProblemAndSendsNothing() throws Exception {
		// With every field empty and no preset item, all four problems are listed in this order.
		Activity form = open(Upload.class, UPLOAD, "", "", "");
		form.findViewById(R.id.uploadSubmit).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invalid Form", shadowOf(dialog).getTitle().toString());
		assertEquals("There are some problem(s) with your form:\n\n1) No item was selected\n2) No designer name\n3) No email address\n4) No description provided\n\nPlease correct them before uploading.",
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Dismissing the problem dialog sends nothing.
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	public void stoppedServerShowsEachFormsFailure() throws Exception {
		// Stopping the server first makes every send fail, so each form shows its own failure
		// toast.
		greenMail.stop();
		Upload.presetItem = new FileItem(LEVEL, "", 0);
		assertEquals("Failed to upload file, please try again later or check your network connectivity.",
				send(open(Upload.class, UPLOAD, "Ann", "ann@home.example", "Two fields"), R.id.uploadSubmit));
		// Clears the last toast so send waits for this form's toast instead of returning the
		// previous one at once.
		ShadowToast.reset();
		assertEquals("Unable to send Report to Nimbus Games, please try again later.",
				send(open(ReportProblem.class, REPORT, "Crash", "ann@home.example", "It stops"), R.id.reportproblemSubmit));
		ShadowToast.reset();
		assertEquals("Unable to send Removal Request to Skylark Apps, please try again later.",
				send(open(RequestRemoval.class, REMOVAL, "Dash", "ann@home.example", "Old"), R.id.requestremovalSubmit));
	}

	/**
	 * Builds the activity through its lifecycle and types texts[i] into fields[i]; texts needs at
	 * least as many entries as fields.
	 */
	private static Activity open(Class<? extends Activity> form, int[] fields, String... texts) {
		Activity activity = Robolectric.buildActivity(form).setup().get();
		for (int i = 0; i < fields.length; i++) {
			((EditText) activity.findViewById(fields[i])).setText(texts[i]);
		}
		return activity;
	}

	/** Submits, agrees in the confirmation dialog and waits for the form's toast. */
	private static String send(Activity form, int submit) throws InterruptedException {
		form.findViewById(submit).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The result arrives later, so this polls up to 500 times at 20 ms, about 10 seconds,
		// running posted work between sleeps.
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Asserts exactly one message arrived, then checks its first recipient and its subject.
	 */
	private MimeMessage only(String to, String subject) throws Exception {
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals(to, received[0].getAllRecipients()[0].toString());
		assertEquals(subject, received[0].getSubject());
		return received[0];
	}

	private static String body(MimeMessage message) throws Exception {
		// Mail bodies use CRLF line ends; converting them to LF lets the expected strings use \n.
		return message.getContent().toString().replace("\r\n", "\n");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
