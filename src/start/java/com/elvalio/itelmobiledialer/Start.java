/*
 * A Robolectric run of the whole app. It starts SipServer, MoneyServer and WebServer on local
 * ports and stores the account and those addresses in the "MobileDialer" preferences. It registers
 * ContactsProvider, builds the launcher activity and waits for SIP registration. screenshot draws
 * each screen to a PNG, and at the end SIPProvider stops before the servers close.
 */
package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TabHost;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import standin.ContactsProvider;
import standin.MoneyServer;
import standin.SipServer;
import standin.WebServer;

// The start (README): the host's part only. Starts the stand-ins, writes the settings, launches the
// manifest's launcher and writes a PNG of each screen to target/screens/.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		SipServer sip = new SipServer(new FileInputStream("stubs/standin/accounts.txt"));
		MoneyServer money = new MoneyServer(new FileInputStream("stubs/standin/money.txt"));
		WebServer web = new WebServer();
		// commit writes synchronously, so the settings are in place before the launcher activity
		// is built below.
		app.getSharedPreferences("MobileDialer", 0).edit().putString("username", "1001").putString("password", "alpha1001")
				.putString("sip_server", "127.0.0.1:" + sip.getPort()).putString("money_server", "127.0.0.1:" + money.getPort())
				.putString("web_server", "http://127.0.0.1:" + web.getPort()).commit();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);

		// The launcher is looked up from the package's manifest rather than named, so the run
		// follows any change of launcher activity.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity root = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
				launcher).setup().get();
		// Up to 500 rounds of idling the main looper plus a 10 ms sleep, about 5 s. The run goes
		// on even if registration never happens; the printed texts then show the state.
		for (int i = 0; i < 500 && !SIPProvider.registered; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("SIP stand-in on port " + sip.getPort() + ": " + ITelMobileDialerGUI.infoText + ", " + ITelMobileDialerGUI.statusText);
		screenshot(root, "root");
		// Under Robolectric a tab holds only its activity's intent: each tab's screen is started from it
		TabHost tabs = ((TabActivity) root).getTabHost();
		// The root cast above requires the launcher to be a TabActivity; each tag names a tab spec
		// whose intent gives the activity class built below.
		for (String tab : new String[] { "CallLogActivity", "PhoneBookActivity", "IMSFragmentActivity", "MoneyTransferActivity" })
		{
			Intent intent = shadowOf(shadowOf(tabs).getSpecByTag(tab)).getContentAsIntent();
			screenshot(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get(), tab);
		}
		// The client stops before the SIP server it talks to is closed.
		SIPProvider.stop();
		sip.close();
		money.close();
		web.stop();
	}

	static void screenshot(Activity activity, String name) throws Exception
	{
		View view = activity.getWindow().getDecorView();
		// The view is measured and laid out at exactly 720x1280, since it is never attached to a
		// real display.
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// Creates target/screens on the first screenshot.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + file);
	}
}
