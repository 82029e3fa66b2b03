/*
 * Builds a two-choice dialog from an inflated layout. One row opens WriteAnnouncementActivity and
 * the other opens WritePaperActivity. In both cases the dialog dismisses itself right after
 * starting the activity, so it is gone when the user returns.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease.myannouncement.WriteAnnouncementActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease.mypaper.WritePaperActivity;

public class InfoReleaseAddDialog extends DialogFragment {

	private LinearLayout ly_diagnosisinput;
	private LinearLayout ly_casehistoryshoot;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// The parent is null because AlertDialog supplies its own container once the view is
		// passed to setView.
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_casehistroy_dialog, null);

		ly_diagnosisinput = (LinearLayout) view
				.findViewById(R.id.diagnosistreatmentinput_ly);
		ly_casehistoryshoot = (LinearLayout) view
				.findViewById(R.id.casehistoryshoot_ly);

		ly_diagnosisinput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The intent has no extras, so WriteAnnouncementActivity starts with an empty
				// announcement rather than editing an existing one.
				startActivity(new Intent(getActivity(),
						WriteAnnouncementActivity.class));
				InfoReleaseAddDialog.this.dismiss();
			}
		});
		ly_casehistoryshoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				startActivity(new Intent(getActivity(), WritePaperActivity.class));
				InfoReleaseAddDialog.this.dismiss();
			}
		});
		builder.setView(view);

		return builder.create();
	}

	public interface LoginInputListener {
		public void onLoginInputComplete(String token, String authToken);
	}
}
