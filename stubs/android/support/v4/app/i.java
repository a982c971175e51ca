// Stands in for the Android support library: DialogFragment (obfuscated i), shown in a framework Dialog.
package android.support.v4.app;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class i extends Fragment implements DialogInterface.OnDismissListener {
	private Dialog dialog;
	private boolean noTitle, dismissed, viewDestroyed;
	private int backStackId = -1;

	// setStyle(STYLE_NO_TITLE, 0)
	public void a() { noTitle = true; }

	// setCancelable(<const>): kept true, the default, as neither dialog has a button that closes it
	public void c() {}

	// show(transaction, tag)
	public int a(ad transaction, String tag) {
		dismissed = false;
		viewDestroyed = false;
		transaction.a(this, tag);
		return backStackId = transaction.c();
	}

	// dismiss()
	public void b() {
		if (dismissed) return;
		dismissed = true;
		viewDestroyed = true;
		if (dialog != null) dialog.dismiss();
		if (backStackId >= 0) getFragmentManager().popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		else getFragmentManager().beginTransaction().remove(this).commit();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		dialog = new Dialog(getActivity(), 0);
		if (noTitle) dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = getView();
		if (view != null) dialog.setContentView(view);
		dialog.setCancelable(true);
		dialog.setOnDismissListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		viewDestroyed = false;
		dialog.show();
	}

	@Override
	public void onStop() {
		super.onStop();
		dialog.hide();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		viewDestroyed = true;
		dialog.dismiss();
		dialog = null;
	}

	@Override
	public void onDismiss(DialogInterface d) {
		if (!viewDestroyed) b();
	}
}
