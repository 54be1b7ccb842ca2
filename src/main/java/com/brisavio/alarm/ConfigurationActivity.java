/*
 * Shows and edits the alarm's settings screen. onCreate loads AlarmSettings, initViews fills every
 * control from it and sets up the camera, sound and admin state, and the listeners attached in
 * onCreate then react to edits. Saving reads the controls back and validates the photo count and
 * email. It may send an email verification code on a worker thread, then passes everything to
 * settings.save and finishes with RESULT_OK. Sound previews share one MediaPlayer that stopSound
 * releases, and sub-screens return through onActivityResult with request code 9000 for a custom
 * sound and 9001 for the device admin prompt.
 */
package com.brisavio.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brisavio.alarm.lib.PhotosActivity;
import com.brisavio.alarm.lib.admin.AdminReceiver;
import com.brisavio.alarm.lib.dialog.AudioListActivity;

import java.io.File;

import org.json.JSONObject;

import unnamed.ConfigurationCallback;
import unnamed.ChangePasswordDialog;
import unnamed.UnsavedChangesDialog;
import unnamed.LoadingDialog;
import unnamed.EnableAdminDialog;
import unnamed.PasswordRequiredDialog;
import unnamed.PasswordCheckDialog;
import unnamed.SmsCodeDialog;
import unnamed.NewPasswordDialog;
import unnamed.AccountPendingDialog;
import unnamed.WebLoginDialog;
import unnamed.RequestParam;
import unnamed.PhotoStorage;
import unnamed.AlarmSettings;
import unnamed.WebApi;
import unnamed.AppUtils;
import unnamed.Analytics;

/**
 * Implements ConfigurationCallback so it can be passed as the callback argument to the admin,
 * password and login dialogs it creates.
 */
public class ConfigurationActivity extends Activity implements ConfigurationCallback{
	
	Spinner modelSpinner;
	/**
	 * Only one preview player exists at a time; playSound and stopSound keep this null while
	 * nothing is playing.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Indexed by spinner position together with modelNames. Both hold six entries, so positions 0
	 * to 5 map an icon to a label, and the two arrays must stay the same length.
	 */
	final int[] modelIcons = new int [] { 
			R.drawable.control_bmw_smal,
			R.drawable.control_old_small,
			R.drawable.control_jelio_smal, 
			R.drawable.control_infinity_smal, 
			R.drawable.control_lamborguini_smal, 
								R.drawable.control_mercedes_smal};
	TextView smsCodeText, photoNumberText,activationTimeText, linkText;
	private TextView unlockPasswordText;
	private TextView audio;
	SeekBar activationSeekBar,triggerSeekBar, sensitivitySeekBar;
	Button saveButton;
	ImageView unlockHelpIcon,smsTriggerHelpIcon, chargerLockHelpIcon, helpVerifyIcon;
	ImageView paranoidHelpIcon, muteHelpIcon, emailHelpIcon, activationHelpIcon, triggerHelpIcon, sensitivityHelpIcon, modelHelpIcon, audioHelpIcon, photoNumberHelpIcon;
	Button webLoginButton, websiteButton, photosButton; 
	private LoadingDialog progressDialog;
	TextView triggerTimeText;
	/**
	 * Values 0, 1 and 2 pick a bundled sound and 3 means the custom file in soundPath. It becomes
	 * 3 only once AudioListActivity returns a file name.
	 */
	private int soundType;
	/**
	 * Meaningful only while soundType is 3; saves and change checks pass null in every other case.
	 */
	private String soundPath;
	ComponentName adminComponent;
	EditText emailField;
	Typeface customTypeface;
	ImageView closeButton;
	AlarmSettings settings;
	String[] modelNames;
	RadioButton frontCameraButton, rearCameraButton; 
	/**
	 * Set by the camera scan in initViews and read by the save and close paths to decide which
	 * facing to record.
	 */
	boolean hasFrontCamera=false;
	boolean hasRearCamera=false;
	private Button verifyButton;
	/**
	 * dispatchMessage runs handleMessage on the calling thread, and sendVerificationCode calls it
	 * from its worker thread, so the body is posted again with runOnUiThread before it touches
	 * views. A what of 0 means the server reported success and anything else failure; both dismiss
	 * the progress dialog that a retry showed.
	 */
	Handler uiHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(android.os.Message msg) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					int messageId;
					if(msg.what==0){
						messageId=R.string.confirmation_sent;
						updateVerifiedStatus(ConfigurationActivity.this.settings.getVerificationStatus(ConfigurationActivity.this));
					}
					else{
						messageId=R.string.confirmation_sent_failed;
					}
					progressDialog.dismiss();
					AppUtils.showMessage(ConfigurationActivity.this, getString(messageId));
				}
			});
		};
	};
	private TextView verifiedStatusText;
	/**
	 * Starts at 0, so the first press of the verify button always passes the five-minute limit.
	 */
	private long lastVerifyRequestTime;
	/**
	 * Cleared when the user types an address that matches no saved or account email, which lets
	 * the next save send a code. The worker thread sets it true when a send starts.
	 */
	private boolean emailVerified;
	private CheckBox adminCheckBox;
	CheckBox paranoidCheckBox, muteCheckBox, chargerLockCheckBox;
	private LinearLayout unlockLayout;
	TextView sensitivityValueText;
	private Button devicePasswordButton;

	DevicePolicyManager devicePolicyManager;
	/**
	 * Any value other than 1 counts as verified, including the -1 that the email watcher passes
	 * for account addresses. For example, status 1 shows the red not-verified text with the verify
	 * button and help icon, while 0 or -1 hides both and shows the verified text.
	 */
	private void updateVerifiedStatus(int verificationStatus){
		if(verificationStatus!=1){
			verifiedStatusText.setVisibility(View.VISIBLE);
			verifyButton.setVisibility(View.GONE);
			helpVerifyIcon.setVisibility(View.GONE);
			verifiedStatusText.setTextColor(getResources().getColor(R.color.button_info));
			verifiedStatusText.setText(R.string.verified);
		}
		else{
			verifyButton.setVisibility(View.VISIBLE);
			verifiedStatusText.setVisibility(View.VISIBLE);
			helpVerifyIcon.setVisibility(View.VISIBLE);
			verifiedStatusText.setTextColor(Color.RED);
			verifiedStatusText.setText(R.string.not_verified);
		}
	}
	/**
	 * Always releases any earlier preview first. Types 0 to 2 map to bundled raw sounds; any other
	 * type, such as 3 for a custom file, leaves mediaPlayer null so nothing plays.
	 * MediaPlayer.create can return null on failure, hence the check, and the completion listener
	 * releases the player as soon as playback ends.
	 */
	private void playSound(int soundType,String soundPath) {
		stopSound();
		
		switch (soundType) {
		case 0:
			mediaPlayer = MediaPlayer.create(this, R.raw.alarme);
			break;
		case 1:
			mediaPlayer = MediaPlayer.create(this, R.raw.sirene);
			break;
		case 2:
			mediaPlayer = MediaPlayer.create(this, R.raw.tornado);
			break;

		default:
			break;
		}
		if(mediaPlayer!=null){
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopSound();
				}
			});
			mediaPlayer.start();
		}

	}
	
	
	
	/**
	 * Serves both the closed spinner and its drop-down list, building each row through getRowView.
	 */
	class ModelAdapter extends ArrayAdapter<String> {
		  public ModelAdapter(Context context, int textViewResourceId,  String[] objects) {
		    super(context, textViewResourceId, objects);
		  }
		
		  @Override
		  public View getDropDownView(int position, View convertView, ViewGroup parent) {  
		    return getRowView(position, convertView, parent);
		  }
		
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		    return getRowView(position, convertView, parent);
		  }
		  
		  /**
		   * Inflates a fresh row on every call instead of reusing convertView. The position
		   * indexes both modelNames and modelIcons, so it must stay below six.
		   */
		  public View getRowView(int position, View convertView, ViewGroup parent) {
		      LayoutInflater inflater = getLayoutInflater();
		      View rowView = inflater.inflate(R.layout.row, parent, false);
		      TextView textView = (TextView) rowView.findViewById(R.id.company);
		      textView.setText(modelNames[position]);
		      textView.setTypeface(customTypeface);
		      ImageView imageView = (ImageView) rowView.findViewById(R.id.image);
		      imageView.setImageResource(modelIcons[position]);
		      return rowView;
		  }
	}
	/**
	 * Started at the end of initViews, after the progress dialog exists. onPreExecute shows the
	 * dialog and onVerificationChecked dismisses it, so the two must stay paired.
	 */
	class VerificationCheckTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			progressDialog.show();
		};
		@Override
		protected Void doInBackground(Void... params) {
			// The server is asked only while the stored flag is false, and a verified answer stops
			// later checks. The task's result is always null.
			if(!settings.emailVerified){
				JSONObject result = WebApi.call("checkEmailVerification", new RequestParam("email",settings.email),new RequestParam("deviceId", AppUtils.getDeviceId(ConfigurationActivity.this)));
				if(result.optBoolean("verified")){
					ConfigurationActivity.this.settings.setEmailVerified(true);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onVerificationChecked(result);
		};
		
		
		/**
		 * Runs on the UI thread from onPostExecute, so it can update views directly.
		 */
		protected void onVerificationChecked(Void res) {
			progressDialog.dismiss();
			updateVerifiedStatus(settings.getVerificationStatus(ConfigurationActivity.this));
		};
		
		
	}

	/**
	 * With retry false this is the silent send done on save; with retry true it serves the verify
	 * button, which shows the progress dialog and expects a message on uiHandler. The dialog is
	 * dismissed either by that message or by the dismiss at the end, and the catch also dismisses
	 * it on any thrown error.
	 */
	private void sendVerificationCode(final boolean retry) {
		try {
			// Skipped entirely once the address is marked verified, unless the user asked again.
			if(!emailVerified||retry){
				if(retry)
					progressDialog.show();
				// it will send the confirmation code when changed
				String email = emailField.getText().toString();
				boolean unchanged = email.equals(settings.email);
				
				// An address equal to the device account email, or to a confirmed account email,
				// is replaced by an empty string, so the server receives an empty email plus
				// defaultEmail. Example: saved email empty and typed text equal to the device
				// account email; it becomes empty, equals the saved value, and no code is sent on
				// save.
				if(!TextUtils.isEmpty(email)&&(email.equals(AppUtils.getAccountEmail(ConfigurationActivity.this))||(settings.accountConfirmed&&!TextUtils.isEmpty(settings.accountEmail)&&email.equals(settings.accountEmail)))){
					email="";
				}
				// Without retry, a code is sent only when both the typed and the effective address
				// differ from the saved one. With retry, it is always sent.
				if(!unchanged&&!email.equals(settings.email)||retry){
					// A confirmed account email takes priority over the device account email as
					// the fallback address sent with the request.
					String defaultEmail;
					if(settings.accountConfirmed
							&&!TextUtils.isEmpty(settings.accountEmail))
						defaultEmail=settings.accountEmail;
					else
						defaultEmail=AppUtils.getAccountEmail(ConfigurationActivity.this);
					
					// Nothing is sent only when both the effective address and the fallback are
					// empty; control then falls through to dismiss the dialog.
					if(!TextUtils.isEmpty(email)||!TextUtils.isEmpty(defaultEmail)){
						final String sentEmail = email;
						new Thread(){
							@Override
							public void run() {
								// Set before the server answers, so another save during the
								// request does not start a second silent send.
								emailVerified=true;
								JSONObject jsonObject = WebApi.call("sendVerificationCode",
										new RequestParam("email",sentEmail),
										new RequestParam("deviceId", AppUtils.getDeviceId(ConfigurationActivity.this)),
										new RequestParam("defaultEmail", defaultEmail));
								Message msg;
								
								if(jsonObject.optBoolean("success")){
									ConfigurationActivity.this.settings.setEmailVerified(jsonObject.optBoolean("verified"));
									// Silent sends stop after updating the verified flag. They
									// neither save the email nor dispatch a message, since no
									// progress dialog was shown for them.
									if(!retry)
										return;
									settings.saveEmail(sentEmail);
									msg = Message.obtain();
									msg.what=0;
								}
								else{
									ConfigurationActivity.this.settings.setEmailVerified(false);
									if(!retry)
										return;
									settings.saveEmail(sentEmail);
									msg = Message.obtain();
									msg.what=1;
								}
								// Runs handleMessage directly on this worker thread, and uiHandler
								// then moves the view work to the UI thread.
								uiHandler.dispatchMessage(msg);
								
							};

						}.start();
						
						// Returns before the dismiss below so the dialog stays up until the worker
						// thread reports back.
						return;
					}
				}
				progressDialog.dismiss();
			}
			
		} catch (Throwable e) {
			progressDialog.dismiss();
		}
		
	}
	/**
	 * Each validation failure shows a message and keeps the screen open. Only a full pass saves,
	 * shows a toast and finishes with RESULT_OK.
	 */
	private void saveConfiguration(){
		int photoNumber;
		try{
			// Accepts 0 to 5 inclusive. Input such as "7", "-1" or empty text falls into the catch
			// and shows the same error.
			photoNumber=Integer.valueOf(photoNumberText.getText().toString());
			if(photoNumber>5||photoNumber<0)
				throw new Exception();
		}
		catch(Exception e){
			AppUtils.showMessage(ConfigurationActivity.this, getString(R.string.error_number_photo));
			return;
		}
		String email = this.emailField.getText().toString();
		// An empty email is allowed and skips the format check.
		if(!TextUtils.isEmpty(email)){
			if(!AppUtils.isValidEmail(email)){
				AppUtils.showMessage(ConfigurationActivity.this, getString(R.string.email_invalido));
				return;
			}
		}
		
		// Values are CAMERA_FACING_FRONT for the front camera, CAMERA_FACING_BACK for the rear,
		// and -1 when no shown button is checked.
		int cameraType = -1;
		
		if(hasFrontCamera &&frontCameraButton.isChecked())
			cameraType=Camera.CameraInfo.CAMERA_FACING_FRONT;
		else if(hasRearCamera&&rearCameraButton.isChecked())
			cameraType=Camera.CameraInfo.CAMERA_FACING_BACK;
		
		// Called before settings.save, so it compares the typed address with the settings.email
		// that was loaded earlier, not the one being saved now.
		sendVerificationCode(false);

		// The custom sound path is stored only for sound type 3; otherwise null is passed. The
		// close handler passes the same values in the same order to settings.hasChanges.
		settings.save(
									this.activationSeekBar.getProgress(), 
									this.triggerSeekBar.getProgress(), 
									this.sensitivitySeekBar.getProgress(), 
									paranoidCheckBox.isChecked(), 
									modelSpinner.getSelectedItemPosition(),
									soundType==3? soundPath : null, 
									(emailField.getText()!=null)? emailField.getText().toString():"",
											photoNumber,
											muteCheckBox.isChecked(),
											chargerLockCheckBox.isChecked(),
											soundType,cameraType);
		
		Toast.makeText(this, 
				this.getResources().getString(R.string.conf_saved), 
				Toast.LENGTH_LONG).show();
		this.setResult(RESULT_OK);
		this.finish();
	}
	

	/**
	 * Entries 0 to 2 select a bundled sound and preview it at once. Entry 3 stops any preview and
	 * opens AudioListActivity with request code 9000, handing over the current custom path only if
	 * one is already selected. For entry 3 the soundType field is left unchanged here and
	 * onActivityResult sets it.
	 */
	private void showAudioDialog() {
		String[] listAlert = new String[] {
				getResources().getString(R.string.audioDefault),"Sirene","Tornado",getResources().getString(R.string.audioPersonalizado)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, listAlert),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// This local shadows the field; the field changes only after a bundled
						// sound is chosen.
						int soundType;
						if(which==0){
							audio.setText(getString(R.string.default_str));
							soundType = 0;
						}
						else if(which==1){
							audio.setText("Sirene");
							soundType = 1;
						}
						else if(which==2){
							audio.setText("Tornado");
							soundType = 2;
						}
						else if(which==3){
							stopSound();
							Intent intent = new Intent(ConfigurationActivity.this,AudioListActivity.class);
							if(ConfigurationActivity.this.soundType==3){
								intent.putExtra("selectedPath", ConfigurationActivity.this.soundPath);
							}
							startActivityForResult(intent, 9000);
							return;
						}
						else{
							return;
						}
						
						ConfigurationActivity.this.soundType = soundType;
						playSound(soundType,null);
						
						
					}
				});
		builder.show();
	}

	/**
	 * Does nothing when no player exists. Otherwise it stops, releases and clears the player, so a
	 * later playSound starts fresh and onDestroy leaves nothing held.
	 */
	private void stopSound() {
		if(mediaPlayer!=null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer=null;
		}
		
	}
	/**
	 * Masks the value: any non-empty password shows four asterisks, while an empty or null one
	 * shows nothing.
	 */
	private void updateUnlockPasswordText(){
		unlockPasswordText.setText(TextUtils.isEmpty(settings.unlockPassword) ? "" : "****");
	}
	/**
	 * Same masking as the unlock password: a stored code shows four asterisks and an empty one
	 * shows nothing.
	 */
	private void updateSmsCodeText(){
		smsCodeText.setText(!TextUtils.isEmpty(settings.smsCode)? "****" : "");
		
	}
	/**
	 * Null means no custom file and returns the default label. Otherwise it returns the text after
	 * the last slash, so "/sdcard/music/a.mp3" gives "a.mp3". A path with no slash has lastIndexOf
	 * -1 and comes back whole.
	 */
	public String getFileName(String path) {
		if(path==null)
			return getString(R.string.default_str);
		int i = path.lastIndexOf("/");
		return path.substring(i + 1);
	}
	/**
	 * Needs settings to be loaded first, as onCreate does. It creates the progress dialog used by
	 * the verification flow, finds every view, applies the saved values and ends by starting
	 * VerificationCheckTask.
	 */
	public void initViews() {
		this.progressDialog = new LoadingDialog(this);
		// Six labels, one for each entry of modelIcons.
		this.modelNames = new String[]{
				getResources().getString(R.string.modelo)+" 1 ",
				getResources().getString(R.string.modelo)+" 2 ",
				getResources().getString(R.string.modelo)+" 3 ",
				getResources().getString(R.string.modelo)+" 4 ",
				getResources().getString(R.string.modelo)+" 5 ",
				getResources().getString(R.string.modelo)+" 6 "};

		customTypeface = Typeface.createFromAsset(ConfigurationActivity.this.getAssets(), "fonts/begas.ttf");

		unlockPasswordText = (TextView) this.findViewById(R.id.senhaDesbloqueio);
		smsCodeText = (TextView) this.findViewById(R.id.txtSMSActiveCode);
		activationSeekBar =(SeekBar) this.findViewById(R.id.tempoAtivacao);
		triggerSeekBar = (SeekBar)this.findViewById(R.id.tempoDisparo);
		sensitivitySeekBar = (SeekBar)this.findViewById(R.id.seekbar);
		activationTimeText=(TextView) this.findViewById(R.id.txtTempoAtivacao);
		triggerTimeText=(TextView) this.findViewById(R.id.txtTempoDisparo);
		photoNumberText =(TextView) this.findViewById(R.id.numberPhoto);
		linkText=(TextView) this.findViewById(R.id.txtLink);
		sensitivityValueText =(TextView) this.findViewById(R.id.seekbarvalue);
		modelSpinner=(Spinner) this.findViewById(R.id.spinnerModel);
		audio=(TextView) this.findViewById(R.id.audio);
		emailField=(EditText) this.findViewById(R.id.email);
		paranoidCheckBox = (CheckBox)this.findViewById(R.id.checkParanoic);
		muteCheckBox = (CheckBox)this.findViewById(R.id.checkMute);
		chargerLockCheckBox = (CheckBox)this.findViewById(R.id.checkChargerLock);
		webLoginButton = (Button) this.findViewById(R.id.btnWebLogin);
		saveButton=(Button) this.findViewById(R.id.btnSalvar);
		websiteButton=(Button) this.findViewById(R.id.btnBrisavio);
		photosButton=(Button) this.findViewById(R.id.btnPhotos);
		devicePasswordButton=(Button) this.findViewById(R.id.btnDevicePassword);
		frontCameraButton =(RadioButton) this.findViewById(R.id.frontCamera);
		rearCameraButton =(RadioButton) this.findViewById(R.id.rearCamera);
		verifiedStatusText=(TextView) this.findViewById(R.id.verifiedStatus);
		verifyButton=(Button) this.findViewById(R.id.verifyNow);
		adminCheckBox=(CheckBox) this.findViewById(R.id.checkboxAdmin);
		devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(ConfigurationActivity.this,
				AdminReceiver.class);
		// With admin active, the device password button replaces the unlock password row; without
		// it, the button is hidden. The check box is set here before onCreate attaches its
		// listener, so this does not start the enable or disable flow.
		boolean adminActive = devicePolicyManager
				.isAdminActive(adminComponent);
		adminCheckBox.setChecked(adminActive);
		unlockLayout = (LinearLayout) this.findViewById(R.id.unlockLayout);
		if(!adminActive)
			devicePasswordButton.setVisibility(View.GONE);
		else
			unlockLayout.setVisibility(View.GONE);
		// A camera facing CAMERA_FACING_FRONT counts as front; every other value counts as rear.
		Camera.CameraInfo info = new Camera.CameraInfo();
		// With no camera at all, the whole camera section is hidden and neither flag is set, so
		// saves record -1.
		int cameraCount = Camera.getNumberOfCameras();
		if (cameraCount > 0) {
			for (int i = 0; i < cameraCount; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
					hasFrontCamera = true;
				else
					hasRearCamera = true;
			}
			// With only one kind of camera, its button is forced on. When both exist, the saved
			// facing (front or back) picks one. Any other saved value leaves both unchecked, and saves
			// then record -1.
			if (!hasFrontCamera) {
				frontCameraButton.setVisibility(View.GONE);
				rearCameraButton.setChecked(true);
			} else if (settings.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				frontCameraButton.setChecked(true);
			}
			if (!hasRearCamera) {
				rearCameraButton.setVisibility(View.GONE);
				frontCameraButton.setChecked(true);
			} else if (this.settings.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				rearCameraButton.setChecked(true);
			}
		}else{
			this.findViewById(R.id.cameraLayout).setVisibility(View.GONE);
		
		}
		
		unlockHelpIcon = (ImageView) this.findViewById(R.id.helpSenhaDesbloqueio);
		smsTriggerHelpIcon = (ImageView) this.findViewById(R.id.helpSMSTrigger);
		emailHelpIcon = (ImageView) this.findViewById(R.id.helpEmail);
		activationHelpIcon = (ImageView) this.findViewById(R.id.helpTempoAtivacao);
		triggerHelpIcon = (ImageView) this.findViewById(R.id.helpTempoDisparo);
		sensitivityHelpIcon = (ImageView) this.findViewById(R.id.helpSensibilidade);
		modelHelpIcon = (ImageView) this.findViewById(R.id.helpModel);
		audioHelpIcon = (ImageView) this.findViewById(R.id.helpAudio);
		photoNumberHelpIcon = (ImageView) this.findViewById(R.id.helpNumberPhoto);
		muteHelpIcon = (ImageView) this.findViewById(R.id.helpMute);
		paranoidHelpIcon = (ImageView) this.findViewById(R.id.helpParanoid);
		chargerLockHelpIcon  = (ImageView) this.findViewById(R.id.helpChargerLock);
		helpVerifyIcon=(ImageView) this.findViewById(R.id.helpVerify);
		closeButton=(ImageView) this.findViewById(R.id.btnCloseView);
	
		// set initial values
		updateUnlockPasswordText();
		updateSmsCodeText();
		activationSeekBar.setProgress(settings.activationTime);
		triggerSeekBar.setProgress(settings.triggerTime);
		sensitivitySeekBar.setProgress(settings.sensitivity);
		paranoidCheckBox.setChecked(settings.paranoid);
		photoNumberText.setText(settings.photoNumber+"");
		muteCheckBox.setChecked(settings.mute);
		chargerLockCheckBox.setChecked(settings.chargerLock);
		
		sensitivityValueText.setText(""+settings.sensitivity);
		// Appends the saved value to the label text from the layout. For activationTime 10, the
		// label gets " (10 ", then the seconds abbreviation, then ")".
		activationTimeText.setText(activationTimeText.getText() +" ("+settings.activationTime + " " + getString(R.string.seconds_abbr)+")");
		triggerTimeText.setText(triggerTimeText.getText() +" ("+settings.triggerTime + " " + getString(R.string.seconds_abbr)+")");

		modelSpinner.setAdapter(new ModelAdapter(
				ConfigurationActivity.this, com.brisavio.alarm.R.layout.row,
				modelNames));
		// settings.model must lie within 0 to 5 to match the six adapter rows.
		modelSpinner.setSelection(settings.model);
		
		// With no saved email, a confirmed account email is shown first, otherwise the device
		// account email. The text watcher is attached later in onCreate, so this setText does not
		// change the verified state.
		if(TextUtils.isEmpty(settings.email)){
			if(!TextUtils.isEmpty(settings.accountEmail)&&settings.accountConfirmed)
				emailField.setText(settings.accountEmail);
			else emailField.setText(AppUtils.getAccountEmail(ConfigurationActivity.this));
		}
		else
			emailField.setText(settings.email);
		
		this.soundType = settings.soundType;
		
		// An unknown stored type shows the default label, but the field keeps the stored value.
		// Only type 3 restores soundPath.
		switch (this.soundType) {
		case 0:
			audio.setText(getString(R.string.default_str));
			break;
		case 1:
			audio.setText("Sirene");
			break;
		case 2:
			this.audio.setText("Tornado");
			break;
		case 3:
			this.soundPath=settings.soundPath;
			this.audio.setText(getFileName(this.settings.soundPath));
			break;
		default:
			audio.setText(getString(R.string.default_str));
			break;
		}
		
		audio.setTypeface(this.customTypeface);
		emailField.setTypeface(this.customTypeface);
		saveButton.setTypeface(this.customTypeface);
		photoNumberText.setTypeface(this.customTypeface);
		webLoginButton.setTypeface(this.customTypeface);
		photosButton.setTypeface(this.customTypeface);
		muteCheckBox.setTypeface(this.customTypeface);
		paranoidCheckBox.setTypeface(this.customTypeface);
		chargerLockCheckBox.setTypeface(this.customTypeface);
		verifiedStatusText.setTypeface(this.customTypeface);
		verifyButton.setTypeface(this.customTypeface);
		devicePasswordButton.setTypeface(customTypeface);
		modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				modelSpinner.setSelection(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Checks the server-side verification state and refreshes the status row when it finishes.
		new VerificationCheckTask().execute();
		
	}
	@Override
	public void requestDeviceAdmin() {
		Intent intent = new Intent(
				DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
				adminComponent);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
				getString(R.string.device_admin_description));
		startActivityForResult(intent, 9001);
	}
	@Override
	public void refreshAdminState() {
		settings = new AlarmSettings(this);
		boolean adminActive = devicePolicyManager
				.isAdminActive(adminComponent);
		
		/*
		 * it needs unlock password and set app as an admin
		 * to work properly
		 */
		if(adminActive&&!settings.hasUnlockPassword())
		{
			devicePolicyManager.removeActiveAdmin(adminComponent);
			adminActive=false;
		}
		
		
		if(adminActive){
			unlockLayout.setVisibility(View.GONE);
			devicePasswordButton.setVisibility(View.VISIBLE);
			if(!adminCheckBox.isChecked())
				adminCheckBox.setChecked(true);
		}else{
			if(adminCheckBox.isChecked())
				adminCheckBox.setChecked(false);
			unlockLayout.setVisibility(View.VISIBLE);
			devicePasswordButton.setVisibility(View.GONE);
		}
		

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 9000 is the custom sound picker. soundPath is taken even if no file name comes
		// back, but soundType turns to 3 only when a name is present. Request 9001 refreshes the
		// admin state for any result code.
		if(requestCode==9000&&resultCode==RESULT_OK){
			soundPath = data.getStringExtra("firedSoundPath");
			String soundName = data.getStringExtra("filename");
			if(!TextUtils.isEmpty(soundName)){
				audio.setText(soundName);
				soundType=3;
			}
		}
		else if(requestCode == 9001){
			refreshAdminState();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super
				.onCreate(savedInstanceState);

		// The layout must be set before initViews looks up views, and settings must be loaded
		// before initViews reads them.
		this.setContentView(R.layout.configuration_dialog);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		settings=new AlarmSettings(this);
		initViews();
		// With no stored password hash the user creates a password; otherwise the user changes it.
		// Either way the settings are reloaded on dismiss, so the masked text reflects the result.
		unlockPasswordText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(settings.passwordHash==null){
					NewPasswordDialog setPasswordDialog = new NewPasswordDialog(ConfigurationActivity.this);
					setPasswordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							settings.reload();
							updateUnlockPasswordText();
						}
					});
					setPasswordDialog.show();
				}
				else{
					 ChangePasswordDialog unlockPasswordDialog = new ChangePasswordDialog(ConfigurationActivity.this);
						unlockPasswordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								settings.reload();
								updateUnlockPasswordText();
							}
						});
						unlockPasswordDialog.show();
				}
				 
			}
		});
		
		smsCodeText.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				// The SMS code can be edited only after an unlock password exists. The SMS dialog
				// opens only if isPasswordCorrect reports true when the check dialog closes.
				if(settings.passwordHash==null){
					AppUtils.showMessage(ConfigurationActivity.this, getString(R.string.set_unlock_password));
					return;
				}
				
				final PasswordCheckDialog passwordVerificationDialog = new PasswordCheckDialog(ConfigurationActivity.this, false);
				passwordVerificationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						
						if(passwordVerificationDialog.isPasswordCorrect()){
							SmsCodeDialog  smsCodeDialog = new SmsCodeDialog(ConfigurationActivity.this, settings);
							smsCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								
								@Override
								public void onDismiss(DialogInterface dialog) {
									settings.reload();
									updateSmsCodeText();
								}
							});
							smsCodeDialog.show();
						}
						
					}
				});
				passwordVerificationDialog.show();
			}
		});
		
		
		
		audio.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showAudioDialog();
			}
		});
		
		 // The seek bars update their labels only when the drag ends, because onProgressChanged is
		 // empty. During a drag the label keeps its old value.
		 sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
			 
		     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		     }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {


				
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				TextView sensitivityText = (TextView) ConfigurationActivity.this
						.findViewById(R.id.seekbarvalue);
				sensitivityText.setText(getText(R.string.sensibilidade) + " "
						+ seekBar.getProgress());
			}

		    });  
		 
		 // Rebuilds the label from the string resource in the same format initViews uses.
		 activationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
			 
		     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		     }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {


				
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				activationTimeText.setText(getText(R.string.tempo_ativacao) + " ("+ seekBar.getProgress()+ " "+getString(R.string.seconds_abbr)+")");
			}

		    });  
		 
		
		 // Same rebuild as the activation label, using the trigger time string.
		 triggerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
			 
		     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		     }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {


				
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				triggerTimeText.setText(getText(R.string.tempo_disparo) + " ("+seekBar.getProgress()+ " "+getString(R.string.seconds_abbr)+")");
			}

		    });  
		
		
		saveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				saveConfiguration();
				
				}
		});
		
		
		unlockHelpIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppUtils.showMessage(ConfigurationActivity.this, ConfigurationActivity.this
						.getResources().getString(R.string.help_senha_desbloqueio));
			}
		});

		
		
		smsTriggerHelpIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppUtils.showMessage(ConfigurationActivity.this, ConfigurationActivity.this.getResources().getString(R.string.help_sms_trigger));
			}
		});
		emailHelpIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppUtils.showMessage(ConfigurationActivity.this, ConfigurationActivity.this.getResources().getString(R.string.help_email));
			}
		});
		activationHelpIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppUtils.showMessage(ConfigurationActivity.this, ConfigurationActivity.this.getResources()
						.getString(R.string.help_tempo_ativacao));
			}
		});
		
		triggerHelpIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppUtils.showMessage(ConfigurationActivity.this, ConfigurationActivity.this.getResources()
						.getString(R.string.help_tempo_disparo));
			}
		});
		sensitivityHelpIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppUtils.showMessage(ConfigurationActivity.this, ConfigurationActivity.this.getResources()
						.getString(R.string.help_sensibilidade));
			}
		});
		modelHelpIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppUtils.showMessage(ConfigurationActivity.this, ConfigurationActivity.this.getResources()
						.getString(R.string.help_modelo));
			}
		});
		audioHelpIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppUtils.showMessage(ConfigurationActivity.this, ConfigurationActivity.this.getResources()
						.getString(R.string.help_audio));
			}
		});
		photoNumberHelpIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppUtils.showMessage(ConfigurationActivity.this, ConfigurationActivity.this.getResources()
						.getString(R.string.help_number_photo));
			}
		});
		muteHelpIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppUtils.showMessage(ConfigurationActivity.this, ConfigurationActivity.this.getResources()
						.getString(R.string.mute_desc));
			}
		});
		paranoidHelpIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.showMessage(ConfigurationActivity.this, ConfigurationActivity.this.getResources()
						.getString(R.string.paranoid_help));
			}
		});
		chargerLockHelpIcon .setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.showMessage(ConfigurationActivity.this, ConfigurationActivity.this.getResources()
						.getString(R.string.help_charger_lock));
			}
		});
		
		// The help text is a format string that receives the address currently typed, not the
		// saved one.
		helpVerifyIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = getResources().getString(R.string.email_verify_help);
				AppUtils.showMessage(ConfigurationActivity.this, String.format(message, emailField.getText().toString()));
			}
		});
		
		linkText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/")));
				
			}
		});
		
		// Reloads the settings first so the check sees the latest account state. Offline shows a
		// message; an account email that exists but is not confirmed gets the pending dialog;
		// otherwise the login dialog opens.
		webLoginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				settings = new AlarmSettings(ConfigurationActivity.this);
				if(!AppUtils.isOnline(ConfigurationActivity.this)){
					AppUtils.showMessage(ConfigurationActivity.this, getText(R.string.sem_conexao).toString());
				}
				else if(settings.accountEmail.length()>0 && !settings.accountConfirmed){
					new AccountPendingDialog(ConfigurationActivity.this, ConfigurationActivity.this).show();
				}
				else{
					new WebLoginDialog(ConfigurationActivity.this, ConfigurationActivity.this).show();
				}
				
			}
		});
		
		
		websiteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/")));
				
			}
		});
		
		// Opens the photo gallery only when at least one of the two photo directories exists and
		// lists one or more files. A null result from listFiles counts as empty.
		photosButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//aparece mensagem se nao houver fotos
				File appPhotosDir = new File(PhotoStorage.getPhotosPath());
				File intruderTakenPhotos = PhotoStorage.getPhotosDir(	ConfigurationActivity.this);
				if(appPhotosDir.exists() || intruderTakenPhotos.exists()){
					File[] appPhotoFiles =null,takenPhotoFiles=null;
					if(appPhotosDir.exists())
						appPhotoFiles = appPhotosDir.listFiles();
					if(intruderTakenPhotos.exists())
						takenPhotoFiles = intruderTakenPhotos.listFiles();
					
					if( ((appPhotoFiles == null )||(appPhotoFiles.length == 0)) && ((takenPhotoFiles == null )||(takenPhotoFiles.length == 0)) ){
						Toast.makeText(ConfigurationActivity.this, R.string.no_photo_taken, Toast.LENGTH_SHORT).show();
					}else{
						Intent intent = new Intent(ConfigurationActivity.this, PhotosActivity.class);
						startActivity(intent);
					}
				}else{
					Toast.makeText(ConfigurationActivity.this, R.string.no_photo_taken, Toast.LENGTH_SHORT).show();
				}				
			}
		});
		
		// Keeps the status row in step with typing, and invalid text hides the row. A valid
		// address equal to the saved email shows its stored status, while one equal to a confirmed
		// account email or the device account email passes -1, which shows as verified. Any other
		// valid address shows not verified and clears emailVerified, so the next save sends a
		// code.
		emailField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(AppUtils.isValidEmail(s.toString())){
					boolean matchesSaved= s.toString().equals(settings.email);
					if(matchesSaved 
							||(settings.accountConfirmed&&!TextUtils.isEmpty(settings.accountEmail)&&s.toString().equals(settings.accountEmail))
							||s.toString().equals(AppUtils.getAccountEmail(ConfigurationActivity.this))){
						updateVerifiedStatus(matchesSaved ? settings.getVerificationStatus(ConfigurationActivity.this) : -1);
					}
					else{
						verifiedStatusText.setTextColor(Color.RED);
						verifiedStatusText.setText(R.string.not_verified);
						verifyButton.setVisibility(View.VISIBLE);
						verifiedStatusText.setVisibility(View.VISIBLE);
						helpVerifyIcon.setVisibility(View.VISIBLE);
						emailVerified=false;
					}
				
				}else{
					verifyButton.setVisibility(View.GONE);
					verifiedStatusText.setVisibility(View.GONE);
					helpVerifyIcon.setVisibility(View.GONE);
				}
			}
		});
		
		// Empty text is let through and relies on the fallback address in sendVerificationCode.
		// Requests are limited to one per 5*60*1000 = 300000 ms, so a press 200000 ms after the
		// last one only shows the too-many-requests message. The time is recorded before sending,
		// so failed sends also count.
		verifyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String email = emailField.getText().toString();
				if (!TextUtils.isEmpty(email) && !AppUtils.isValidEmail(email)) {
					AppUtils.showMessage(ConfigurationActivity.this, getString(R.string.email_invalido));
					return;
				}
				
				if(System.currentTimeMillis() - lastVerifyRequestTime >= 5 * 60 * 1000){
					lastVerifyRequestTime = System.currentTimeMillis();
					sendVerificationCode(true);
				}
				else{
					AppUtils.showMessage(ConfigurationActivity.this, getString(R.string.too_many_request));
				}
				
			}
		});
		adminCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reloads the settings to check for an unlock password. Checking the box while not
				// admin opens the enable dialog if a password exists, otherwise the
				// password-required dialog. Unchecking it while admin removes the admin and shows
				// the unlock row again.
				settings = new AlarmSettings(ConfigurationActivity.this);
				boolean isAdmin = devicePolicyManager.isAdminActive(adminComponent);
					if (isChecked && !isAdmin) {
						if(settings.hasUnlockPassword()){
							new EnableAdminDialog(ConfigurationActivity.this, ConfigurationActivity.this).show();				
						}
						else{
							new PasswordRequiredDialog(ConfigurationActivity.this, ConfigurationActivity.this).show();
						}
					} else if(!isChecked && isAdmin){
						//remove administrator 
						devicePolicyManager.removeActiveAdmin(adminComponent);
						unlockLayout.setVisibility(View.VISIBLE);
						devicePasswordButton.setVisibility(View.GONE);
					}
				
			}
		});
		devicePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the system screen for setting a device password; the button is visible
				// only while admin is active.
				Intent intent = new Intent( DevicePolicyManager.ACTION_SET_NEW_PASSWORD );  
				ConfigurationActivity.this.startActivity( intent );  
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the same values saveConfiguration would save and asks settings.hasChanges
				// whether they differ from the stored ones. A non-numeric photo count closes the
				// screen at once without asking. With changes present, the dialog's first button
				// saves with full validation and the second discards by finishing.
				int cameraType = -1;
				
				if(hasFrontCamera &&frontCameraButton.isChecked())
					cameraType=Camera.CameraInfo.CAMERA_FACING_FRONT;
				else if(hasRearCamera&&rearCameraButton.isChecked())
					cameraType=Camera.CameraInfo.CAMERA_FACING_BACK;
				String email = emailField.getText().toString();
				int photoNumber;
				try{
					photoNumber=Integer.valueOf(photoNumberText.getText().toString());
				}
				catch(Exception e){
					finish();
					return;
				}
				if(settings.hasChanges(
						ConfigurationActivity.this,
						ConfigurationActivity.this.activationSeekBar.getProgress(), 
						triggerSeekBar.getProgress(), 
						sensitivitySeekBar.getProgress(), 
						paranoidCheckBox.isChecked(), 
						modelSpinner.getSelectedItemPosition(),
						(soundType==3)? soundPath : null, 
						email,
						photoNumber,
						muteCheckBox.isChecked(),
						chargerLockCheckBox.isChecked(),
						soundType,cameraType)){
					
					UnsavedChangesDialog dialog = new UnsavedChangesDialog(
							ConfigurationActivity.this, 
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									saveConfiguration();
								}
							}, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
								}
							});
					dialog.show();
				}
				else
					finish();
			}
		});



	}


	@Override
	protected void onDestroy() {
		// Releases any preview player so no sound keeps playing after the screen is gone.
		stopSound();
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Any Throwable from analytics is caught and logged, so a tracking failure does not break
		// the lifecycle.
		try{
			Analytics.getInstance().startSession();
		}
		catch(Throwable t){
			Log.e("ConfigurationActivity", t.toString());
		}
	}
	@Override
	protected void onStop() {
		try{
			// Same handling as onStart, with the session stopped before the superclass call.
			Analytics.getInstance().stopSession();
		}
		catch(Throwable t){
			Log.e("ConfigurationActivity", t.toString());
		}
		super.onStop();
	}
}
