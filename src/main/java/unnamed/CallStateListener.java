/*
 * Reacts to telephony call-state and service-state callbacks for the background service, keeping
 * call progress in static AppSettings fields across calls. On ringing it records the number and
 * times, looks up per-number flags, and then rejects, silences, boosts, flashes or starts the
 * sensor service. Off hook marks the call answered and undoes ringer changes. Idle restores volume
 * and mode and logs a short unanswered ring as a missed call. The branches depend on this order:
 * ringing sets NumberCalled, answering clears it, and idle logs a missed call only while it is
 * still above zero. Service-state changes play a configured sound.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.meltara.smartnotify.AddNumber;
import com.meltara.smartnotify.BackgroundService;
import com.meltara.smartnotify.CallRecord;
import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SNBroadcastReceiver;
import com.meltara.smartnotify.SensorService;

import java.util.ArrayList;

public final class CallStateListener extends PhoneStateListener {
	/**
	 * Supplies serviceContext, which is used for every system service, broadcast and settings call
	 * here.
	 */
	public final BackgroundService service;
	
	public CallStateListener(BackgroundService service) {
		this.service = service;
	}
	
	@Override
	public final void onCallStateChanged(int state, String incomingNo) {
		super.onCallStateChanged(state, incomingNo);
		
		long timemill = System.currentTimeMillis();
		int numberSize = BackgroundService.pendingCount;
		
		// The reported state is discarded and CurrentCallState is set to 0, the idle value, so
		// tracking starts from no call.
		if (AppSettings.CallStateInitialized == false) {
			// 첫 번째 콜백은 무시한다
			AppSettings.CallStateInitialized = true;
			AppSettings.CurrentCallState = 0;
			return;
		}
		AppSettings.CurrentCallState = state;
		final BackgroundService xservice = service;
		switch (state) {
		case TelephonyManager.CALL_STATE_OFFHOOK: {
			// 전화받음
			Intent removeIntent = new Intent("SMARTNOTIFY.REMOVEALARM");
			removeIntent.setPackage("com.meltara.smartnotify");
			PendingIntent removeSender = ViewUtils.getBroadcastPendingIntent(xservice.serviceContext, 1, removeIntent, 0);
			try {
				AlarmManager removeAlarmMgr = (AlarmManager) xservice.serviceContext.getSystemService(Context.ALARM_SERVICE);
				if (removeAlarmMgr != null) {
					removeAlarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000,
							removeSender);
				}
			} catch (Exception e) {
			}
			
			// A popup still in the foreground is told to move to the background; one already there
			// gets no broadcast.
			if (AppSettings.popupShown) {
				if (AppSettings.PopupInBackground == false) {
					xservice.serviceContext.sendBroadcast(new Intent("SMARTNOTIFY.MOVEPOPUPTOBACKGROUND"));
				}
			}
			
			BackgroundService context = xservice.serviceContext;
			// Keeps the ring start time before NumberCalled is cleared, so the answered call's
			// ring moment stays available (CHECKMISSEDCALL logs the incoming call by it).
			AppSettings.lastIncomingTime = AppSettings.NumberCalled;
			String number = AppSettings.IncomingNumber;
			// NumberCalled is zeroed when the answered number matches the ringing one or when no
			// number is reported, so the idle branch will not log this call as missed. A different
			// non-empty number leaves the ring time in place.
			if (incomingNo != null && incomingNo.length() > 0 && number != null) {
				if (number.compareTo(incomingNo) == 0) {
					AppSettings.NumberCalled = 0;
				}
			} else {
				AppSettings.NumberCalled = 0;
			}
			AppSettings.CallAnswered = true;
			
			// The sensor service started at ring time is stopped once the call is answered.
			if (SensorService.serviceRunning == true) {
				SensorService.serviceRunning = false;
				Intent sensorIntent = new Intent(context, SensorService.class);
				try {
					context.stopService(sensorIntent);
				} catch (Exception e4) {
				}
			}
			
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				try {
					if (AppSettings.AutoSpeaker && AppSettings.AutoSpeakerAllowed) {
						audioManager.setSpeakerphoneOn(true);
					}
				} catch (Exception e3) {
				}
				
				// Puts back the ringer mode saved at ring time. The flag stays set if that fails,
				// so the idle branch tries again.
				if (AppSettings.RingerModeChanged == true) {
					if (AppSettings.setRingerMode(audioManager, AppSettings.SavedRingerMode)) {
						AppSettings.RingerModeChanged = false;
					}
				}
				AppSettings.saveSettings(context);
			}
			break;
		}
		case TelephonyManager.CALL_STATE_RINGING: {
			// One timestamp starts the ring, the ring clock and the last call. lastIncomingTime is
			// cleared until the call is answered.
			AppSettings.NumberCalled = timemill;
			AppSettings.RingOnTime = timemill;
			AppSettings.lastCallStart = timemill;
			AppSettings.lastIncomingTime = 0;
			BackgroundService context = xservice.serviceContext;
			AppSettings.IncomingNumber = incomingNo;
			AppSettings.IncomingRinging = true;
			AppSettings.CallAnswered = false;
			AppSettings.TorchLightOn = false;
			AppSettings.loadSettings(context, false, false);
			
			ContactExtras extra = null;
			String sIncomingNo = AppSettings.IncomingNumber;
			if (sIncomingNo != null) {
				extra = AppSettings.accessExtras(sIncomingNo, null, 1, 0);
			}
			int contactIndex = AppSettings.getContactId(context, AppSettings.IncomingNumber);
			
			// A number that is not a contact and has no flag bits of its own falls back to the
			// unknown-number extras; a contact with zero flags keeps its own extras.
			if ((extra == null || extra.flags == 0) && contactIndex == -1) {
				extra = AppSettings.getUnknownNumberExtras(incomingNo);
			}
			
			boolean byContactsOnly = AppSettings.BlockHiddenNumbers;
			// Hidden numbers (null) when hidden numbers are blocked, or numbers flagged 0x10 or
			// 0x8000000, are rejected unless another call is already off hook (call state 2).
			if (((byContactsOnly && incomingNo == null) || (extra != null && (extra.flags & 0x8000010L) != 0))
					&& (AppSettings.getCallState(context) != 2)) {
				// Bit 0x8000000 chooses answer-then-hang-up over a plain end-call. Bit 0x10 and
				// hidden numbers end the call directly.
				boolean hangUp = extra != null && ((extra.flags & 0x8000000L) != 0);
				if (hangUp) {
					boolean roaming = false;
					try {
						TelephonyManager telephonyManager = (TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE);
						if (telephonyManager != null) {
							roaming = telephonyManager.isNetworkRoaming();
						}
					} catch (Exception e) {
					}
					
					// While roaming, the call is ended directly. Otherwise the ringing call is
					// accepted and a SMARTNOTIFY.HANGUP broadcast is scheduled through
					// scheduleAlarm with 10 and -1.
					if (roaming) {
						AppSettings.endCall(context);
					} else {
						TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
						if (tm != null) {
							try {
								tm.acceptRingingCall();
							} catch (SecurityException e) {
							}
						}
						
						Intent intent = new Intent(context, SNBroadcastReceiver.class);
						
						// 브로드캐스트 액션
						intent.setAction("SMARTNOTIFY.HANGUP");
						
						PendingIntent pi = ViewUtils.getBroadcastPendingIntentLegacy(context, 0, intent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						ViewUtils.scheduleAlarm(context, pi, 10, -1);
					}
				} else {
					AppSettings.endCall(context);
				}
			} else {
				// The sensor service runs during the ring when sensor mute or sensor answer is on,
				// or when the number carries bit 0x100.
				boolean vibrateOn = AppSettings.SensorMuteEnabled;
				if (vibrateOn == false) {
					vibrateOn = AppSettings.SensorAnswerEnabled;
				}
				
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null) {
					// 현재 벨소리 음량 저장
					if (AppSettings.RingVolumeChanged == false) {
						AppSettings.SavedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
					}
					// 벨소리 모드 저장
					if (AppSettings.RingerModeChanged == false) {
						AppSettings.SavedRingerMode = audioManager.getRingerMode();
					}
					if (AppSettings.RingVolumeChanged == false || AppSettings.RingerModeChanged == false) {
						AppSettings.saveSettings(context);
					}
					if (AppSettings.IncomingNumber != null && extra != null) {
						if ((extra.flags & 0x100L) != 0) {
							AppSettings.TorchLightOn = true;
						}
						// 연락처 벨소리 음량 설정
						if ((extra.flags & 8L) != 0) {
							// Bit 8 raises a non-normal ringer to normal, at a volume of half the
							// ContactRingVolume percentage of the stream maximum. For example, 60
							// with a maximum of 15 gives round(4.5) = 5.
							if (AppSettings.RingerModeChanged == false) {
								if (AppSettings.SavedRingerMode != AudioManager.RINGER_MODE_NORMAL) {
									float maxVolumes = audioManager
											.getStreamMaxVolume(AudioManager.STREAM_RING);
									int volume = Math.round((float) AppSettings.ContactRingVolume / 100f * 0.5f * maxVolumes);
									if (AppSettings.setRingerMode(audioManager, AudioManager.RINGER_MODE_NORMAL)) {
										AppSettings.RingerModeChanged = true;
									}
									if (AppSettings.setStreamVolume(audioManager, AudioManager.STREAM_RING,
											volume)) {
										AppSettings.RingVolumeChanged = true;
									}
								}
							}
						}
						if ((extra.flags & 0x100L) != 0) {
							vibrateOn = true;
						}
						// 연락처 무음 벨소리 설정
						if ((extra.flags & 0x8000L) != 0
								&& AppSettings.SavedRingerMode != AudioManager.RINGER_MODE_SILENT) {
							// Bit 0x8000 silences the ring unless a volume change already happened
							// on this ring, which bit 8 may have made. If switching to silent
							// fails, the ring volume is set to 0 instead.
							if (AppSettings.RingVolumeChanged == false) {
								if (AppSettings.setRingerMode(audioManager, AudioManager.RINGER_MODE_SILENT)) {
									AppSettings.RingerModeChanged = true;
								} else {
									AppSettings.setStreamVolume(audioManager, AudioManager.STREAM_RING, 0);
									AppSettings.RingVolumeChanged = true;
								}
							}
						}
						// 연락처 최대 음량 벨소리 설정
						if ((extra.flags & 0x80L) != 0) {
							// Bit 0x80 raises the ring to its maximum only when the phone was
							// already in normal mode and no volume change was made.
							if (AppSettings.SavedRingerMode == AudioManager.RINGER_MODE_NORMAL) {
								if (AppSettings.RingVolumeChanged == false) {
									// 전화벨 최대 음량
									int maxLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
									if (AppSettings.setStreamVolume(audioManager, AudioManager.STREAM_RING, maxLevel)) {
										AppSettings.RingVolumeChanged = true;
									}
								}
							}
						}
					}
					
					// 벨소리 모드별 플래시 알림
					if ((AppSettings.FlashInSilent && AppSettings.SavedRingerMode == AudioManager.RINGER_MODE_SILENT)
							|| (AppSettings.SavedRingerMode == AudioManager.RINGER_MODE_VIBRATE && AppSettings.FlashInVibrate)
							|| (AppSettings.SavedRingerMode == AudioManager.RINGER_MODE_NORMAL && AppSettings.FlashInNormal)) {
						// The flash choice uses SavedRingerMode, the mode from before this ring's
						// changes, so a number forced to normal still flashes according to the
						// phone's original mode.
						final PackageManager pm = context.getPackageManager();
						if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
							Intent intent = new Intent(context, SNBroadcastReceiver.class);
							intent.setAction("SMARTNOTIFY.FLASH");
							intent.putExtra("type", 0);
							context.sendBroadcast(intent);
						}
					}
					
					AppSettings.saveSettings(context);
					
					// The caller toast is shown only when the call popup is disabled and the
					// caller description is non-empty.
					if (AppSettings.isCallPopupEnabled(context)) {
					} else {
						String numberName = AppSettings.getCallerDescription(context,
								AppSettings.IncomingNumber, contactIndex, extra);
						// 전화벨 들어오기 알림
						if (ViewUtils.isEmpty(numberName) == false) {
							ViewUtils.sendToast(-1, R.drawable.contact,
									context, numberName, false);
						}
					}
					
					if (vibrateOn == true) {
						// 전화오면 센서 서비스 시작
						Intent intentVibs = new Intent(context, SensorService.class);
						try {
							context.startForegroundService(intentVibs);
						} catch (Exception e4) {
						}
					}
				}
			}
			
			// This also runs for rejected calls, since it sits outside the reject branch.
			if (AppSettings.popupShown) {
				if (AppSettings.PopupInBackground == false) {
					xservice.serviceContext.sendBroadcast(new Intent("SMARTNOTIFY.MOVEPOPUPTOBACKGROUND"));
				}
			}
			break;
		}
		case TelephonyManager.CALL_STATE_IDLE: {
			// RingOnTime now marks the end of ringing, which the missed-call check below compares
			// with NumberCalled.
			AppSettings.RingOnTime = timemill;
			AppSettings.lastCallEnd = timemill;
			BackgroundService context = xservice.serviceContext;
			
			if (SensorService.serviceRunning == true) {
				SensorService.serviceRunning = false;
				Intent sensorIntent = new Intent(context, SensorService.class);
				try {
					context.stopService(sensorIntent);
				} catch (Exception e3) {
				}
			}
			
			AppSettings.loadSettings(context, false, false);
			AppSettings.clearCallNotification(context);
			
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				// 스피커폰 스피커 설정
				try {
					if (AppSettings.AutoSpeaker && AppSettings.AutoSpeakerAllowed) {
						audioManager.setSpeakerphoneOn(false);
					}
				} catch (Exception e2) {
				}
				// Ringer mode and volume are each restored only if this class changed them, and
				// each flag clears only when its restore succeeds.
				if (AppSettings.RingerModeChanged == true) {
					if (AppSettings.setRingerMode(audioManager, AppSettings.SavedRingerMode)) {
						AppSettings.RingerModeChanged = false;
					}
				}
				if (AppSettings.RingVolumeChanged == true) {
					int vol = AppSettings.SavedRingVolume;
					
					// Besides setting the saved volume now, this schedules a RINGER_VOLUME
					// broadcast carrying the same value 2500 ms later, on the non-waking elapsed
					// clock.
					Intent intent = new Intent(context, SNBroadcastReceiver.class);
					intent.setAction("RINGER_VOLUME");
					intent.putExtra("VOLUME", vol);
					PendingIntent sender = ViewUtils.getBroadcastPendingIntentLegacy(context, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					if (alarmMgr != null) {
						long timeToPing = SystemClock.elapsedRealtime();
						alarmMgr.set(AlarmManager.ELAPSED_REALTIME, timeToPing + 2500,
								sender);
					}
					
					// 벨소리 음량 복원
					if (AppSettings.setStreamVolume(audioManager, AudioManager.STREAM_RING,
							vol)) {
						AppSettings.RingVolumeChanged = false;
					}
				}
			}
			
			// sameNumber is false only when idle reports a non-empty number that differs from the
			// one that rang.
			boolean sameNumber = true;
			if (incomingNo != null && incomingNo.length() > 0 && AppSettings.IncomingNumber != null
					&& AppSettings.IncomingNumber.compareTo(incomingNo) != 0) {
				sameNumber = false;
			}
			
			// After an answered incoming call from a number that is not known, the AddNumber
			// screen opens in a new task, which a non-activity context needs in order to start an
			// activity.
			if (AppSettings.IncomingRinging == true) {
				if (AppSettings.AskAddNumber) {
					if (AppSettings.CallAnswered == true) {
						final String number = AppSettings.IncomingNumber;
						if (ViewUtils.isEmpty(number) == false) {
							if (AppSettings.isKnownNumber(context, number) == false) {
								Intent intent = new Intent(context, AddNumber.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("number", number);
								context.startActivity(intent);
							}
						}
					}
				}
			}
			
			String ringTitle = ViewUtils.getStringSafe(context, R.string.notifynewcall);
			
			// Only an unanswered ring qualifies: the off-hook branch zeroes NumberCalled for
			// answered calls, and RingOnTime must have moved past the ring start.
			if (AppSettings.NumberCalled > 0
					&& AppSettings.RingOnTime > AppSettings.NumberCalled
					&& AppSettings.IncomingNumber != null && sameNumber) {
				final String number = AppSettings.IncomingNumber;
				// From here on, IncomingNumber holds a display name or the private-number text,
				// while number keeps the raw value for records and flag lookups.
				if (AppSettings.isPrivateNumber(number)) {
					AppSettings.IncomingNumber = ViewUtils.getStringSafe(context, R.string.privatenumber);
				} else {
					AppSettings.IncomingNumber = AppSettings.getContactName(context,
							AppSettings.IncomingNumber, true, false);
				}
				boolean allowVoiceIn = true;
				
				if (AppSettings.CallRecords == null)
					AppSettings.CallRecords = new ArrayList<CallRecord>();
				
				// Ring length in whole seconds plus one: 7,400 ms gives 7 + 1 = 8.
				long fcallTime = (AppSettings.RingOnTime - AppSettings.NumberCalled)
						/ 1000 + 1;
				CallRecord lastr = null;
				// 2분 미만 울린 통화만 기록
				if (fcallTime < 120) {
					CallRecord r = new CallRecord();
					r.number = number;
					r.duration = fcallTime;
					// The newest record goes first, dated in seconds since the epoch plus one, and
					// the list is saved at once.
					r.date = AppSettings.NumberCalled / 1000 + 1;
					AppSettings.CallRecords.add(0, r);
					
					lastr = r;
					AppSettings.saveCallRecords(context);
				}
				
				AppSettings.callbackNumber = null;
				ContactExtras extra = AppSettings.accessExtras(number,
						null, 1, 0);
				
				// Bit 0x1000 marks the number for callback. callbackNumber is cleared first, so
				// only this call's number can remain.
				if (extra != null && (extra.flags & 0x1000L) != 0) {
					AppSettings.callbackNumber = number;
				}
				
				// 부재중 전화 기록
				if (allowVoiceIn && (AppSettings.LogMissedCalls
						|| (extra != null && (extra.flags & 0x400L) != 0 && AppSettings.RingOnTime > 0))) {
					// A calendar event is added when missed calls are logged globally or the
					// number has bit 0x400. Its description gains the ring length only when a
					// record was kept, that is, for rings under 120 seconds.
					String s1 = ringTitle;
					if (lastr != null) {
						String tf = ViewUtils.getStringSafe(context, R.string.callringing);
						final String value = String.format(tf, Long.valueOf(lastr.duration));
						s1 += value;
					}
					
					String content = ViewUtils.getStringSafe(context, R.string.misseditem);
					String missedCall = content + ": " + AppSettings.IncomingNumber;
					final ContentResolver resolver = context.getContentResolver();
					AppSettings.addCalendarEvent(resolver, missedCall, s1,
							AppSettings.RingOnTime, AppSettings.RingOnTime);
				}
				
				// Clears ring tracking so a later idle callback cannot log this call again.
				AppSettings.NumberCalled = 0;
				AppSettings.IncomingRinging = false;
				AppSettings.CallAnswered = false;
			} else {
				// Calls that fail the missed-call test end here. With CallsToCalendar set, a
				// SMARTNOTIFY.CHECKCALLTOCALENDAR broadcast is scheduled through scheduleAlarm
				// with 1000 and -1.
				AppSettings.IncomingRinging = false;
				AppSettings.CallAnswered = false;
				if (AppSettings.CallsToCalendar == true) {
					Intent intent = new Intent(context, SNBroadcastReceiver.class);
					intent.setAction("SMARTNOTIFY.CHECKCALLTOCALENDAR");
					PendingIntent pi = ViewUtils.getBroadcastPendingIntentLegacy(context, 1, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					
					ViewUtils.scheduleAlarm(context, pi, 1000, -1);
				}
			}
			
			// The summary or popup step runs one second later through ActionRunnable kind 2, on a
			// Handler bound to this thread's looper.
			if ((AppSettings.ShowCallSummary == true && AppSettings.hasFullVersion())
					|| AppSettings.isCallPopupEnabled(context)) {
				final ActionRunnable runnable = new ActionRunnable(context, 2);
				final Handler handler = new Handler();
				handler.postDelayed(runnable, 1000);
			}
			
			AppSettings.saveSettings(context);
			break;
		}
		}
	}
	
	@Override
	public final void onServiceStateChanged(ServiceState state) {
		super.onServiceStateChanged(state);
		int st = state.getState();
		// The first report only records the state, and a repeated state is ignored, so sounds play
		// only on a change.
		if( AppSettings.ServiceStateInitialized == false ) {
			AppSettings.ServiceStateInitialized = true;
			AppSettings.LastServiceState = st;
			return;
		}
		if( st == AppSettings.LastServiceState ) return;
		
		String incomingNo = null;
		BackgroundService cxs = service;
		final Context context = cxs.serviceContext;
		switch( st ) {
		// Entering service plays InServiceAction and losing it plays OutOfServiceAction, each only
		// when non-empty. Other states only update LastServiceState.
		case ServiceState.STATE_IN_SERVICE:
			incomingNo = AppSettings.InServiceAction;
			if( incomingNo == null || incomingNo.length() <= 0 ) incomingNo = null;
			if( incomingNo != null ) {
				AppSettings.playSound( context , AppSettings.InServiceAction );
			}
			break;
		case ServiceState.STATE_OUT_OF_SERVICE:
			incomingNo = AppSettings.OutOfServiceAction;
			if( incomingNo == null || incomingNo.length() <= 0 ) incomingNo = null;
			if( incomingNo != null ) {
				AppSettings.playSound( context , AppSettings.OutOfServiceAction );
			}
			break;
		default:
			break;
		}
		AppSettings.LastServiceState = st;
	}
}
